/*
 * Script function XmlDocCreator(name) that builds an empty DOM document whose only node is a root
 * element named by the text form of the argument, returned as an XmlObject for scripts to fill.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.Xml;

public class XmlDocCreator implements NativeFunction {

	@Override
	public String name() {
		return "XmlDocCreator";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Document doc = Xml.newDocument();
		Element root = doc.createElement(ToString.toString(args[0]));
		doc.appendChild(root);
		return new XmlObject(root);
	}
}
