/*
 * Stand-in for the PLM server's API: a security context, the object of type "Security Context"
 * named ROLE.ORGANIZATION.PROJECT.
 */
package com.matrixone.vplm.posbusinessmodel;

import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.posmodel.VPLMProject;

import matrix.db.Context;
import matrix.util.StringList;

public class SecurityContext {

	public static final String TYPE_SECURITY_CONTEXT = "Security Context";

	public static final String ATTRIBUTE_TITLE = "Title";

	private final String id;

	public SecurityContext(String id) {
		this.id = id;
	}

	/** The project's security contexts whose ROLE.ORGANIZATION matches the pattern (null for all). */
	public static MapList getSecurityContexts(Context context, Project project, String pattern, StringList selects, String where)
			throws Exception {
		return new VPLMProject(project.name).getSecurityContexts(context, pattern == null ? "*" : pattern, selects, where);
	}

	public void setAttributeValue(Context context, String attribute, String value) throws Exception {
		MqlUtil.mqlCommand(context, "modify bus $1 $2 $3", new String[]{id, attribute, value});
	}
}
