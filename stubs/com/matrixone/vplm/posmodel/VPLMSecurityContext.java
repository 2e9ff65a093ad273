/*
 * Stand-in for the PLM server's API: a security context by its name, ROLE.ORGANIZATION.PROJECT.
 */
package com.matrixone.vplm.posmodel;

import matrix.db.Context;

public class VPLMSecurityContext {

	private final String[] parts;

	public VPLMSecurityContext(String name) {
		parts = name.split("\\.", 3);
	}

	public String getRoleName(Context context) {
		return parts[0];
	}

	public String getOrganizationName(Context context) {
		return parts[1];
	}
}
