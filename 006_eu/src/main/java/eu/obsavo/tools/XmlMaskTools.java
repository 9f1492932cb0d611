package eu.obsavo.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility methods for masking sensitive data in xml files.
 */
public class XmlMaskTools {

	private static final String VALUE_XML_NODE_NAME = "value";
	private static final String NAME_XML_NODE_NAME = "name";

	/**
	 * Makes a copy of provided xml input, replacing sensitive data (based on provided sensitiveKeyPatterns) with *********
	 * The xml has to be structured in a specific way - every node should be accompanied by a node called "name" containing
	 * the property name, as well as a node "value" of which content should be replaced.
	 * @param inputXmlStream which to mask
	 * @param resultStream where the masked xml will be written
	 * @param sensitiveKeyPatterns patterns for XML nodes to mask
	 * @throws XMLMaskingFailedException when the input xml cannot be parsed
	 */
	public static void maskXML(InputStream inputXmlStream, OutputStream resultStream, List<Pattern> sensitiveKeyPatterns) throws XMLMaskingFailedException {
		try {
			// The whole document is parsed before anything is written, so a parse failure leaves
			// resultStream untouched.
			Document document = toXmlDocument(inputXmlStream);
			maskElements(document.getDocumentElement(), sensitiveKeyPatterns);
			writeDocumentToOutputStream(document, resultStream);
		} catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
			throw new XMLMaskingFailedException("An error occured while trying to mask sensitive properties in xml.", e);
		}
	}

	/**
	 * Makes a copy of provided xml input, replacing sensitive data (based on provided sensitiveKeyPatterns) with *********
	 * The xml has to be structured in a specific way - every node should be accompanied by a node called "name" containing
	 * the property name, as well as a node "value" of which content should be replaced.
	 * @param inputXml which to mask
	 * @param resultStream where the masked xml will be written
	 * @param sensitiveKeyPatterns patterns for XML nodes to mask
	 * @throws XMLMaskingFailedException when the input xml cannot be parsed
	 */
	public static void maskXML(String inputXml, OutputStream resultStream, List<Pattern> sensitiveKeyPatterns) throws XMLMaskingFailedException {
		// The string is encoded as UTF-8 to match the UTF-8 reader used when parsing.
		maskXML(new ByteArrayInputStream(inputXml.getBytes(StandardCharsets.UTF_8)), resultStream, sensitiveKeyPatterns);
	}

	private static Document toXmlDocument(InputStream inputXmlStream) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setXIncludeAware(false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		// Given a character stream, the parser decodes the bytes as UTF-8 whatever the XML
		// declaration says.
		Document document = docBuilder.parse(new InputSource(new InputStreamReader(inputXmlStream, StandardCharsets.UTF_8)));
		return document;
	}

	private static void writeDocumentToOutputStream(Document document, OutputStream resultStream) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// A transformer without a stylesheet copies the masked tree to the output unchanged.
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		OutputStreamWriter osw = new OutputStreamWriter(resultStream, StandardCharsets.UTF_8);
		StreamResult result = new StreamResult(osw);
		transformer.transform(source, result);
	}

	private static void maskElements(Node rootNode, List<Pattern> sensitiveKeyPatterns) {
		NodeList childrenNodes = rootNode.getChildNodes();
		// This walks the tree depth first. Only TEXT_NODE children are tested, so a name held in a
		// CDATA section is never matched. With no patterns nothing is masked, but the document is
		// still written out. For example, with
		// <property><name>db.password</name><value>secret</value></property> and the pattern
		// ".*password", secret becomes *********.
		for (int i = 0; i < childrenNodes.getLength(); i++) {
			Node currentNode = childrenNodes.item(i);
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) { // We must have encountered another element.
				maskElements(currentNode, sensitiveKeyPatterns);
			} else if (currentNode.getNodeType() == Node.TEXT_NODE && isSensitivePropertyNameXmlNode(currentNode, sensitiveKeyPatterns)) {
				// One of its parents is a name of some property, in the same tree level is a sibling, named value. Mask it.
				maskValueNamedUncle(currentNode);
			}
		}
	}

	private static void maskValueNamedUncle(Node currentNode) {
		// The text node's grandparent is the element holding both name and value. Every value
		// child there is masked, not just the first.
		NodeList uncleNodes = currentNode.getParentNode().getParentNode().getChildNodes();
		for (int uncleIndex = 0; uncleIndex < uncleNodes.getLength(); uncleIndex++) {
			Node uncle = uncleNodes.item(uncleIndex);
			// an empty value element has nothing to mask
			if (VALUE_XML_NODE_NAME.equals(uncle.getNodeName()) && uncle.getFirstChild() != null) {
				// Only the first child is overwritten; any further children of value stay. The
				// fixed-length mask hides the original length.
				uncle.getFirstChild().setTextContent("*********");
			}
		}
	}

	private static boolean isSensitivePropertyNameXmlNode(Node currentNode, List<Pattern> sensitiveKeyPatterns) {
		String nodeValue = currentNode.getNodeValue();
		// Node names compare exactly and case-sensitively, so a prefixed "x:name" is not matched.
		// matches() requires the pattern to cover the whole text, including surrounding
		// whitespace, so "password" alone does not match "db.password".
		return currentNode.getParentNode().getNodeName().equals(NAME_XML_NODE_NAME)
				&& sensitiveKeyPatterns.stream().anyMatch(pattern -> pattern.matcher(nodeValue).matches());
	}

	/**
	 * This wraps every parse, configuration, I/O and transform failure of maskXML.
	 */
	public static class XMLMaskingFailedException extends Exception {
		private static final long serialVersionUID = 1552310700253712791L;

		public XMLMaskingFailedException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
