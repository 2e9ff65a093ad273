/*
 * Stand-in for the PLM server's API: a session. It holds a small in-memory store that
 * MqlUtil.mqlCommand runs the commands on, and the copy that an open transaction goes back to.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Context {

	/** The business objects in the order of creation, each a map from select key to value. */
	public List<Map<String, String>> objects = new ArrayList<Map<String, String>>();

	/** The connections: "id", "type", "from" and "to" (object ids) and "attribute[NAME]". */
	public List<Map<String, String>> connections = new ArrayList<Map<String, String>>();

	/** The store as the open transaction found it; null when no transaction is open. */
	public Context saved;

	/** The last id given to an object or a connection. */
	public int lastId;
}
