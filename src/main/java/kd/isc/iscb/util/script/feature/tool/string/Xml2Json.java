/*
 * Turns XML into nested maps, lists and strings for scripts. Input is an XmlObject or text parsed
 * by Xml.parse. toMap puts the root's value under its name, valueOf walks child nodes recursively,
 * and put merges same-named siblings into a RepeatedList. Xml2JsonWithAttribute shares toXmlObject
 * and toMap, with the attribute flag set.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.Xml;

/**
 * Xml2Json(xml): XML text (or an XmlObject) as a map {root: content}. An element with child
 * elements becomes a map of their names, same-named siblings a list, any other element its text.
 * Attributes are left out.
 */
public class Xml2Json implements NativeFunction {

	@Override
	public String name() {
		return "Xml2Json";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return args[0] == null ? null : toMap(toXmlObject(args[0]).getElement(), false);
	}

	static XmlObject toXmlObject(Object xml) {
		if (xml instanceof XmlObject) {
			return (XmlObject) xml;
		}
		// Any other object is parsed from its toString, so malformed XML fails inside Xml.parse.
		return new XmlObject(Xml.parse(xml.toString()).getDocumentElement());
	}

	/**
	 * With attributes, they become "-name" keys and the text of an element that has attributes or
	 * children becomes "#text".
	 */
	static Map<String, Object> toMap(Element root, boolean withAttributes) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(root.getNodeName(), valueOf(root, withAttributes));
		return map;
	}

	private static Object valueOf(Element el, boolean withAttributes) {
		// Attributes go in first, so in this insertion-ordered map they come before the child
		// keys.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (withAttributes) {
			NamedNodeMap attrs = el.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				map.put("-" + attr.getNodeName(), attr.getNodeValue());
			}
		}
		StringBuilder text = new StringBuilder();
		boolean hasChild = false;
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Comments and processing instructions are neither elements nor text, so they are
			// dropped.
			if (node instanceof Element) {
				hasChild = true;
				put(map, node.getNodeName(), valueOf((Element) node, withAttributes));
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Adjacent text and CDATA pieces are joined in document order.
				text.append(node.getNodeValue());
			}
		}
		// A leaf keeps its text untrimmed, so <a> x </a> gives " x ". With attributes on, an
		// element that has any attribute takes the map branch instead.
		if (map.isEmpty() && !hasChild) {
			return text.toString();
		}
		// Text mixed with child elements is trimmed and, without attributes, dropped, so
		// <a>x<b>1</b></a> gives a: {b: "1"}.
		String s = text.toString().trim();
		if (withAttributes && s.length() > 0) {
			map.put("#text", s);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> map, String name, Object value) {
		// valueOf never returns null, so null here means the name has not been seen yet.
		Object old = map.get(name);
		if (old == null) {
			map.put(name, value);
		} else if (old instanceof RepeatedList) {
			((List<Object>) old).add(value);
		} else {
			// Only a RepeatedList is appended to, which tells sibling lists apart from other
			// values. For <r><i>1</i><i>2</i><i>3</i></r>, i becomes ["1", "2", "3"] and keeps the
			// map position of its first occurrence.
			List<Object> list = new RepeatedList();
			list.add(old);
			list.add(value);
			map.put(name, list);
		}
	}

	/**
	 * Marks the lists made of same-named siblings.
	 */
	private static class RepeatedList extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
	}
}
