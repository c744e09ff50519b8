/*
 * Holds the per-engine vocabulary that a script is compiled against: symbols by name, member
 * constructors by name and a priority-ordered analyzer list, all handed to Program.compile and
 * Parser. Tool kits are also collected in a static list shared by every engine, and
 * TOOLKIT_METHODS uses that list to resolve method calls on any value. The maps are concurrent,
 * and the analyzer list is replaced by a new copy on each registration, so readers never see a
 * half-built list.
 */
package kd.isc.iscb.util.script;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.core.Analyzer;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.PropertyAccessor;
import kd.isc.iscb.util.script.core.ToolKit;
import kd.isc.iscb.util.script.parser.Parser;
import kd.isc.iscb.util.script.parser.Program;

/**
 * Compiles scripts against the names registered in it. A name registered again is replaced.
 */
public class LifeScriptEngine {

	/**
	 * Static, so a kit registered with any engine serves method lookups for every engine;
	 * addIfAbsent keeps one entry per equal kit, which is why the factory reuses single instances.
	 */
	private static final CopyOnWriteArrayList<ToolKit> TOOLKITS = new CopyOnWriteArrayList<ToolKit>();

	/**
	 * Methods of a value: the functions of a registered tool kit that is for it, with the value as
	 * their first argument.
	 */
	private static final PropertyAccessor TOOLKIT_METHODS = new PropertyAccessor() {
		@Override
		public Object get(final Object target, String name) {
			// Kits are tried in registration order; the first kit that is for the target and holds
			// a NativeFunction under the name wins.
			for (ToolKit kit : TOOLKITS) {
				final Object fn = kit.isFor(target) ? kit.get(name) : null;
				if (fn instanceof NativeFunction) {
					// Wraps the function so the target becomes its first argument; e.g. a call
					// x.f(1, 2) reaches the kit's f as (x, 1, 2).
					return new NativeFunction() {
						@Override
						public String name() {
							return ((NativeFunction) fn).name();
						}

						@Override
						public Object call(ScriptContext ctx, Object[] args) {
							Object[] all = new Object[args.length + 1];
							all[0] = target;
							System.arraycopy(args, 0, all, 1, args.length);
							return ((NativeFunction) fn).call(ctx, all);
						}
					};
				}
			}
			// Reached when no kit matches, including when a kit has the name but not as a
			// NativeFunction.
			throw new UnsupportedOperationException(
					"Can't get property \"" + name + "\" from \"" + target.getClass().getName() + "\".");
		}

		@Override
		public Object set(Object target, String name, Object value) {
			// Kit methods are read-only, so every property write fails.
			throw new UnsupportedOperationException(
					target.getClass().getName() + "'s property '" + name + "' can't be set!");
		}
	};

	/**
	 * Maps each name to its value; registering a name again overwrites the earlier value.
	 */
	private final Map<String, Object> symbols = new ConcurrentHashMap<String, Object>();

	/**
	 * Keyed by the constructor's own name, separately from the symbols, so a member and a symbol
	 * may share a name.
	 */
	private final Map<String, Constructor> members = new ConcurrentHashMap<String, Constructor>();

	/**
	 * Replaced as a whole by register(Analyzer) instead of being changed in place, so callers of
	 * getAnalyzers iterate a stable snapshot without locking; volatile makes the new list visible
	 * to them.
	 */
	private volatile List<Analyzer> analyzers = new ArrayList<Analyzer>();

	public static long getNow() {
		return System.currentTimeMillis();
	}

	/**
	 * The class argument is not used; every class gets the same tool-kit accessor.
	 */
	public static PropertyAccessor getPropertyAccessor(Class<?> cls) {
		return TOOLKIT_METHODS;
	}

	public void register(Identifier id) {
		register(id.name(), id);
	}

	/**
	 * Binds a name to a value; the lexer puts the value itself where the name is written.
	 */
	public void register(String name, Object value) {
		symbols.put(name, value);
		// A ToolKit also joins the shared static list; binding the name to another value later
		// does not remove the kit from that list.
		if (value instanceof ToolKit) {
			TOOLKITS.addIfAbsent((ToolKit) value);
		}
	}

	public Object get(String key) {
		return symbols.get(key);
	}

	/**
	 * Binds a constructor looked up first for a name after ".", as in list.mapping(k, v).
	 */
	public void registerMember(Constructor c) {
		members.put(c.name(), c);
	}

	public Constructor getMember(String name) {
		return members.get(name);
	}

	/**
	 * Adds a statement analyzer; analyzers run by ascending priority.
	 */
	public synchronized void register(Analyzer analyzer) {
		// Inserts after every analyzer of equal or lower priority, so equal priorities keep
		// registration order; e.g. with priorities [1, 3, 3, 5], a new 3 goes to index 3.
		List<Analyzer> list = new ArrayList<Analyzer>(analyzers);
		int i = 0;
		while (i < list.size() && list.get(i).priority() <= analyzer.priority()) {
			i++;
		}
		list.add(i, analyzer);
		analyzers = list;
	}

	public List<Analyzer> getAnalyzers() {
		return analyzers;
	}

	public Program compile(String code) {
		return compile(code, null, null);
	}

	/**
	 * @param ctx the compile-time names; it becomes the program's context
	 */
	public Program compile(String code, Map<String, Object> ctx) {
		return compile(code, null, ctx);
	}

	/**
	 * @param resId the debugger's id of the program, the MD5 of the code when null
	 */
	public Program compile(String code, String resId, Map<String, Object> ctx) {
		// A null context becomes a fresh HashMap, so Program.compile always receives a map.
		if (ctx == null) {
			ctx = new HashMap<String, Object>();
		}
		try {
			return Program.compile(this, code, resId, ctx);
		} catch (ScriptException e) {
			// Grammar errors become unchecked CommonError exceptions that carry the message and
			// the source, so the String overloads declare no checked exception.
			throw CommonError.SCRIPT_GRAMMAR_ERROR.create(e, e.getMessage(), code);
		}
	}

	/**
	 * Reads the whole reader into a string, then compiles with a null resId; grammar errors still
	 * surface as the unchecked error from compile(String, String, Map).
	 */
	public Program compile(Reader reader) throws ScriptException {
		return compile(NetUtil.readText(reader), null, null);
	}

	public Program compile(Reader reader, Map<String, Object> ctx) throws ScriptException {
		return compile(NetUtil.readText(reader), null, ctx);
	}

	/**
	 * Wraps errors the same way compile does: the checked ScriptException from the String overload
	 * becomes an unchecked grammar error that includes the text.
	 */
	public Object parseJson(Reader reader) {
		String text = NetUtil.readText(reader);
		try {
			return parseJson(text);
		} catch (ScriptException e) {
			throw CommonError.SCRIPT_GRAMMAR_ERROR.create(e, e.getMessage(), text);
		}
	}

	public Object parseJson(String text) throws ScriptException {
		return Parser.parseJson(this, text);
	}

	/**
	 * The raw statements of the script, not analysed.
	 */
	public Object parseOnly(Reader reader, Map<String, Object> ctx) throws ScriptException {
		// A null context becomes a fresh map, as in compile.
		return Parser.parse(this, ctx == null ? new HashMap<String, Object>() : ctx, NetUtil.readText(reader));
	}
}
