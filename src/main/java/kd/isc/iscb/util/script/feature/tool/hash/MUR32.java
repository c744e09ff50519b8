/*
 * Hashes the argument's text with Hash.mur32 and passes the int to convert, which subclasses
 * override to change only the form of the result; null gives null.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * MUR32(s): MurmurHash3 32-bit of the UTF-8 text as a number; MUR gives it as 8 hex characters and
 * MUR16 its low 16 bits.
 */
public class MUR32 implements NativeFunction {

	@Override
	public String name() {
		// The simple class name gives MUR and MUR16 their own script names without any override.
		return getClass().getSimpleName();
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		return convert(Hash.mur32(args[0].toString()));
	}

	protected Object convert(int hash) {
		return hash;
	}
}
