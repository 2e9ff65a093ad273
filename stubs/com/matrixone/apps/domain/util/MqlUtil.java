/*
 * Stand-in for the PLM server's API: runs one command on the Context's in-memory store of
 * business objects and connections. It knows the commands that emxProjectBase sends: add,
 * modify, delete, temp query, print, connect and expand on business objects, and delete
 * connection. A token that is exactly $N stands for args[N-1].
 */
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

public class MqlUtil {

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");

	/**
	 * A where clause must be a single "KEY == 'VALUE'" comparison against a stored key, whereas
	 * MQL evaluates general where expressions.
	 */
	private static final Pattern WHERE = Pattern.compile("(.+?)\\s*==\\s*'(.*)'");

	private static final List<String> KEYWORDS = Arrays.asList("name", "vault", "policy", "organization", "project");

	public static String mqlCommand(Context context, String command, String[] args) throws Exception {
		Command c = new Command(command, args);
		String verb = c.next();
		if (verb.equals("temp") && c.accept("query") && c.acceptBus()) {
			return query(context, c);
		}
		if (verb.equals("add") && c.acceptBus()) {
			Map<String, String> object = new HashMap<String, String>();
			object.put("type", c.next());
			object.put("name", c.next());
			object.put("revision", c.next());
			object.put("id", String.valueOf(++context.lastId));
			set(context, object, c);
			context.objects.add(object);
			return "";
		}
		if (verb.equals("modify") && c.acceptBus()) {
			Map<String, String> object = c.object(context);
			Map<String, String> changed = new HashMap<String, String>(object);
			set(context, changed, c);
			object.putAll(changed);
			return "";
		}
		if (verb.equals("delete") && c.acceptBus()) {
			Map<String, String> object = c.object(context);
			context.objects.remove(object);
			context.connections.removeIf(cnx -> object.get("id").equals(cnx.get("from")) || object.get("id").equals(cnx.get("to")));
			return "";
		}
		if (verb.equals("delete") && c.accept("connection")) {
			String id = c.next();
			if (!context.connections.removeIf(cnx -> id.equals(cnx.get("id")))) {
				throw new Exception("connection " + id + " does not exist");
			}
			return "";
		}
		if (verb.equals("print") && c.acceptBus()) {
			Map<String, String> object = c.object(context);
			c.options();
			return select(object, c.selects, c.separator);
		}
		if (verb.equals("connect") && c.acceptBus()) {
			Map<String, String> connection = new HashMap<String, String>();
			connection.put("from", c.object(context).get("id"));
			c.expect("to");
			connection.put("to", c.object(context).get("id"));
			c.expect("relationship");
			connection.put("type", c.next());
			connection.put("id", String.valueOf(++context.lastId));
			while (c.more()) {
				connection.put("attribute[" + c.next() + "]", c.next());
			}
			context.connections.add(connection);
			return "";
		}
		if (verb.equals("expand") && c.acceptBus()) {
			return expand(context, c);
		}
		// Only the command forms above are understood; anything else fails here, unlike MQL, which
		// accepts many other commands.
		throw new Exception("unknown command: " + command);
	}

	/** Sets what the rest of an add or modify names; a name already taken by another object fails. */
	private static void set(Context context, Map<String, String> object, Command c) throws Exception {
		while (c.more()) {
			String key = c.next();
			if (key.equals("add")) {
				c.expect("ownership");
				String ownership = c.next() + "|" + c.next();
				c.expect("for");
				object.merge("ownership", ownership + "|" + c.next(), (a, b) -> a + "," + b);
			} else if (KEYWORDS.contains(key)) {
				object.put(key, c.next());
			} else {
				object.put("attribute[" + key + "]", c.next());
			}
		}
		Map<String, String> same = find(context, object.get("type"), object.get("name"), object.get("revision"));
		if (same != null && !same.get("id").equals(object.get("id"))) {
			throw new Exception("business object " + object.get("type") + " " + object.get("name") + " " + object.get("revision") + " already exists");
		}
	}

	private static String query(Context context, Command c) throws Exception {
		String type = c.next(), name = c.next(), revision = c.next();
		c.options();
		String whereKey = null, whereValue = null;
		if (c.where != null) {
			Matcher where = WHERE.matcher(c.where);
			if (!where.matches()) {
				throw new Exception("unknown where clause: " + c.where);
			}
			whereKey = where.group(1);
			whereValue = where.group(2);
		}
		List<String> selects = new ArrayList<String>(Arrays.asList("type", "name", "revision"));
		selects.addAll(c.selects);
		StringJoiner records = new StringJoiner(c.recordSeparator);
		for (Map<String, String> object : context.objects) {
			if (matches(type, object.get("type")) && matches(name, object.get("name")) && matches(revision, object.get("revision"))
					&& (whereKey == null || whereValue.equals(object.getOrDefault(whereKey, "")))) {
				records.add(select(object, selects, c.separator));
			}
		}
		return records.toString();
	}

