/*
 * Script function XmlDocParser(text) that parses XML text with Xml.parse and wraps the root
 * element in an XmlObject; null becomes empty text, which does not parse.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.Xml;

public class XmlDocParser implements NativeFunction {

	@Override
	public String name() {
		return "XmlDocParser";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return new XmlObject(Xml.parse(ToString.toString(args[0])).getDocumentElement());
	}
}
