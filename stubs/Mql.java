/*
 * Stand-in for the PLM server's command console: reads a command a line from standard input on
 * one Context. "execute program NAME -method METHOD ARG..." creates NAME_mxJPO(context, args),
 * calls METHOD(context, args) and prints what it returns; any other line goes to
 * MqlUtil.mqlCommand and its output is printed. A failure prints "Error: MESSAGE".
 */
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

public class Mql {

	public static void main(String[] argv) throws Exception {
		Context context = new Context();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				String out = run(context, line);
				if (!out.isEmpty()) {
					System.out.println(out);
				}
			} catch (InvocationTargetException e) {
				System.out.println("Error: " + e.getCause().getMessage());
			} catch (Exception e) {
				System.out.println("Error: " + e.getMessage());
			}
		}
	}

	private static String run(Context context, String line) throws Exception {
		List<String> tokens = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
		while (m.find()) {
			tokens.add(m.group(3) != null ? m.group(3) : m.group(1) != null ? m.group(1) : m.group(2));
		}
		if (tokens.isEmpty()) {
			return "";
		}
		if (tokens.size() < 5 || !tokens.get(0).equals("execute") || !tokens.get(1).equals("program") || !tokens.get(3).equals("-method")) {
			return MqlUtil.mqlCommand(context, line, new String[0]);
		}
		Class<?> program = Class.forName(tokens.get(2) + "_mxJPO");
		String[] args = tokens.subList(5, tokens.size()).toArray(new String[0]);
		Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, args);
		return String.valueOf(program.getMethod(tokens.get(4), Context.class, String[].class).invoke(instance, context, args));
	}
}
