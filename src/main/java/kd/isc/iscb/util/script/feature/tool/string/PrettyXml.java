/*
 * Implements PrettyXml by turning the argument into an XmlObject through Xml2Json.toXmlObject and
 * returning its pretty text; null gives null.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * PrettyXml(xml): the indented text of XML text or of an XmlObject's document.
 */
public class PrettyXml implements NativeFunction {

	@Override
	public String name() {
		return "PrettyXml";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		return Xml2Json.toXmlObject(args[0]).pretty();
	}
}
