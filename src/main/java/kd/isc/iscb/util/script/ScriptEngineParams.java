/*
 * Holds engine settings in the shared REF holder; its default instance returns false from
 * disableStringEqualsOthers, so == keeps its automatic type conversion.
 */
package kd.isc.iscb.util.script;

import kd.isc.iscb.util.script.misc.Const;

/**
 * 脚本引擎的配置，脚本引擎分析脚本、执行脚本之前，获取配置并决定是否启用某个功能。<br>
 * 目前布尔类型的配置均为默认false，即默认启用所有功能。<br>
 * 基础库可以通过这个类获取脚本引擎配置。<br>
 */
public interface ScriptEngineParams {
	
	@SuppressWarnings("javadoc")
	Const<ScriptEngineParams> REF = new Const<ScriptEngineParams>(new ScriptEngineParams() {
		@Override
		public boolean disableStringEqualsOthers() {
			return false;
		}
	});

	/**
	 * 禁用==的自动转型逻辑。<br>
	 */
	boolean disableStringEqualsOthers();
}
