/*
 * Duplicates one input object onto every port managed by the output extender. A HadoopExampleSet
 * input may be materialized first, and it can be explored at breakpoint 1. Each port then gets its
 * own copy, with this operator removed from that copy's view-state operators. Any other input is
 * delivered as a plain copy per port. The constructor's pass-through rule gives the outputs the
 * input's metadata.
 */
package eu.obsavo.operator;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.Ports;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.exception.HiveTableException;

import java.util.List;

public class ObsavoIOMultiplier extends ObsavoOperator {

    public static final String PARAMETER_DO_NOT_MATERIALIZE = "do_not_materialize";

    public ObsavoIOMultiplier(OperatorDescription description) {
        super(description);
        // The field initializers for inputPort and outputExtender run after super(description)
        // returns and before this body, so both exist here even though they are declared below.
        outputExtender.start();
        getTransformer().addRule(outputExtender.makePassThroughRule(inputPort));
    }

    private final InputPort inputPort = getInputPorts().createPort("input");
    private final OutputPortExtender outputExtender = new OutputPortExtender("output", getOutputPorts());

    @Override
    public void doWork() throws OperatorException {
        // When nothing was delivered to the input, the method delivers nothing and leaves the view
        // state unchanged.
        final IOObject inputObject = inputPort.getAnyDataOrNull();
        if (inputObject != null) {
            if (inputObject instanceof HadoopExampleSet) {
                // The example set is fetched again through the shared helper, and a null result
                // ends the method quietly without delivering anything.
                final HadoopExampleSet hes = getHesFromInputPort(inputPort);
                if (hes == null) {
                    return;
                }
                // Counts connected ports across all of the operator's output ports, not only the
                // managed ones.
                int numberOfConnectedOutputs = 0;
                for (OutputPort outputPort : getOutputPorts().getAllPorts()) {
                    if (outputPort.isConnected()) {
                        numberOfConnectedOutputs++;
                    }
                }
                // Materializes only when the expert flag is off and at least two outputs are
                // connected; with one connected output and the default false, the set is handed on
                // unmaterialized.
                if (!getParameterAsBoolean(PARAMETER_DO_NOT_MATERIALIZE) && numberOfConnectedOutputs > 1 ) {
                    hes.materialize(this);
                }
                if (hasBreakpoint(1)) {
                    try {
                        hes.explore(this);
                    } catch (HiveTableException e) {
                        LogService.getRoot().fine("Could not explore " + HadoopExampleSet.getTableName(hes));
                        // Exploration failures surface as a user error that carries the table
                        // name.
                        throw new UserError(this, 1008, HadoopExampleSet.getTableName(hes));
                    }
                }
                for (OutputPort outputPort : outputExtender.getManagedPorts()) {
                    // Each port gets a separate copy rather than a shared reference.
                    final HadoopExampleSet copyHes = (HadoopExampleSet) hes.copy();
                    copyHes.registerViewStateOperators(this, hes);
                    // The copy takes the original's view-state operators and then drops this
                    // operator from them.
                    copyHes.getViewStateOperators().remove(this);
                    outputPort.deliver(copyHes);
                }
            } else {
                for (OutputPort outputPort : outputExtender.getManagedPorts()) {
                    outputPort.deliver(inputObject.copy());
                }
            }
            setInViewState(false);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        final List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeBoolean(
                PARAMETER_DO_NOT_MATERIALIZE,
                "If this expert parameter is set to true, the operator does not materialize the input data set before branching. " +
                        "Please read the operator help about this option.",
                false, true));
        return types;
    }

    @Override
    public int getCost() {
        // Reports zero cost.
        return 0;
    }

    @Override
    public boolean producesOutput(Class<? extends IOObject> outputClass) {
        // Reports that no output class is produced.
        return false;
    }
}
