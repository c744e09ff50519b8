/*
 * Wraps one compiled Program and builds the two engines every instance compiles with: a full
 * engine and a simple engine, both shared and made once in the static block. The static block
 * registers query helpers, encoding helpers, memory-control identifiers and SQL type names on the
 * full engine only; simpleEngine receives only what is registered later through
 * registerSimpleEngine. The compile methods choose an engine and wrap the result. The eval
 * overloads each turn their argument into a ScriptContext and end in eval(ScriptContext), which
 * attaches breakpoints before running the program. The parseJson variants always use the simple
 * engine.
 */
package kd.isc.iscb.util.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Types;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.s.QueryColumn;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.connector.s.QueryList2;
import kd.isc.iscb.util.connector.s.QueryRow;
import kd.isc.iscb.util.connector.s.QueryRow2;
import kd.isc.iscb.util.connector.s.QueryValue;
import kd.isc.iscb.util.connector.s.ToEasID;
import kd.isc.iscb.util.connector.s.ToLongID;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.misc.mem.DisableMemoryControl;
import kd.isc.iscb.util.misc.mem.EnableMemoryControl;
import kd.isc.iscb.util.misc.mem.ObjectSize;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.context.ArrayContext;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscb.util.script.misc.AES_ECB_PKCS5;
import kd.isc.iscb.util.script.misc.AES_ECB_PKCS5_Decrypt;
import kd.isc.iscb.util.script.misc.Base64Decode;
import kd.isc.iscb.util.script.misc.Base64Encode;
import kd.isc.iscb.util.script.misc.JwkToRSAPrivateKey;
import kd.isc.iscb.util.script.parser.Program;
import kd.sdk.annotation.SdkDeprecated;

@Deprecated
@SdkDeprecated
public class Script implements ObjectSizeIgnored{
	/**
	 * Set once by the private constructor and then read by every eval call, so one compiled Script
	 * can be evaluated many times.
	 */
	private Program program;

	/**
	 * Target of the static registrations and of register; used by compile, compile(Reader…) and
	 * parseOnly.
	 */
	private static final LifeScriptEngine engine;
	/**
	 * Used by compileSimpleScript and parseJson; the registrations in the static block below are
	 * not added to it.
	 */
	private static final LifeScriptEngine simpleEngine;
	static {
		LifeScriptEngineFactory factory = new LifeScriptEngineFactory();
		engine = factory.getScriptEngine();
		simpleEngine = factory.getSimpleScriptEngine();
		
		register(new ToLongID());
		register(new ToEasID());
		register(new QueryList());
		register(new QueryList2());
		register(new QueryColumn());
		register(new QueryRow());
		register(new QueryRow2());
		register(new QueryValue());
		// The two AES identifiers are skipped only when the system property equals "true" in any
		// letter case; if the property is absent or has any other value, both are registered.
		if (!"true".equalsIgnoreCase(System.getProperty("ISC_DISABLE_AES_ECB_PKCS5"))) {
			register(new AES_ECB_PKCS5());
			register(new AES_ECB_PKCS5_Decrypt());
		}
		register(new Base64Decode());
		register(new Base64Encode());
		register(new JwkToRSAPrivateKey());
		
		// Each name is bound to its java.sql.Types int constant, so scripts can name a column type
		// instead of its numeric code.
		register("VARCHAR", Types.VARCHAR);
		register("VARBINARY", Types.VARBINARY);
		register("NVARCHAR", Types.NVARCHAR);
		register("CHAR", Types.CHAR);
		register("NCHAR", Types.NCHAR);
		register("DOUBLE", Types.DOUBLE);
		register("BINARY", Types.BINARY);
		register("BLOB", Types.BLOB);
		register("CLOB", Types.CLOB);
		register("NCLOB", Types.NCLOB);

		register("BIT", Types.BIT);
		register("BIGINT", Types.BIGINT);
		register("INTEGER", Types.INTEGER);
		register("DECIMAL", Types.DECIMAL);
		register("TIMESTAMP", Types.TIMESTAMP);
		// DATETIME is an alias bound to the same constant as TIMESTAMP.
		register("DATETIME", Types.TIMESTAMP);
		
		register(new ObjectSize());
		
		register(new EnableMemoryControl());
		register(new DisableMemoryControl());
		
	}
	
	/**
	 * All registration methods synchronize on the Script class, so registrations made from
	 * different threads run one at a time.
	 */
	public static synchronized void register(Identifier obj) {
		engine.register(obj);
	}
	
	public static synchronized void registerSimpleEngine(Identifier obj) {
		simpleEngine.register(obj);
	}
	
