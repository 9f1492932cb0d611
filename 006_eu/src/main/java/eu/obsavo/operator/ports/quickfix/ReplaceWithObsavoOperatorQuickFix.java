/*
 * Replaces a non-Obsavo operator in the process with the Obsavo operator class that OperatorMap
 * pairs with it, so that the swap looks like an in-place edit. apply first records everything
 * about the original: its explicitly set parameters, its port connections and, for a chain, its
 * immediate children and their links to the chain's inner ports. It then creates the replacement
 * and removes the original, copies parameters across under their mapped names and moves the
 * children into the new chain. Finally it rewires the ports by name and moves the GUI render
 * model's selection, displayed chain, bounds and annotations from the old operator to the new one.
 */
package eu.obsavo.operator.ports.quickfix;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation;
import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.OperatorService;

import eu.obsavo.operator.OperatorMap;
import eu.obsavo.tools.OperatorConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quick fix to replace a non-Obsavo operator with the appropriate Obsavo operator
 */
public class ReplaceWithObsavoOperatorQuickFix extends AbstractQuickFix {

	/**
	 * The operator being replaced; after its removal it is still used as the key to read its
	 * selection, bounds and annotations from the render model.
	 */
	private Operator operator;

	public ReplaceWithObsavoOperatorQuickFix(Operator operator) {
		// The offered operator's name fills the message arguments of the
		// "replace_non_obsavo_operator" key.
		super(5, false, "replace_non_obsavo_operator", new Object[] { getOfferedObsavoOperatorName(operator) });
		this.operator = operator;
	}

	private static Object getOfferedObsavoOperatorName(Operator operator) {
		// Uses the display name of the first registered description of the mapped class, and falls
		// back to the bare class name when none is registered.
		OperatorDescription[] descriptions = OperatorService.getOperatorDescriptions(OperatorMap.getObsavoOperatorFor(operator));
		return descriptions.length > 0 ? descriptions[0].getName() : OperatorMap.getObsavoOperatorFor(operator).getSimpleName();
	}

