// Stand-in for the host application: builds an operator (with its subprocesses) from the XML XMLExporter
// writes. Operator classes are looked up through the thread's context class loader, then through the
// class loaders of the registered plug-ins, then the host's.
package com.solrevex.io.process;

import com.solrevex.Process;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.plugin.Plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class XMLImporter {

	/** The version of the XML format (the only one there is). */
	public static final int VERSION_RM_5 = 5;

	/** @param progressListener would be told the progress of long imports (the stand-in's imports are short: not used) */
	public XMLImporter(ProgressListener progressListener) {
	}

	/**
	 * @param process the process the operator will belong to (not used: the caller adds it)
	 * @param unknownParameters gets "operator.key" for each parameter the operator does not know (not set)
	 */
	public Operator parseOperator(Element element, int version, Process process, List<String> unknownParameters)
			throws XMLException, OperatorCreationException {
		if (!"operator".equals(element.getTagName())) {
			throw new XMLException("Expected <operator>, found <" + element.getTagName() + ">");
		}
		Operator operator = OperatorService.createOperator(operatorClass(element.getAttribute("class")));
		if (element.hasAttribute("name")) {
			operator.rename(element.getAttribute("name"));
		}
		operator.setEnabled(!"false".equals(element.getAttribute("enabled")));
		for (Element parameter : XMLTools.getChildElements(element, "parameter")) {
			String key = parameter.getAttribute("key");
			if (operator.getParameters().getParameterType(key) == null) {
				unknownParameters.add(operator.getName() + "." + key);
			} else {
				operator.getParameters().setParameter(key, parameter.getAttribute("value"));
			}
		}
		List<Element> subprocesses = XMLTools.getChildElements(element, "subprocess");
		if (!subprocesses.isEmpty()) {
			if (!(operator instanceof OperatorChain) || ((OperatorChain) operator).getNumberOfSubprocesses() < subprocesses.size()) {
				throw new XMLException("Operator " + operator.getName() + " cannot hold " + subprocesses.size() + " subprocesses");
			}
			for (int i = 0; i < subprocesses.size(); i++) {
				parseSubprocess(subprocesses.get(i), ((OperatorChain) operator).getSubprocess(i), version, process, unknownParameters);
			}
		}
		return operator;
	}

	private void parseSubprocess(Element element, ExecutionUnit unit, int version, Process process, List<String> unknownParameters)
			throws XMLException, OperatorCreationException {
		for (Element source : XMLTools.getChildElements(element, "source")) {
			if (unit.getInnerSources().getPortByName(source.getAttribute("name")) == null) {
				unit.getInnerSources().createPort(source.getAttribute("name"));
			}
		}
		for (Element sink : XMLTools.getChildElements(element, "sink")) {
			if (unit.getInnerSinks().getPortByName(sink.getAttribute("name")) == null) {
				unit.getInnerSinks().createPort(sink.getAttribute("name"));
			}
		}
		for (Element inner : XMLTools.getChildElements(element, "operator")) {
			unit.addOperator(parseOperator(inner, version, process, unknownParameters));
		}
		// ports of port extenders appear once the port before them is connected: connect in passes
		List<Element> open = new ArrayList<>(XMLTools.getChildElements(element, "connect"));
		boolean progress = true;
		while (!open.isEmpty() && progress) {
			progress = false;
			for (Iterator<Element> i = open.iterator(); i.hasNext();) {
				Element connect = i.next();
				OutputPort from = (OutputPort) port(unit, connect.getAttribute("from_op"), connect.getAttribute("from_port"), false);
				InputPort to = (InputPort) port(unit, connect.getAttribute("to_op"), connect.getAttribute("to_port"), true);
				if (from != null && to != null) {
					from.connectTo(to);
					i.remove();
					progress = true;
				}
			}
		}
		if (!open.isEmpty()) {
			Element c = open.get(0);
			throw new XMLException("Cannot connect " + c.getAttribute("from_op") + "." + c.getAttribute("from_port") + " to "
					+ c.getAttribute("to_op") + "." + c.getAttribute("to_port") + " in " + unit.getName());
		}
	}

	private static Object port(ExecutionUnit unit, String operatorName, String portName, boolean input) throws XMLException {
		if (operatorName == null || operatorName.isEmpty()) {
			return input ? unit.getInnerSinks().getPortByName(portName) : unit.getInnerSources().getPortByName(portName);
		}
		for (Operator op : unit.getOperators()) {
			if (op.getName().equals(operatorName)) {
				return input ? op.getInputPorts().getPortByName(portName) : op.getOutputPorts().getPortByName(portName);
			}
		}
		throw new XMLException("No operator '" + operatorName + "' in " + unit.getName());
	}

	private static Class<? extends Operator> operatorClass(String name) throws XMLException {
		Set<ClassLoader> loaders = new LinkedHashSet<>();
		if (Thread.currentThread().getContextClassLoader() != null) {
			loaders.add(Thread.currentThread().getContextClassLoader());
		}
		for (Plugin plugin : Plugin.getAllPlugins()) {
			loaders.add(plugin.getClassLoader());
		}
		loaders.add(XMLImporter.class.getClassLoader());
		for (ClassLoader loader : loaders) {
			try {
				return Class.forName(name, true, loader).asSubclass(Operator.class);
			} catch (ClassNotFoundException e) {
				// try the next one
			} catch (ClassCastException e) {
				throw new XMLException(name + " is not an operator class");
			}
		}
		throw new XMLException("Unknown operator class " + name);
	}
}
