// Stand-in for the host application (not the real product): runs a process file without GUI.
package com.solrevex.launcher;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.solrevex.Process;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.Ports;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.tools.OperatorService;

/**
 * Builds a process from a process file, runs it without GUI and prints what arrives at the process's
 * result ports: one line per port holding data, "&lt;port name&gt;: &lt;object's toString&gt;", followed for an
 * example set by one line per example ("name=value, ...") and for a collection by each member printed the
 * same way, indented, as "&lt;port name&gt; [i]: ...". Setup
 * errors found while passing the meta data are printed to standard error first.
 *
 * <p>The file format (plain XML):
 *
 * <pre>
 * &lt;process&gt;
 *   &lt;macro name="year" value="2024"/&gt;                    (optional, any number)
 *   &lt;operator name="Loop" class="fully.qualified.OperatorClass" enabled="true"&gt;
 *     &lt;parameter key="iterations" value="3"/&gt;
 *     &lt;list key="mapping"&gt;                                 (a list parameter: key/value rows)
 *       &lt;parameter key="a" value="b"/&gt;
 *     &lt;/list&gt;
 *     &lt;enumeration key="partitions"&gt;                         (an enumeration parameter)
 *       &lt;value&gt;0.7&lt;/value&gt;&lt;value&gt;0.3&lt;/value&gt;
 *     &lt;/enumeration&gt;
 *     &lt;subprocess&gt;                                         (a chain's subprocesses, in order)
 *       &lt;operator .../&gt;
 *       &lt;connect from_port="input 1" to_op="Inner" to_port="in"/&gt;
 *       &lt;connect from_op="Inner" from_port="out" to_port="output 1"/&gt;
 *     &lt;/subprocess&gt;
 *   &lt;/operator&gt;
 *   &lt;connect from_op="Loop" from_port="output 1" to_port="result 1"/&gt;
 * &lt;/process&gt;
 * </pre>
 *
 * Operators are created through OperatorService.createOperator with the class loaded by the thread's
 * context class loader (the plug-in's when started by the launcher). Within a (sub)process, a connection
 * without from_op starts at an inner source port of that subprocess, one without to_op ends at an inner
 * sink port. At the top these sinks are the process's result ports: any name may be used there (e.g.
 * "result 1"), the port is created when first named. Ports that port extenders make on demand appear
 * once the port before them is connected, so connections are made in the order written.
 */
public final class ProcessFileRunner {

	private ProcessFileRunner() {
	}

