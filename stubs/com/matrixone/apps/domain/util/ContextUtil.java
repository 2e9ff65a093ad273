/*
 * Stand-in for the PLM server's API: transactions on the Context's in-memory store.
 */
package com.matrixone.apps.domain.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class ContextUtil {

	public static boolean isTransactionActive(Context context) {
		return context.saved != null;
	}

	/** Keeps a copy of the store for an abort to go back to. */
	public static void startTransaction(Context context, boolean update) {
		context.saved = new Context();
		copy(context.objects, context.saved.objects);
		copy(context.connections, context.saved.connections);
	}

	public static void commitTransaction(Context context) {
		context.saved = null;
	}

	/** Puts the store back as it was when the transaction started. */
	public static void abortTransaction(Context context) {
		context.objects = context.saved.objects;
		context.connections = context.saved.connections;
		context.saved = null;
	}

	private static void copy(List<Map<String, String>> from, List<Map<String, String>> to) {
		for (Map<String, String> entry : from) {
			to.add(new HashMap<String, String>(entry));
		}
	}
}
