/*
 * Builds one tool kit of hash, HMAC and signing script functions by registering each one at
 * construction. After the fixed functions, it adds the function that each HmacAlgorithm constant
 * supplies, in enum order.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.feature.tool.hash.mac.HmacAlgorithm;

/**
 * 放置一些哈希函数
 * 
 */
public class HashToolKit extends AbstractToolKit {

	public HashToolKit() {
		register(new CRC32());
		register(new MD5());
		register(new SHA1());
		register(new SHA256());
		register(new SHA384());
		register(new MUR());
		register(new MUR32());
		register(new MUR16());
		register(new HMAC_SHA1());
		register(new HMAC_SHA256());
		register(new RSA_SHA256());
		register(new PseudoKey());
		for (HmacAlgorithm value : HmacAlgorithm.values()) {
			register(value.function());
		}
	}

	/**
	 * Returns false for every object, so the kit never claims a value by its type.
	 */
	public boolean isFor(Object object) {
		return false;
	}

}
