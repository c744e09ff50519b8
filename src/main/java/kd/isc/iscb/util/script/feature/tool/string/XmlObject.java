/*
 * Wraps one DOM element so scripts can use it both as a property bag and as a callable. get reads
 * attributes, or for names starting with '#' the text, child lists, tag name or document root. set
 * writes attributes or text, or adds child elements from maps and collections, and calling the
 * object as appendChild adds one child. Each child or root returned is a new wrapper over the same
 * document, so a change made through one wrapper shows in all of them.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.Xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlObject implements Context, NativeFunction {

	private static final String CHILDREN_PREFIX = "#children:";
	private static final String TEXT_CONTENT = "#text";
	private Element el;

	XmlObject(Element el) {
		this.el = el;
	}

	/**
	 * Keeps only element nodes, skipping text and other node kinds, in document order.
	 */
	private List<XmlObject> getChildren() {
		NodeList nodes = el.getChildNodes();
		ArrayList<XmlObject> list = new ArrayList<XmlObject>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				list.add(new XmlObject((Element)node));
			}
		}
		return list;
	}

	@Override
	public boolean set(String property, Object value) {
		// A null value is stored as empty text, so on an ordinary property it writes an empty
		// attribute.
		if (value == null) {
			value = "";
		}
		// Maps and collections add child elements named by the property. Any other value becomes
		// the text for "#text", or an attribute otherwise.
		if (value instanceof Map) {
			addElement(property, (Map<?, ?>) value);
		} else if (value instanceof Collection) {
			appendElements(property, (Collection<?>) value);
		} else if (TEXT_CONTENT.equals(property)) {
			el.setTextContent(value.toString());
		} else {
			setAttribute(el, property, value.toString());
		}
		return true;
	}

	private void appendElements(String property, Collection<?> c) {
		for (Object o : c) {
			if (o instanceof Map) {
				addElement(property, (Map<?, ?>) o);
			} else {
				// Each item must be a Map; items appended before a failing item stay in the
				// document.
				throw new IllegalArgumentException("The elements of collection must be Maps!");
			}
		}
	}

	@Override
	public String name() {
		return "appendChild";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// args[0] is the tag name, and args[1] is an optional attribute map, treated as empty when
		// missing or null.
		String name = args[0].toString();
		@SuppressWarnings("unchecked")
		Map<String, Object> attrs = args.length == 1 ? null : (Map<String, Object>) args[1];
		if (attrs == null) {
			attrs = Collections.emptyMap();
		}
		Element element = addElement(name, attrs);
		return new XmlObject(element);
	}

	private Element addElement(String property, Map<?, ?> map) {
		// Map entries become attributes of the new element, never nested children. Entries with
		// null values are skipped, and the element is then appended as the last child of el.
		Element element = el.getOwnerDocument().createElement(property);
		for (Map.Entry<?, ?> e : map.entrySet()) {
			Object value = e.getValue();
			if (value == null) {
				continue;
			}
			String attrName = e.getKey().toString();
			String text = e.getValue().toString();
			setAttribute(element, attrName, text);
		}
		el.appendChild(element);
		return element;
	}

	private static void setAttribute(Element element, String attrName, String text) {
		element.setAttribute(attrName, text);
	}

	@Override
	public Object get(String property) {
		// An empty property name makes charAt throw before any lookup.
		if (property.charAt(0) == '#') {
			if (TEXT_CONTENT.equals(property)) {
				return el.getTextContent();
			}
			if ("#children".equals(property)) {
				return getChildren();
			}
			// For example, "#children:item" returns only the direct children named item.
			if (property.startsWith(CHILDREN_PREFIX)) {
				String name = property.substring(CHILDREN_PREFIX.length());
				return getChildren(name);
			}
			if ("#name".equals(property)) {
				return el.getNodeName();
			}
			if ("#document".equals(property)) {
				return this.getDocumentElement();
			}
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("非法属性：%s。", "XmlObject_1", "isc-iscb-util", new Object[0]), property));
		}
		if (property.equals("to_text")) {
			return this.toString();
		}
		// Per DOM, a missing attribute gives the empty string, not null.
		return el.getAttribute(property);
	}

	private Object getChildren(String name) {
		NodeList nodes = el.getChildNodes();
		ArrayList<XmlObject> list = new ArrayList<XmlObject>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && node.getNodeName().equals(name)) {
				list.add(new XmlObject((Element)node));
			}
		}
		return list;
	}
	
	private Object getDocumentElement() {
		Element doc = el.getOwnerDocument().getDocumentElement();
		return new XmlObject(doc);
	}

	Element getElement() {
		return el;
	}

	@Override
	public boolean contains(String property) {
		// Mirrors get: text and attributes count only when non-empty, the fixed '#' names and
		// to_text always count, and other '#' names never do.
		if (property.charAt(0) == '#') {
			if (property.equals(TEXT_CONTENT)) {
				return isNotEmpty(el.getTextContent());
			}
			if (property.equals("#children")) {
				return true;
			}
			if (property.startsWith(CHILDREN_PREFIX)) {
				return true;
			}
			if (property.equals("#name")) {
				return true;
			}
			if (property.equals("#document")) {
				return true;
			}
			return false;
		}
		if (property.equals("to_text")) {
			return true;
		}
		return isNotEmpty(el.getAttribute(property));
	}

	private boolean isNotEmpty(String text) {
		if (text == null) {
			return false;
		}
		return text.length() > 0;
	}

	@Override
	public String toString() {
		// Serializes the whole owner document rather than just this element, so a child wrapper
		// prints the full XML.
		return Xml.toString(el.getOwnerDocument());
	}

	/**
	 * Same whole-document output as toString, with the indenting flag set.
	 */
	public String pretty(){
		return Xml.toString(el.getOwnerDocument(), true);
	}
	
}
