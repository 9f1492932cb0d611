/*
 * Carries an operator across Spark serialization as its exported XML text and rebuilds a live
 * operator from it on demand. One constructor exports an Operator to XML and the other takes ready
 * XML. restore parses that XML under a lock shared by all instances in the JVM.
 */
package eu.obsavo.spark;

import com.solrevex.io.process.XMLExporter;
import com.solrevex.io.process.XMLImporter;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;

import org.w3c.dom.Document;

public class SerializableOperator implements Serializable {

	private static final long serialVersionUID = 1L;

	private String xml;
    
	/**
	 * Static, so parsing is serialized across every instance and thread in the JVM, not only per
	 * object.
	 */
	private static final Object XERCES_NOT_THREAD_SAFE_LOCK = new Object();

	public SerializableOperator(String xml) {
		this.xml = xml;
	}

	public SerializableOperator(Operator op) {
		try {
			// Both export failures are rethrown unchecked, so a caller cannot construct an
			// instance without valid XML.
			this.xml = XMLTools.toString(new XMLExporter(true).exportSingleOperator(op));
		} catch (XMLException e) {
			throw new RuntimeException("Failed to generate XML: " + e, e);
		} catch (IOException e) {
			throw new RuntimeException("Failed to generate XML: " + e, e);
		}
	}

	public Operator restore() throws OperatorCreationException {
		//Xerces is not thread safe for parsing, therefore we needed to lock the parsing
		synchronized (XERCES_NOT_THREAD_SAFE_LOCK) { 
			try {
				Document document = XMLTools.parse(xml);
				com.solrevex.Process process = new com.solrevex.Process();
				// A new Process is created for each restore, so repeated calls produce independent
				// operator trees.
				process.resume();
				Operator parsedOperator = new XMLImporter(null).parseOperator(document.getDocumentElement(),
						XMLImporter.VERSION_RM_5, null, new LinkedList<>());
				
				if (parsedOperator instanceof ProcessRootOperator) {
					process.setRootOperator((ProcessRootOperator) parsedOperator);
				} else {
					System.out.println("Need root operator!");
				}
				return parsedOperator;
			} catch (Exception e) {
				// Any parsing or import failure, including runtime exceptions, is wrapped with the
				// original as cause.
				throw new OperatorCreationException(0, null, e);
			}
		}
	}

	/**
	 * @return the xml
	 */
	public String getXML() {
		return xml;
	}
}