	@Override
	public void apply() {

		// check for supported class first
		Class<? extends Operator> opClass = operator.getClass();
		// Unmapped classes are left untouched, before anything is recorded or removed.
		if (!OperatorMap.supports(opClass)) {
			return;
		}
		ExecutionUnit process = operator.getExecutionUnit();

		// save parameters
		Map<String, String> parameterStrs = new HashMap<>();
		Parameters parameters = operator.getParameters();
		for (String key : parameters.getKeys()) {
			// Only explicitly specified values are copied, so the new operator keeps its own
			// defaults for the rest; a value that cannot be read is skipped.
			if (parameters.isSpecified(key)) {
				try {
					parameterStrs.put(key, parameters.getParameter(key));
				} catch (UndefinedParameterError e) {
					// do nothing
				}
			}
		}

		// save port connections
		Map<String, OutputPort> inputs = new HashMap<>();
		for (InputPort inputPort : operator.getInputPorts().getAllPorts()) {
			if (inputPort.isConnected()) {
				// Connections are keyed by port name because they are restored by name on the new
				// operator.
				inputs.put(inputPort.getName(), inputPort.getSource());
			}
		}
		Map<String, InputPort> outputs = new HashMap<>();
		for (OutputPort outputPort : operator.getOutputPorts().getAllPorts()) {
			if (outputPort.isConnected()) {
				outputs.put(outputPort.getName(), outputPort.getDestination());
			}
		}

		// save connections to/from inner operators if the original operator was an OperatorChain
		List<OperatorConnection> incomingConnections = new ArrayList<>();
		List<OperatorConnection> outgoingConnections = new ArrayList<>();
		List<Operator> selectedOperators = new ArrayList<>();
		if (operator instanceof OperatorChain) {
			selectedOperators = ((OperatorChain) operator).getImmediateChildren();
			if (selectedOperators != null && !selectedOperators.isEmpty()) {
				for (Operator op : selectedOperators) {
					for (InputPort in : op.getInputPorts().getAllPorts()) {
						// A link whose other end is not one of the children must run to the
						// chain's own inner source or sink port; links between children are
						// instead kept by removeAndKeepConnections later.
						if (in.isConnected() && !selectedOperators.contains(in.getSource().getPorts().getOwner().getOperator())) {
							incomingConnections.add(new OperatorConnection(in.getSource(), in));
						}
					}
					for (OutputPort out : op.getOutputPorts().getAllPorts()) {
						if (out.isConnected() && !selectedOperators.contains(out.getDestination().getPorts().getOwner().getOperator())) {
							outgoingConnections.add(new OperatorConnection(out, out.getDestination()));
						}
					}
				}
			}
		}

		// get Obsavo operator class
		Class<? extends Operator> obsavoOpClass = OperatorMap.getObsavoOperatorFor(operator);
		try {
			// create Obsavo equivalent
			Operator obsavoOp = OperatorService.createOperator(obsavoOpClass);

			// remove operator, once its replacement exists
			operator.remove();

			// set parameters
			for (Map.Entry<String, String> parameter : parameterStrs.entrySet()) {
				// The key is translated per original class; keys the new operator lacks are
				// dropped.
				String parameterName = OperatorMap.mapParameterName(opClass.getCanonicalName(), parameter.getKey());
				if (obsavoOp.getParameters().getKeys().contains(parameterName)) {
					obsavoOp.setParameter(parameterName, parameter.getValue());
				}
			}

			// add operator to the process
			process.addOperator(obsavoOp);

			// add selected operators to the new operator if original operator was an OperatorChain
			if (operator instanceof OperatorChain) {
				// Assumes the Obsavo counterpart of a chain is itself a chain.
				OperatorChain obsavoSubProcessOperator = (OperatorChain) obsavoOp;
				for (Operator op : selectedOperators) {
					// Every child, whatever subprocess it came from, goes into the new chain's
					// first subprocess, keeping the links among the children.
					op.removeAndKeepConnections(selectedOperators);
					obsavoSubProcessOperator.getSubprocess(0).addOperator(op);
				}
				for (OperatorConnection inConnection : incomingConnections) {
					// The inner source port of the new chain is found by the old one's name, e.g.
					// an old link from inner source "in 1" to a child input becomes the new
					// chain's "in 1" to that input; an input already connected is left alone.
					OutputPort correspondingInnerPort = obsavoSubProcessOperator.getSubprocess(0).getInnerSources().getPortByName(inConnection.getSourcePortName());
					InputPort destination = inConnection.getDestinationOperator().getInputPorts().getPortByName(inConnection.getDestinationPortName());
					if (destination.isConnected() == false) {
						correspondingInnerPort.connectTo(destination);
					}
				}
				for (OperatorConnection outConnection : outgoingConnections) {
					OutputPort source = outConnection.getSourceOperator().getOutputPorts().getPortByName(outConnection.getSourcePortName());
					if (source.isConnected() == false) {
						source.connectTo(obsavoSubProcessOperator.getSubprocess(0).getInnerSinks().getPortByName(outConnection.getDestinationPortName()));
					}
				}
			}

			// restore port connections
			for (Map.Entry<String, OutputPort> input : inputs.entrySet()) {
				// An original input port with no same-named port on the new operator ends up
				// disconnected.
				if (Arrays.asList(obsavoOp.getInputPorts().getPortNames()).contains(input.getKey())) {
					input.getValue().connectTo(obsavoOp.getInputPorts().getPortByName(input.getKey()));
				}
			}
			for (Map.Entry<String, InputPort> output : outputs.entrySet()) {
				if (Arrays.asList(obsavoOp.getOutputPorts().getPortNames()).contains(output.getKey())) {
					obsavoOp.getOutputPorts().getPortByName(output.getKey()).connectTo(output.getValue());
				}
			}

			// update objects in the process and operator selection
			ProcessRendererModel renderModel = SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();

			// update operator selection
			if (renderModel.getSelectedOperators().contains(operator)) {
				renderModel.removeOperatorFromSelection(operator);
				renderModel.addOperatorToSelection(obsavoOp);
			}

			// update selected operators
			Actions actions = SolreVexGUI.getMainFrame().getActions();
			if (actions.getSelectedOperators().contains(operator)) {
				actions.getSelectedOperators().remove(operator);
				actions.getSelectedOperators().add(obsavoOp);
			}

			// update displayed chain
			if (obsavoOp instanceof OperatorChain) {
				// If the old chain's interior was on screen, the view switches to the new chain;
				// the change event fires for every chain replacement.
				if (operator.equals(renderModel.getDisplayedChain())) {
					renderModel.setDisplayedChain((OperatorChain) obsavoOp);
				}
				renderModel.fireDisplayedChainChanged();
			}

			// restore bounds
			renderModel.setOperatorRect(obsavoOp, renderModel.getOperatorRect(operator));

			// restore annotation attachments
			if (renderModel.getOperatorAnnotations(operator) != null) {
				// Operator annotations are re-attached to the new operator in their draw order;
				// other annotation types are left as they are.
				List<WorkflowAnnotation> originalAnnotations = new ArrayList<>(renderModel.getOperatorAnnotations(operator).getAnnotationsDrawOrder());
				for (WorkflowAnnotation annotation : originalAnnotations) {
					if (annotation instanceof OperatorAnnotation) {
						((OperatorAnnotation) annotation).setAttachedTo(obsavoOp);
						renderModel.addOperatorAnnotation((OperatorAnnotation) annotation);
					}
				}
			}
		} catch (OperatorCreationException e) {
			// Creation happens before removal, so on failure the original stays in the process and
			// only the error is logged.
			operator.logError(e.toString());
		}
	}

}
