/*
 * Converts a one-entry map into an XML DOM whose root element is named by the key. assign fills an
 * element from a value, and append adds child elements for one named value; the two recurse into
 * each other, and the result wraps the root in an XmlObject.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import javax.script.ScriptContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.Xml;

/**
 * Json2Xml({root: content}): an XmlObject whose map entries are child elements, lists and arrays
 * same-named siblings and other values text. No attributes are made (see Json2XmlWithAttribute).
 */
public class Json2Xml implements NativeFunction {

	@Override
	public String name() {
		return "Json2Xml";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object obj = args[0];
		if (obj == null) {
			return null;
		}
		// Anything but a map with exactly one entry is rejected, since the single key becomes the
		// only root.
		if (!(obj instanceof Map) || ((Map<?, ?>) obj).size() != 1) {
			throw new IscBizException(ResManager.loadKDString("Json2Xml函数的入参必须是有且仅有一个键值对的Map，其键为根节点名称。",
					"Json2Xml_0", "isc-iscb-util", new Object[0]));
		}
		Map.Entry<?, ?> entry = ((Map<?, ?>) obj).entrySet().iterator().next();
		Document doc = Xml.newDocument();
		Element root = doc.createElement(entry.getKey().toString());
		doc.appendChild(root);
		assign(root, entry.getValue());
		return new XmlObject(root);
	}

	private static void assign(Element el, Object value) {
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Entries with null values are dropped, so no element is made for them.
				if (e.getValue() != null) {
					append(el, e.getKey().toString(), e.getValue());
				}
			}
		} else {
			// Any value reaching assign that is not a map is written as the element's text through
			// D.s.
			el.setTextContent(D.s(value));
		}
	}

	private static void append(Element el, String name, Object value) {
		// Lists and arrays add one same-named sibling for each item, and nested lists flatten the
		// same way; for example, {a: [1, 2]} under root gives <a>1</a><a>2</a>.
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				append(el, name, item);
			}
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				append(el, name, Array.get(value, i));
			}
		} else {
			Element child = el.getOwnerDocument().createElement(name);
			el.appendChild(child);
			assign(child, value);
		}
	}
}
