/*
 * Reads a script file as UTF-8, turns the remaining arguments into string variables, and prints
 * what Script.compile(code).eval(vars) returns for them.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.script.Script;

/**
 * Compiles the script file named by the first argument, evaluates it with the other arguments,
 * each name=value, as text variables, and prints the result.
 */
public class RunScript {

	public static void main(String[] args) throws Exception {
		String code = new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8");
		Map<String, Object> vars = new HashMap<String, Object>();
		for (int i = 1; i < args.length; i++) {
			// The split is at the first '=', so a=b=c binds a to "b=c". An argument with no '='
			// gives -1, and substring throws.
			int eq = args[i].indexOf('=');
			vars.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		System.out.println(Script.compile(code).eval(vars));
	}
}