	private static String expand(Context context, Command c) throws Exception {
		String end = c.object(context).get("id");
		String side = c.next();
		String otherSide = side.equals("to") ? "from" : "to";
		c.expect("relationship");
		String relationship = c.next();
		c.options();
		StringJoiner lines = new StringJoiner("\n");
		for (Map<String, String> connection : context.connections) {
			if (connection.get("type").equals(relationship) && connection.get(side).equals(end)) {
				Map<String, String> other = byId(context, connection.get(otherSide));
				if (c.type == null || matches(c.type, other.get("type"))) {
					StringJoiner line = new StringJoiner(c.separator);
					line.add("1").add(relationship).add(otherSide).add(other.get("type")).add(other.get("name")).add(other.get("revision"));
					for (String s : c.selects) {
						line.add(connection.getOrDefault(s, ""));
					}
					lines.add(line.toString());
				}
			}
		}
		return lines.toString();
	}

	private static String select(Map<String, String> object, List<String> selects, String separator) {
		StringJoiner values = new StringJoiner(separator);
		for (String s : selects) {
			values.add(object.getOrDefault(s, ""));
		}
		return values.toString();
	}

	/** A pattern's "*" is any run of characters; an empty pattern matches everything. */
	private static boolean matches(String pattern, String value) {
		return pattern.isEmpty() || value.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
	}

	private static Map<String, String> find(Context context, String type, String name, String revision) {
		for (Map<String, String> object : context.objects) {
			if (object.get("type").equals(type) && object.get("name").equals(name) && object.get("revision").equals(revision)) {
				return object;
			}
		}
		return null;
	}

	private static Map<String, String> byId(Context context, String id) {
		for (Map<String, String> object : context.objects) {
			if (object.get("id").equals(id)) {
				return object;
			}
		}
		return null;
	}

	/** The tokens of one command, read in turn, and the options at its end. */
	private static class Command {
		private final List<String> tokens = new ArrayList<String>();
		private int next;
		private String where, type, separator = " ", recordSeparator = "\n";
		private final List<String> selects = new ArrayList<String>();

		Command(String command, String[] args) {
			Matcher m = TOKEN.matcher(command);
			while (m.find()) {
				String token = m.group(3) != null ? m.group(3) : m.group(1) != null ? m.group(1) : m.group(2);
				tokens.add(token.matches("\\$\\d+") ? args[Integer.parseInt(token.substring(1)) - 1] : token);
			}
		}

		boolean more() {
			return next < tokens.size();
		}

		String next() throws Exception {
			if (!more()) {
				throw new Exception("the command ends too early");
			}
			return tokens.get(next++);
		}

		boolean accept(String keyword) {
			if (more() && tokens.get(next).equals(keyword)) {
				next++;
				return true;
			}
			return false;
		}

		boolean acceptBus() {
			return accept("bus") || accept("businessobject");
		}

		void expect(String keyword) throws Exception {
			if (!accept(keyword)) {
				throw new Exception("'" + keyword + "' expected");
			}
		}

		/** An object named by its id, or by type, name and revision; a missing one fails. */
		Map<String, String> object(Context context) throws Exception {
			Map<String, String> object = byId(context, next());
			if (object != null) {
				return object;
			}
			String type = tokens.get(next - 1), name = next(), revision = next();
			object = find(context, type, name, revision);
			if (object == null) {
				throw new Exception("business object " + type + " " + name + " " + revision + " does not exist");
			}
			return object;
		}

		void options() throws Exception {
			while (more()) {
				String option = next();
				if (option.equals("where")) {
					where = next();
				} else if (option.equals("type")) {
					type = next();
				} else if (option.equals("recurse")) {
					expect("to");
					next();
				} else if (option.equals("select")) {
					accept("relationship");
					while (more() && !tokens.get(next).equals("dump") && !tokens.get(next).equals("recordsep")) {
						selects.add(next());
					}
				} else if (option.equals("dump")) {
					separator = more() ? next() : ",";
				} else if (option.equals("recordsep")) {
					recordSeparator = next();
				} else {
					throw new Exception("unknown option: " + option);
				}
			}
		}
	}
}
