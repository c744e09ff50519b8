/*
 * Builds a DOM document recursively. call checks the argument, and createXml makes the root
 * element from the single entry. assignChild, appendEntry, addNode and appendNode then walk nested
 * maps, collections and arrays, adding child elements, attributes and text. The root is returned
 * wrapped in XmlObject, so scripts can read, extend or print the result.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.StringUtil;
import kd.isc.iscb.util.script.misc.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 该函数用于json转xml：json中的数组会被转为数个同名的节点；以"-"开头的键转为属性，"#text"键转为节点文本。
 * <p>
 * Json2XmlWithAttribute函数入参必须为Map类型且只能有一个Entry，Entry的key会被当作根节点名称。
 */

public class Json2XmlWithAttribute implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object obj = args[0];
		// Null input yields null rather than an error.
		if (obj == null) {
			return null;
		}
		if (obj instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) obj;
			if (map.size() == 1) {
				return createXml(map);
			} else {
				throw new IscBizException(ResManager
						.loadKDString(
								"因生成的Xml必须有一个根节点，Json2XmlWithAttribute函数传入的Map格式参数必须有且仅有一个键值对。", "Json2XmlWithAttribute_0",
								"isc-iscb-util", new Object[0]));
			}
		} else {
			throw new IscBizException(
					String.format(
							ResManager.loadKDString(
									"Json2XmlWithAttribute函数入参仅支持Map格式，当前传入的数据类型：%1$s，数据：%2$s。",
									"Json2XmlWithAttribute_3", "isc-iscb-util", new Object[0]),
							obj.getClass(), obj));
		}
	}

	private Object createXml(Map<String, Object> map) {
		// The size check in call guarantees exactly one entry, so next() always yields the root.
		Map.Entry<String, Object> entry = map.entrySet().iterator().next();
		String rootName = entry.getKey();
		Object value = entry.getValue();
		Document doc = Xml.newDocument();
		Element root = doc.createElement(rootName);
		doc.appendChild(root);
		assignChild(root, value);
		return new XmlObject(root);
	}

	private void assignChild(Element element, Object value) {
		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			for (Map.Entry<String, Object> e : map.entrySet()) {
				appendEntry(element, e);
			}
		} else {
			// A non-map value becomes the element's text through D.s; a map value instead becomes
			// attributes, text and children.
			element.setTextContent(D.s(value));
		}
	}

	private void appendEntry(Element element, Map.Entry<String, Object> e) {
		Object value = e.getValue();
		// Null values are skipped entirely, so no attribute, text or child element is created for
		// them.
		if (value == null) {
			return;
		}
		String name = e.getKey();
		// The "-" prefix is stripped, so {"-id": 5} gives the attribute id="5".
		if (name.startsWith("-")) {
			addAttribute(element, name.substring(1), value);
		} else if ("#text".equals(name)) {
			element.setTextContent(D.s(value));
		} else {
			addNode(element, name, value);
		}
	}

	private void addAttribute(Element element, String name, Object value) {
		if (value instanceof Collection) {
			// Collection values for an attribute are joined with commas, so ["a", "b"] gives
			// "a,b".
			element.setAttribute(name, StringUtil.join((Collection<?>) value, ","));
		} else if (value.getClass().isArray()) {
			element.setAttribute(name, handleArray(value));
		} else {
			element.setAttribute(name, D.s(value));
		}
	}
	
	/**
	 * Reads elements by reflection, so primitive arrays work too; a null item is appended as
	 * "null". The capacity of eight chars per item is only a starting size.
	 */
	private String handleArray(Object value) {
		int length = Array.getLength(value);
		StringBuilder sb = new StringBuilder(length * 8);
		for (int i = 0; i < length; i++) {
			Object item = Array.get(value, i);
			if (i > 0) {
				sb.append(',');
			}
			sb.append(item);
		}
		return sb.toString();
	}

	private void addNode(Element element, String name, Object value) {
		// Each collection or array item becomes its own sibling element with the same name:
		// {"item": [1, 2]} gives <item>1</item><item>2</item>.
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				appendNode(element, name, item);
			}
		} else if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				Object item = Array.get(value, i);
				appendNode(element, name, item);
			}
		} else {
			appendNode(element, name, value);
		}
	}

	private void appendNode(Element element, String name, Object value) {
		// The child is created from the owner document and attached before recursion, so nested
		// entries land under it.
		Element child = element.getOwnerDocument().createElement(name);
		element.appendChild(child);
		assignChild(child, value);
	}

	@Override
	public String name() {
		return "Json2XmlWithAttribute";
	}

}
