/*
 * Runs principal component analysis in Hive on the example set. It rejects any non-numerical
 * attribute, fetches the covariance matrix and the attribute means, and eigen-decomposes the
 * matrix with Commons Math. The components are ordered by decreasing variance and their number is
 * cut by the chosen reduction. The resulting PCAModel is applied through HivePCAModelApplier to
 * produce a view; the operator delivers that view, the unchanged input and the model.
 */
package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.preprocessing.PCAModel;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.manipulation.ObsavoAbstractManipulation;
import eu.obsavo.tools.ObsavoStatMatrix;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Principal component analysis of the (all numerical) regular attributes: the covariance matrix
 * from Hive (correlation_matrix UDAF and standard deviations), its eigenvectors by decreasing
 * variance, and the components kept as the dimensionality reduction says. It delivers the PCA model
 * and applies it in one view: the regular attributes become pc_1, pc_2, ...
 */
public class HivePCA extends ObsavoAbstractManipulation {

	public static final String PARAMETER_REDUCTION_TYPE = "dimensionality_reduction";
	public static final String PARAMETER_VARIANCE_THRESHOLD = "variance_threshold";
	public static final String PARAMETER_NUMBER_OF_COMPONENTS = "number_of_components";
	public static final String[] REDUCTION_TYPES = {"none", "keep variance", "fixed number"};

	/**
	 * An extra output beside the example set ports; the rule added in the constructor announces a
	 * PCAModel on it for meta data.
	 */
	private final OutputPort modelOutput = getOutputPorts().createPort("preprocessing model");

	public HivePCA(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(modelOutput, PCAModel.class));
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		// These names fix the attribute order of the matrix rows and columns, of the means and of
		// every eigenvector coefficient.
		List<String> names = ObsavoStatMatrix.getNumericalAttributes(inputHes);
		for (Attribute attribute : inputHes.getAttributes()) {
			if (!attribute.isNumerical()) {
				throw new UserError(this, 104, "PCA", attribute.getName());
			}
		}
		// Index 0 holds the covariance matrix and index 1 the means array; both are read by
		// position below.
		Object[] matrixAndMeans = ObsavoStatMatrix.getCovarianceMatrixForPCA(inputHes, this, true);
		NumericalMatrix covariance = (NumericalMatrix) matrixAndMeans[0];
		// The matrix is square, with one row per numerical attribute. It is copied into a plain
		// double array because the eigen decomposition is built from one.
		double[][] values = new double[names.size()][names.size()];
		for (int i = 0; i < values.length; i++) {
			for (int j = 0; j < values.length; j++) {
				values[i][j] = covariance.getValue(i, j);
			}
		}
		Components components = getComponents(values);
		PCAModel model = new PCAModel(inputHes, names.toArray(new String[0]), (double[]) matrixAndMeans[1], components.vectors(),
				getNumberOfComponents(components.variances()));
		String newTableName = new HivePCAModelApplier().apply(this, model, inputHes, HiveHandler.NO_PARAMS);
		createExampleSet(getExampleSetOutputPort(), newTableName, null, false, null, getExampleSetInputPort(), inputHes.buildSpecialMap(),
				inputHes.getUdfDependencies(), inputHes.buildNewMappings(), inputHes);
		getOriginalExampleSetOutputPort().deliver(inputHes);
		modelOutput.deliver(model);
	}

	/** Principal components: unit vectors, one a row, and the variance along each (its eigenvalue). */
	record Components(double[][] vectors, double[] variances) {
	}

	/** The eigenvectors of a symmetric matrix with their eigenvalues, by decreasing eigenvalue. */
	static Components getComponents(double[][] matrix) {
		EigenDecomposition decomposition = new EigenDecomposition(new Array2DRowRealMatrix(matrix));
		double[] eigenvalues = decomposition.getRealEigenvalues();
		// The indexes are boxed so that Arrays.sort can take a comparator. Sorting on the negated
		// eigenvalue gives decreasing order, and because object sorting is stable, equal
		// eigenvalues keep the decomposition's order.
		Integer[] order = new Integer[eigenvalues.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, Comparator.comparingDouble(i -> -eigenvalues[i]));
		double[][] vectors = new double[order.length][];
		double[] variances = new double[order.length];
		for (int i = 0; i < order.length; i++) {
			vectors[i] = decomposition.getEigenvector(order[i]).toArray();
			variances[i] = eigenvalues[order[i]];
		}
		return new Components(vectors, variances);
	}

	/** How many components the dimensionality reduction keeps, of components with the given variances. */
	int getNumberOfComponents(double[] variances) throws OperatorException {
		// Index 1 is keep variance: it returns the smallest count whose cumulative share reaches
		// the threshold. For variances 3, 1, 0.5, 0.5 (total 5) and a threshold of 0.8, the shares
		// run 0.6 then 0.8, so 2 components are kept; with 0.95, all 4 are kept. If the total is
		// zero the share is NaN, no comparison holds and all components are kept. Index 2 caps the
		// fixed number at the component count; none keeps all.
		switch (getParameterAsInt(PARAMETER_REDUCTION_TYPE)) {
			case 1:
				double total = 0;
				for (double variance : variances) {
					total += variance;
				}
				double cumulative = 0;
				for (int c = 0; c < variances.length; c++) {
					cumulative += variances[c];
					if (cumulative / total >= getParameterAsDouble(PARAMETER_VARIANCE_THRESHOLD)) {
						return c + 1;
					}
				}
				return variances.length;
			case 2:
				return Math.min(getParameterAsInt(PARAMETER_NUMBER_OF_COMPONENTS), variances.length);
			default:
				return variances.length;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The category default 1 selects keep variance; the threshold is limited to 0 through 1
		// and the fixed number to at least 1.
		types.add(new ParameterTypeCategory(PARAMETER_REDUCTION_TYPE, "How many components are kept.", REDUCTION_TYPES, 1));
		types.add(new ParameterTypeDouble(PARAMETER_VARIANCE_THRESHOLD, "The share of the variance the kept components hold.", 0, 1, 0.95));
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_COMPONENTS, "The number of components kept.", 1, Integer.MAX_VALUE, 1));
		return types;
	}

	@Override
	public int getCost() {
		return 1;
	}
}
