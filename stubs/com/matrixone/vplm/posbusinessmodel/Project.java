/*
 * Stand-in for the PLM server's API: a project's type and the attribute names that
 * emxProjectBase.updateProperty receives.
 */
package com.matrixone.vplm.posbusinessmodel;

import com.matrixone.vplm.posmodel.VPLMProject;

import matrix.db.Context;

public class Project {

	public static final String TYPE_PNO_PROJECT = "Project";

	public static final String ATTRIBUTE_SECURITY_LEVEL = "Security Level";

	public static final String ATTRIBUTE_FAMILY = "Family";

	public static final String ATTRIBUTE_SOLUTION = "Solution";

	public static final String ATTRIBUTE_VISIBILITY = "Visibility";

	public static final String ATTRIBUTE_TITLE = "Title";

	final String name;

	private Project(String name) {
		this.name = name;
	}

	/** The project of this name; a missing one fails. */
	public static Project getProject(Context context, String name) throws Exception {
		if (!VPLMProject.doesProjectExists(context, name)) {
			throw new Exception("project " + name + " does not exist");
		}
		return new Project(name);
	}
}
