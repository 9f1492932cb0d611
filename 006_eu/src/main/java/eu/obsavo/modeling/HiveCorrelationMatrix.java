/*
 * Computes a numerical matrix over the input example set and delivers it on its own port, while
 * the example set itself passes through unchanged. The constructor sets up the meta data: the
 * example set output copies the input's meta data, and the matrix port gets new meta data of the
 * NumericalMatrix class. The matrix comes from computeMatrix, which HiveCovarianceMatrix
 * overrides; by default it is the correlation matrix, squared when the parameter asks for it.
 */
package eu.obsavo.modeling;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;
import eu.obsavo.tools.ObsavoStatMatrix;

import java.util.List;

/**
 * The correlation matrix of the numerical attributes, computed in Hive by the correlation_matrix
 * UDAF; the example set passes through.
 */
public class HiveCorrelationMatrix extends ObsavoOperator {

	public static final String PARAMETER_SQUARED_CORRELATION = "squared_correlation";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	private final OutputPort matrixOutput = getOutputPorts().createPort("matrix");

	public HiveCorrelationMatrix(OperatorDescription description) {
		super(description);
		// Checks at meta data time that the input is a Hadoop example set.
		exampleSetInput.addPrecondition(new ObsavoPrecondition(exampleSetInput));
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false));
		// The matrix port has no input to copy from, so its meta data only names the object class.
		getTransformer().addRule(new GenerateNewMDRule(matrixOutput, NumericalMatrix.class));
	}

	/** The matrix of the input example set. */
	protected NumericalMatrix computeMatrix(HadoopExampleSet inputHes) throws OperatorException {
		// Subclasses replace only this step; doWork, the ports and the meta data rules stay the
		// same for them.
		return ObsavoStatMatrix.getCorrelationMatrix(inputHes, true, getParameterAsBoolean(PARAMETER_SQUARED_CORRELATION), this);
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getHesFromInputPort(exampleSetInput);
		// The matrix is computed and delivered before the example set is passed on, so an
		// exception while computing it means neither output is delivered.
		matrixOutput.deliver(computeMatrix(inputHes));
		exampleSetOutput.deliver(inputHes);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_SQUARED_CORRELATION, "Whether the squared correlation is computed.", false));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}
}