	public static synchronized void register(String name, Object obj) {
		engine.register(name, obj);
	}
	
	/**
	 * The class is registered under its simple name, without its package.
	 */
	public static synchronized void register(Class<?> cls) {
		engine.register(cls.getSimpleName(), cls);
	}
	
	public static Script compile(String code) {
		return new Script(engine.compile(code));
	}
	
	public static Script compile(String code, Map<String, Object> ctx) {
		return new Script(engine.compile(code, ctx));
	}
	
	public static Script compile(String code, String resId, Map<String, Object> ctx) {
		return new Script(engine.compile(code, resId, ctx));
	}
	
	public static Script compileSimpleScript(String code) {
		return new Script(simpleEngine.compile(code));
	}
	
	public static Script compileSimpleScript(String script, Map<String, Object> ctx) {
		return new Script(simpleEngine.compile(script, ctx));
	}
	
	public static Script compileSimpleScript(Reader reader) throws ScriptException {
		return new Script(simpleEngine.compile(reader));
	}
	
	public static Script compile(Reader reader) throws ScriptException {
		return new Script(engine.compile(reader));
	}
	
	public static Script compile(Reader reader, Map<String, Object> ctx) throws ScriptException {
		return new Script(engine.compile(reader, ctx));
	}

	public static Object parseJson(Reader reader) {
		return simpleEngine.parseJson(reader);
	}
	
	public static Object parseOnly(Reader reader, Map<String, Object> ctx) throws ScriptException {
		return engine.parseOnly(reader, ctx);
	}
	
	/**
	 * A file that does not exist gives null rather than an error; an IOException while reading is
	 * wrapped as CommonError.INPUT_READER_FAILURE.
	 */
	public static Object parseJson(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			return read(file);
		} catch (IOException e) {
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		}
	}
	

	private static Object read(File file) throws IOException {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), D.UTF_8);
		// The finally block closes the reader even when parsing throws.
		try {
			return parseJson(reader);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	/**
	 * 返回字面量或构造器。
	 * 
	 * @param script
	 * @return
	 */
	public static Object parseJson(String script) {
		try {
			return simpleEngine.parseJson(script);
		} catch (ScriptException e) {
			throw D.e(e);
		}
	}
	
	private Script(Program program) {
		this.program = program;
	}
	
	/**
	 * Returns a Storer when the program is a Statement with exactly one element (cast to Storer)
	 * or is itself a Storer. Any other shape throws UnsupportedOperationException, and the message
	 * includes the program's text.
	 */
	public Storer asSetter() {
		Object impl = program.getImpl();
		if (impl instanceof Statement) {
			Statement statement = (Statement) impl;
			if (statement.length() == 1) {
				return (Storer) statement.get(0);
			}
		}
		else if (impl instanceof Storer){
			return (Storer) impl;
		}
		throw new UnsupportedOperationException(ResManager.loadKDString("脚本不能转换为Storer对象。", "Script_1", "isc-iscb-util") +"\r\n"+ String.format(ResManager.loadKDString("脚本是：%s。", "Script_2", "isc-iscb-util"), impl));
	}
	
	public void setTimeout(int timeout) {
		program.setTimeout(timeout);
	}
	
	public Program getProgram() {
		return program;
	}
	
	/**
	 * Runs with the bindings supplied by ScriptBinding.getBindings() when the caller gives no
	 * context.
	 */
	public Object eval() {
		return eval(ScriptBinding.getBindings());
	}
	
	public static ScriptContext getScriptContext(Context ctx) {
		return new LifeScriptContext(new ScriptBinding(ctx));
	}
	
	public Object eval(Context ctx) {
		return eval(new ScriptBinding(ctx));
	}

	/**
	 * Chain of wrappers: Object[] becomes ArrayContext, then ScriptBinding, then
	 * LifeScriptContext, and finally eval(ScriptContext).
	 */
	public Object eval(Object[] args) {
		return eval(new ArrayContext(args));
	}
	
	public Object eval(Map<String, Object> vars) {
		return eval(new LifeScriptContext(vars));
	}
	
	public Object eval(ScriptBinding ctx) {
		return eval(new LifeScriptContext(ctx));
	}
	
	public Object evalJson() {
		return eval(new JsonScriptContext());
	}

	public Object eval(ScriptContext ctx) {
		// Breakpoints are attached again on every evaluation, just before the program runs.
		Program program = this.program;
		BreakpointManager.REF.get().attachBreakpoints(program);
		return program.eval(ctx);
	}
	
	@Override
	public String toString() {
		return program.toString();
	}
}
