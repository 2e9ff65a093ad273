/*
 * Stand-in for the PLM server's API: a project, the object of type "Project" named after it,
 * revision "-", and its security contexts, kept in the Context's in-memory store.
 */
package com.matrixone.vplm.posmodel;

import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.posbusinessmodel.PeopleConstants;
import com.matrixone.vplm.posbusinessmodel.Project;
import com.matrixone.vplm.posbusinessmodel.SecurityContext;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

public class VPLMProject {

	private String name;

	public VPLMProject() {
	}

	public VPLMProject(String name) {
		this.name = name;
	}

	/**
	 * Creates the project; values maps "property[ATTRIBUTE].value" to the attribute's value.
	 * This stand-in keeps no parent or description: the class passes null for both.
	 */
	public void create(Context context, String name, String parentName, String description, Map<String, String> values)
			throws Exception {
		MqlUtil.mqlCommand(context, "add bus $1 $2 $3", new String[]{Project.TYPE_PNO_PROJECT, name, "-"});
		this.name = name;
		for (Map.Entry<String, String> value : values.entrySet()) {
			set(context, value.getKey().replaceAll("^property\\[(.*)\\]\\.value$", "$1"), value.getValue());
		}
	}

	public static boolean doesProjectExists(Context context, String name) throws Exception {
		return !MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3", new String[]{Project.TYPE_PNO_PROJECT, name, "-"}).isEmpty();
	}

	/** Sets the parent's name, or "" for null. */
	public void setParentProject(Context context, String parentName) throws Exception {
		set(context, "Parent Project", parentName == null ? "" : parentName);
	}

	/** Renames the project and its security contexts with it. */
	public void rename(Context context, String newName) throws Exception {
		StringList selects = new StringList();
		selects.add("name");
		MapList contexts = getSecurityContexts(context, "*", selects, null);
		MqlUtil.mqlCommand(context, "modify bus $1 $2 $3 name $4", new String[]{Project.TYPE_PNO_PROJECT, name, "-", newName});
		for (Map<String, String> securityContext : contexts) {
			String scName = securityContext.get("name");
			MqlUtil.mqlCommand(context, "modify bus $1 $2 $3 name $4", new String[]{SecurityContext.TYPE_SECURITY_CONTEXT,
					scName, "-", scName.substring(0, scName.length() - name.length()) + newName});
		}
		name = newName;
	}

	public void setAccreditation(Context context, int level) throws Exception {
		set(context, "Accreditation", String.valueOf(level));
	}

	public void setFamily(Context context, String value) throws Exception {
		set(context, "Family", value);
	}

	public void setSolution(Context context, String value) throws Exception {
		set(context, "Solution", value);
	}

	public void setVisibility(Context context, String value) throws Exception {
		set(context, "Visibility", value);
	}

	public void setTitle(Context context, String value) throws Exception {
		set(context, "Title", value);
	}

	/**
	 * A map per security context of the project whose ROLE.ORGANIZATION matches the pattern and
	 * the where clause (null for none), keyed by the selects; role and organization come from
	 * the name.
	 */
	public MapList getSecurityContexts(Context context, String pattern, StringList selects, String where) throws Exception {
		StringList args = new StringList();
		args.add(SecurityContext.TYPE_SECURITY_CONTEXT);
		args.add(pattern + "." + name);
		args.add("-");
		String cmd = "temp query bus $1 $2 $3";
		if (where != null) {
			args.add(where);
			cmd += " where $4";
		}
		cmd += " select";
		for (String select : selects) {
			args.add(select);
			cmd += " $" + args.size();
		}
		args.add("\t");
		args.add("\n");
		cmd += " dump $" + (args.size() - 1) + " recordsep $" + args.size();
		MapList list = new MapList();
		for (String record : MqlUtil.mqlCommand(context, cmd, args.toArray(new String[0])).split("\n")) {
			if (record.isEmpty()) {
				continue;
			}
			String[] fields = record.split("\t", -1);
			VPLMSecurityContext sc = new VPLMSecurityContext(fields[1]);
			if (fields[1].equals(sc.getRoleName(context) + "." + sc.getOrganizationName(context) + "." + name)) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < selects.size(); i++) {
					String select = selects.get(i);
					map.put(select, select.equals(PeopleConstants.SELECT_CONTEXT_ROLE_NAME) ? sc.getRoleName(context)
							: select.equals(PeopleConstants.SELECT_CONTEXT_ORGANIZATION_NAME) ? sc.getOrganizationName(context)
							: fields[3 + i]);
				}
				list.add(map);
			}
		}
		return list;
	}

	public void delete(Context context) throws Exception {
		MqlUtil.mqlCommand(context, "delete bus $1 $2 $3", new String[]{Project.TYPE_PNO_PROJECT, name, "-"});
	}

	private void set(Context context, String attribute, String value) throws Exception {
		MqlUtil.mqlCommand(context, "modify bus $1 $2 $3 $4 $5", new String[]{Project.TYPE_PNO_PROJECT, name, "-", attribute, value});
	}
}
