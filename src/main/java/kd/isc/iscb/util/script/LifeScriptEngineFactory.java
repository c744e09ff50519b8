package kd.isc.iscb.util.script;

import kd.isc.iscb.util.script.accessor.DefaultAccessor;
import kd.isc.iscb.util.script.core.Analyzer;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.feature.op.arith.Add;
import kd.isc.iscb.util.script.feature.op.arith.Increment;
import kd.isc.iscb.util.script.feature.op.arith.Subtract;
import kd.isc.iscb.util.script.feature.op.compare.Equals;
import kd.isc.iscb.util.script.feature.op.store.Assign;
import kd.isc.iscb.util.script.parser.Null;

/**
 * Creates the engines. The simple engine knows literals, JSON containers, + - , : . [] and null;
 * the full engine adds = == ++ and default.
 */
public class LifeScriptEngineFactory {

	public LifeScriptEngine getScriptEngine() {
		LifeScriptEngine engine = getSimpleScriptEngine();
		engine.register(new Assign());
		engine.register(Equals.INS);
		engine.register(new Increment());
		engine.register(Analyzer.DEFAULT);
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
