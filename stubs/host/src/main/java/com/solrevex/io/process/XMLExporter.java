// Stand-in for the host application: writes an operator (with its subprocesses) as XML, in the plain format
// of the launcher's process files (see ProcessFileRunner): <operator name class enabled> with <parameter
// key value> for each parameter set (its text as stored, macros unresolved) and, for a chain, one
// <subprocess> per subprocess holding <source name>/<sink name> for its inner ports, its operators and
// <connect from_op from_port to_op to_port> (no from_op / to_op: an inner source / sink). XMLImporter reads it.
package com.solrevex.io.process;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLExporter {

	private final boolean exportDisabledOperators;

	/** @param exportDisabledOperators whether disabled inner operators are written too */
	public XMLExporter(boolean exportDisabledOperators) {
		this.exportDisabledOperators = exportDisabledOperators;
	}

	public Document exportSingleOperator(Operator operator) throws IOException {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IOException("No XML document builder: " + e.getMessage(), e);
		}
		document.appendChild(toElement(document, operator));
		return document;
	}

	private Element toElement(Document document, Operator operator) {
		Element element = document.createElement("operator");
		element.setAttribute("name", operator.getName());
		element.setAttribute("class", operator.getClass().getName());
		element.setAttribute("enabled", String.valueOf(operator.isEnabled()));
		for (String key : operator.getParameters().getKeys()) {
			if (operator.getParameters().isSpecified(key) && operator.getParameters().getParameterAsSpecified(key) != null) {
				Element parameter = document.createElement("parameter");
				parameter.setAttribute("key", key);
				parameter.setAttribute("value", operator.getParameters().getParameterAsSpecified(key));
				element.appendChild(parameter);
			}
		}
		if (operator instanceof OperatorChain) {
			OperatorChain chain = (OperatorChain) operator;
			for (int i = 0; i < chain.getNumberOfSubprocesses(); i++) {
				element.appendChild(toElement(document, chain.getSubprocess(i)));
			}
		}
		return element;
	}

	private Element toElement(Document document, ExecutionUnit unit) {
		Element element = document.createElement("subprocess");
		for (OutputPort source : unit.getInnerSources().getAllPorts()) {
			XMLTools.addTag(element, "source").setAttribute("name", source.getName());
		}
		for (InputPort sink : unit.getInnerSinks().getAllPorts()) {
			XMLTools.addTag(element, "sink").setAttribute("name", sink.getName());
		}
		List<Operator> written = new ArrayList<>();
		for (Operator inner : unit.getOperators()) {
			if (inner.isEnabled() || exportDisabledOperators) {
				element.appendChild(toElement(document, inner));
				written.add(inner);
			}
		}
		List<OutputPort> starts = new ArrayList<>(unit.getInnerSources().getAllPorts());
		for (Operator inner : written) {
			starts.addAll(inner.getOutputPorts().getAllPorts());
		}
		for (OutputPort from : starts) {
			if (from.isConnected()) {
				InputPort to = from.getDestination();
				boolean fromInner = from.getPorts() == unit.getInnerSources();
				boolean toInner = to.getPorts() == unit.getInnerSinks();
				Operator target = toInner ? null : to.getPorts().getOwner().getOperator();
				if (!toInner && !written.contains(target)) {
					continue;
				}
				Element connect = XMLTools.addTag(element, "connect");
				if (!fromInner) {
					connect.setAttribute("from_op", from.getPorts().getOwner().getOperator().getName());
				}
				connect.setAttribute("from_port", from.getName());
				if (!toInner) {
					connect.setAttribute("to_op", target.getName());
				}
				connect.setAttribute("to_port", to.getName());
			}
		}
		return element;
	}
}
