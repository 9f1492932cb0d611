package eu.obsavo.modeling;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.ParameterType;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.tools.ObsavoStatMatrix;

import java.util.List;

/**
 * The covariance matrix of the numerical attributes: their correlations from the correlation_matrix
 * UDAF scaled by their standard deviations; the example set passes through.
 */
public class HiveCovarianceMatrix extends HiveCorrelationMatrix {

	public HiveCovarianceMatrix(OperatorDescription description) {
		super(description);
	}

	@Override
	protected NumericalMatrix computeMatrix(HadoopExampleSet inputHes) throws OperatorException {
		return ObsavoStatMatrix.getCovarianceMatrix(inputHes, this, true);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.removeIf(type -> type.getKey().equals(PARAMETER_SQUARED_CORRELATION));
		return types;
	}
}
