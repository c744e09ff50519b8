/*
 * Creates, parses and prints DOM documents for the script functions. parse and newDocument each
 * get a new DocumentBuilder from newBuilder, so the same factory settings apply to both and no
 * builder is shared. toString serializes through a Transformer. Checked failures are passed to
 * D.e, and its result is thrown.
 */
package kd.isc.iscb.util.script.misc;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import kd.isc.iscb.util.dt.D;

/**
 * DOM helpers. Parsing refuses DTDs and external entities.
 */
public final class Xml {

	private Xml() {
	}

	public static Document parse(String xml) {
		try {
			// The text is given as characters through a StringReader, so an encoding named in the
			// XML declaration does not change how it is read.
			return newBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	public static Document newDocument() {
		try {
			return newBuilder().newDocument();
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	public static String toString(Document doc) {
		return toString(doc, false);
	}

	public static String toString(Document doc, boolean pretty) {
		try {
			// A Transformer made without a stylesheet copies the tree unchanged to the writer.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// This only sets the encoding named in the output declaration; the characters go to
			// the StringWriter as Java text.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (pretty) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				// INDENT alone leaves the step size to the transformer, so two spaces are set
				// through this extra output property.
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// With doctype declarations disallowed, any <!DOCTYPE> makes parsing fail. The entity
		// features, XInclude and expansion settings below cover documents without one.
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}
}
