package eu.obsavo.manipulation;

import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.PassThroughRule;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;

import java.util.Map;

/**
 * Base of the operators that turn one HadoopExampleSet into a new one (usually a view over the input): the ports
 * "example set input", "example set output" and "original" (the input passed through), and the meta data of the
 * output derived from the input's by {@link #modifyExampleSetOutputMetaData}.
 */
public abstract class ObsavoAbstractManipulation extends ObsavoOperator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");

	public ObsavoAbstractManipulation(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new ObsavoPrecondition(exampleSetInput));
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false) {

			@Override
			protected HadoopExampleSetMetaData modifyHesMD(HadoopExampleSetMetaData unmodifiedMetaData) {
				return modifyExampleSetOutputMetaData(unmodifiedMetaData);
			}
		});
		getTransformer().addRule(new PassThroughRule(exampleSetInput, originalOutput, false));
	}

	/**
	 * The meta data of the output from (a copy of) the input's; unchanged by default.
	 */
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
		return metaData;
	}

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}

	public OutputPort getExampleSetOutputPort() {
		return exampleSetOutput;
	}

	public OutputPort getOriginalExampleSetOutputPort() {
		return originalOutput;
	}

	public HadoopExampleSet getInputHes() throws OperatorException {
		return getHesFromInputPort(exampleSetInput);
	}

	/**
	 * Delivers the HadoopExampleSet of the new table or view on the output (with the attributes of the input) and
	 * the input on "original".
	 */
	public void createExampleSet(String newTableName, HadoopExampleSet inputHes, boolean isTable,
			Map<String, String> newSpecialNames, Map<String, NominalMapping> newMappings) throws OperatorException {
		createExampleSet(exampleSetOutput, newTableName, inputHes, isTable, originalOutput, exampleSetInput,
				newSpecialNames, null, newMappings);
	}
}
