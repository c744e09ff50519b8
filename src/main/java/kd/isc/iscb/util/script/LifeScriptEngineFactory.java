package kd.isc.iscb.util.script;

import kd.isc.iscb.util.script.accessor.DefaultAccessor;
import kd.isc.iscb.util.script.core.Analyzer;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.feature.op.arith.Add;
import kd.isc.iscb.util.script.feature.op.arith.Increment;
import kd.isc.iscb.util.script.feature.op.arith.Subtract;
import kd.isc.iscb.util.script.feature.op.compare.Equals;
import kd.isc.iscb.util.script.feature.op.store.Assign;
import kd.isc.iscb.util.script.feature.tool.data.array.ArrayToolKit;
import kd.isc.iscb.util.script.feature.tool.hash.HashToolKit;
import kd.isc.iscb.util.script.feature.tool.string.StringToolKit;
import kd.isc.iscb.util.script.parser.Null;

/**
 * Creates the engines. The simple engine knows literals, JSON containers, + - , : . [] and null;
 * the full engine adds = == ++, default and the String, Hash and Array tool kits.
 */
public class LifeScriptEngineFactory {

	// One instance of each tool kit, as the engine keeps every registered kit for method calls.
	private static final StringToolKit STRING_TOOL_KIT = new StringToolKit();
	private static final HashToolKit HASH_TOOL_KIT = new HashToolKit();
	private static final ArrayToolKit ARRAY_TOOL_KIT = new ArrayToolKit();

	public LifeScriptEngine getScriptEngine() {
		LifeScriptEngine engine = getSimpleScriptEngine();
		engine.register(new Assign());
		engine.register(Equals.INS);
		engine.register(new Increment());
		engine.register(Analyzer.DEFAULT);
		engine.register(STRING_TOOL_KIT);
		engine.register(HASH_TOOL_KIT);
		engine.register(ARRAY_TOOL_KIT);
		return engine;
	}

	public LifeScriptEngine getSimpleScriptEngine() {
		LifeScriptEngine engine = new LifeScriptEngine();
		engine.register(Add.INS);
		engine.register(Subtract.INS);
		engine.register(Operator.COMMA);
		engine.register(Operator.COLON);
		engine.register(Null.KEYWORD);
		engine.register(DefaultAccessor.DOT);
		return engine;
	}
}
