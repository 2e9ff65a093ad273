/*
 * Stand-in for the PLM server's API: select keys of a security context.
 */
package com.matrixone.vplm.posbusinessmodel;

public class PeopleConstants {

	public static final String SELECT_CONTEXT_ROLE_NAME = "role.name";

	public static final String SELECT_CONTEXT_ORGANIZATION_NAME = "organization.name";
}
