/*
 * Adapts one HmacAlgorithm constant into a script function. call requires args[0] (data) and
 * args[1] (key) to be byte arrays, then returns what the constant's digest produces. The
 * function's script name is the constant's value.
 */
package kd.isc.iscb.util.script.feature.tool.hash.mac;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class HmacFuntion implements NativeFunction {

	private HmacAlgorithm algorithm;
	
	public HmacFuntion(HmacAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// null fails instanceof, so a null data or key argument is rejected here as well.
		if (!(args[0] instanceof byte[])) {
			throw new IscBizException(ResManager.loadKDString("函数只支持传入的byte数组类型的待加密数据。", "HmacFuntion_0", "isc-iscb-util", new Object[0]));
		}
		if (!(args[1] instanceof byte[])) {
			throw new IscBizException(ResManager.loadKDString("函数只支持传入的byte数组类型的秘钥。", "HmacFuntion_1", "isc-iscb-util", new Object[0]));
		}
		return algorithm.digest((byte[]) args[0], (byte[]) args[1]);
	}

	@Override
	public String name() {
		return algorithm.getValue();
	}

}
