/*
 * Script function that calls Xml2Json.toMap with attributes on; null gives null, and other input
 * goes through Xml2Json.toXmlObject, so both XmlObject values and XML text work.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Xml2JsonWithAttribute(xml): as Xml2Json, with attributes as "-name" keys and the text of an
 * element with attributes or children as "#text", the inverse of Json2XmlWithAttribute.
 */
public class Xml2JsonWithAttribute implements NativeFunction {

	@Override
	public String name() {
		return "Xml2JsonWithAttribute";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return args[0] == null ? null : Xml2Json.toMap(Xml2Json.toXmlObject(args[0]).getElement(), true);
	}
}