	/** Builds the process the file describes (not yet checked nor run). */
	public static Process load(File processFile) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(processFile).getDocumentElement();
		if (!"process".equals(root.getTagName())) {
			throw new IllegalArgumentException(processFile + ": the root element must be <process>");
		}
		Process process = new Process();
		for (Element macro : children(root, "macro")) {
			process.getMacroHandler().addMacro(macro.getAttribute("name"), macro.getAttribute("value"));
		}
		build(root, process.getRootOperator().getSubprocess(0), true);
		return process;
	}

	public static void run(File processFile, PrintStream out) throws Exception {
		Process process = load(processFile);
		process.checkProcess();
		for (Operator op : process.getAllOperators()) {
			for (ProcessSetupError error : op.getErrorList()) {
				System.err.println(error.getSeverity() + " at " + op.getName() + ": " + error.getMessage());
			}
		}

		process.execute();
		for (InputPort result : process.getRootOperator().getSubprocess(0).getInnerSinks().getAllPorts()) {
			IOObject data = result.getAnyDataOrNull();
			if (data != null) {
				print(result.getName(), data, "", out);
			}
		}
	}

	/** Prints the object as "name: object", then an example set's rows or a collection's members, indented. */
	private static void print(String name, IOObject data, String indent, PrintStream out) {
		out.println(indent + name + ": " + data);
		if (data instanceof ExampleSet) {
			// then its rows, one line each, as the host's result view shows them
			for (Example example : (ExampleSet) data) {
				out.println(indent + "  " + example);
			}
		} else if (data instanceof IOObjectCollection) {
			List<? extends IOObject> members = ((IOObjectCollection<?>) data).getObjects();
			for (int i = 0; i < members.size(); i++) {
				print(name + " [" + (i + 1) + "]", members.get(i), indent + "  ", out);
			}
		}
	}

	/** Creates the operators of the element in the unit, then makes the connections. */
	private static void build(Element element, ExecutionUnit unit, boolean top) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (Element opElement : children(element, "operator")) {
			Class<? extends Operator> cls = Class.forName(opElement.getAttribute("class"), true, loader).asSubclass(Operator.class);
			Operator op = OperatorService.createOperator(cls);
			if (opElement.hasAttribute("name")) {
				op.rename(opElement.getAttribute("name"));
			}
			if ("false".equals(opElement.getAttribute("enabled"))) {
				op.setEnabled(false);
			}
			unit.addOperator(op);
			for (Element p : children(opElement, "parameter")) {
				op.setParameter(p.getAttribute("key"), p.getAttribute("value"));
			}
			for (Element list : children(opElement, "list")) {
				List<String[]> rows = new ArrayList<>();
				for (Element row : children(list, "parameter")) {
					rows.add(new String[] { row.getAttribute("key"), row.getAttribute("value") });
				}
				op.setListParameter(list.getAttribute("key"), rows);
			}
			for (Element enumeration : children(opElement, "enumeration")) {
				List<String> values = new ArrayList<>();
				for (Element value : children(enumeration, "value")) {
					values.add(value.getTextContent());
				}
				op.setParameter(enumeration.getAttribute("key"), ParameterTypeEnumeration.transformEnumeration2String(values));
			}
			List<Element> subprocesses = children(opElement, "subprocess");
			if (!subprocesses.isEmpty() && !(op instanceof OperatorChain)) {
				throw new IllegalArgumentException("Operator " + op.getName() + " has no subprocesses");
			}
			for (int i = 0; i < subprocesses.size(); i++) {
				OperatorChain chain = (OperatorChain) op;
				if (i >= chain.getNumberOfSubprocesses()) {
					throw new IllegalArgumentException("Operator " + op.getName() + " has only " + chain.getNumberOfSubprocesses() + " subprocesses");
				}
				build(subprocesses.get(i), chain.getSubprocess(i), false);
			}
		}
		for (Element connect : children(element, "connect")) {
			OutputPort from = port(unit, connect.getAttribute("from_op"), connect.getAttribute("from_port"), false, top);
			InputPort to = port(unit, connect.getAttribute("to_op"), connect.getAttribute("to_port"), true, top);
			from.connectTo(to);
		}
	}

	@SuppressWarnings("unchecked")
	private static <P extends Port> P port(ExecutionUnit unit, String operatorName, String portName, boolean input, boolean top) {
		Ports<? extends Port> ports;
		String owner;
		if (operatorName == null || operatorName.isEmpty()) {
			ports = input ? unit.getInnerSinks() : unit.getInnerSources();
			if (top && ports.getPortByName(portName) == null) {
				ports.createPort(portName);
			}
			owner = unit + (input ? " (inner sinks)" : " (inner sources)");
		} else {
			Operator op = null;
			for (Operator candidate : unit.getOperators()) {
				if (candidate.getName().equals(operatorName)) {
					op = candidate;
				}
			}
			if (op == null) {
				throw new IllegalArgumentException("No operator '" + operatorName + "' in " + unit);
			}
			ports = input ? op.getInputPorts() : op.getOutputPorts();
			owner = operatorName;
		}
		Port port = ports.getPortByName(portName);
		if (port == null) {
			throw new IllegalArgumentException("No " + (input ? "input" : "output") + " port '" + portName + "' at " + owner
					+ "; ports: " + String.join(", ", ports.getPortNames()));
		}
		return (P) port;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
