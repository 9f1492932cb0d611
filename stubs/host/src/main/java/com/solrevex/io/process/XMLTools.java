// Stand-in for the host application: XML helpers on the JDK DOM.
package com.solrevex.io.process;

import com.solrevex.tools.XMLException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XMLTools {

	private XMLTools() {}

	public static DocumentBuilder createDocumentBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("No XML parser available", e);
		}
	}

	public static Document parse(String xml) throws SAXException, IOException {
		return createDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static Document parse(File file) throws SAXException, IOException {
		return createDocumentBuilder().parse(file);
	}

	public static String toString(Document document) throws XMLException {
		StringWriter out = new StringWriter();
		write(document, out, StandardCharsets.UTF_8);
		return out.toString();
	}

	public static void stream(Document document, File file, Charset encoding) throws XMLException {
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), encoding)) {
			write(document, out, encoding);
		} catch (IOException e) {
			throw new XMLException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}

	private static void write(Document document, Writer out, Charset encoding) throws XMLException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding.name());
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			throw new XMLException("Cannot write XML: " + e.getMessage(), e);
		}
	}

	/** The direct child elements of the element. */
	public static List<Element> getChildElements(Element parent) {
		List<Element> result = new ArrayList<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				result.add((Element) children.item(i));
			}
		}
		return result;
	}

	/** The direct child elements with the tag name. */
	public static List<Element> getChildElements(Element parent, String tagName) {
		List<Element> result = new ArrayList<>();
		for (Element child : getChildElements(parent)) {
			if (child.getTagName().equals(tagName)) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * The one direct child with the tag name, or null when there is none and it is not mandatory.
	 *
	 * @throws XMLException when there are several, or none while mandatory
	 */
	public static Element getChildElement(Element parent, String tagName, boolean mandatory) throws XMLException {
		List<Element> children = getChildElements(parent, tagName);
		if (children.size() > 1) {
			throw new XMLException("Element <" + parent.getTagName() + "> has more than one <" + tagName + ">");
		}
		if (children.isEmpty()) {
			if (mandatory) {
				throw new XMLException("Element <" + parent.getTagName() + "> has no <" + tagName + ">");
			}
			return null;
		}
		return children.get(0);
	}

	/** The text of the first direct child with the tag name, or null. */
	public static String getTagContents(Element parent, String tagName) {
		List<Element> children = getChildElements(parent, tagName);
		return children.isEmpty() ? null : children.get(0).getTextContent();
	}

	public static String getTagContents(Element parent, String tagName, String defaultValue) {
		String value = getTagContents(parent, tagName);
		return value != null ? value : defaultValue;
	}

	public static String getTagContents(Element parent, String tagName, boolean throwExceptionOnError) throws XMLException {
		String value = getTagContents(parent, tagName);
		if (value == null && throwExceptionOnError) {
			throw new XMLException("Element <" + parent.getTagName() + "> has no <" + tagName + ">");
		}
		return value;
	}

	public static int getTagContentsAsInt(Element parent, String tagName, int defaultValue) throws XMLException {
		String value = getTagContents(parent, tagName);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new XMLException("<" + tagName + "> is not an integer: " + value, e);
		}
	}

	public static double getTagContentsAsDouble(Element parent, String tagName, double defaultValue) throws XMLException {
		String value = getTagContents(parent, tagName);
		try {
			return value == null ? defaultValue : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new XMLException("<" + tagName + "> is not a number: " + value, e);
		}
	}

	public static boolean getTagContentsAsBoolean(Element parent, String tagName, boolean defaultValue) throws XMLException {
		String value = getTagContents(parent, tagName);
		if (value == null) {
			return defaultValue;
		}
		if ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
			return Boolean.parseBoolean(value.trim());
		}
		throw new XMLException("<" + tagName + "> is not a boolean: " + value);
	}

	/** Sets the text of the first direct child with the tag name, adding it if needed; null removes the child. */
	public static void setTagContents(Element parent, String tagName, String value) {
		Element child = getChildElements(parent, tagName).stream().findFirst().orElse(null);
		if (value == null) {
			if (child != null) {
				parent.removeChild(child);
			}
			return;
		}
		if (child == null) {
			child = addTag(parent, tagName);
		}
		child.setTextContent(value);
	}

	public static Element addTag(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	public static Element addTag(Element parent, String name, String value) {
		Element child = addTag(parent, name);
		child.setTextContent(value);
		return child;
	}

}
