/*
 * Stand-in for the PLM server's API: the numbers of the security levels.
 */
package com.dassault_systemes.pos.resource.interfaces;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;

public class PLMxPosSecurityLevelServices {

	private static final List<String> CONFIDENTIALITY = Arrays.asList("Public", "Internal", "Confidential", "Secret");

	/** The label's number on the scale; an unknown scale or label fails. */
	public static int getSecurityLevelValue(Context context, String scale, String label) throws Exception {
		int level = CONFIDENTIALITY.indexOf(label);
		if (!scale.equals("Confidentiality") || level < 0) {
			throw new Exception("no security level " + label + " on scale " + scale);
		}
		return level;
	}
}
