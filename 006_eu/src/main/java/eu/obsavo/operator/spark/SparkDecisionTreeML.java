/*
 * Configures and converts a Spark decision tree classifier for the Spark learner base.
 * getParameterTypes adds the tree parameters. setupAlgorithmParams copies their values into a
 * ParameterTransferObject keyed by SparkDecisionTreeMLParameter. convertModelFromMTO turns the
 * returned TreeModelMTO into a TreeModel after putting the input set's nominal mappings into it.
 * The static helpers addTreeParameterTypes, setTreeParameters and supportsTreeCapability are also
 * called by SparkRandomForest, so a change to them changes both learners.
 */
package eu.obsavo.operator.spark;

import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.MTOConverter;
import eu.obsavo.transfer.model.TreeModelMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkDecisionTreeMLParameter;

import java.util.List;

/**
 * Trains a decision tree classifier in Spark (SparkDecisionTreeMLRunner) on numerical and nominal
 * attributes with a nominal label; the tree becomes a TreeModel.
 */
public class SparkDecisionTreeML extends AbstractSparkPredictionLearner<SparkDecisionTreeMLParameter, TreeModelMTO, TreeModel> {

	public static final String PARAMETER_IMPURITY = "impurity";
	public static final String PARAMETER_MAX_DEPTH = "maximal_depth";
	public static final String PARAMETER_MAX_BINS = "maximal_bins";
	public static final String PARAMETER_MIN_INFO_GAIN = "minimal_gain";
	public static final String PARAMETER_MIN_INSTANCES_PER_NODE = "minimal_size_for_split";

	/** The impurity measures, as Spark names them. */
	public static final String[] IMPURITIES = {"gini", "entropy"};

	/** Spark's default for what the operator doesn't offer. */
	private static final int MAX_MEMORY_IN_MB = 256;

	public SparkDecisionTreeML(OperatorDescription description) {
		super(description, SparkOperation.DecisionTreeML);
	}

	/** The tree parameters the decision tree and the random forest share. */
	static void addTreeParameterTypes(List<ParameterType> types) {
		// Stored as an index into IMPURITIES, default 0 ("gini"). setTreeParameters maps the index
		// back to the string, so reordering the array changes which measure saved processes get.
		types.add(new ParameterTypeCategory(PARAMETER_IMPURITY, "The impurity measure of the splits.", IMPURITIES, 0, false));
		// Depth from 0 to 30, default 5.
		types.add(new ParameterTypeInt(PARAMETER_MAX_DEPTH, "The maximal depth of a tree.", 0, 30, 5, false));
		// At least 2 bins, default 32.
		types.add(new ParameterTypeInt(PARAMETER_MAX_BINS, "The maximal number of bins of a numerical attribute.", 2, Integer.MAX_VALUE, 32, true));
		// Any non-negative gain, default 0.0.
		types.add(new ParameterTypeDouble(PARAMETER_MIN_INFO_GAIN, "The minimal information gain of a split.", 0, Double.MAX_VALUE, 0.0, true));
		// At least one example per child, default 1.
		types.add(new ParameterTypeInt(PARAMETER_MIN_INSTANCES_PER_NODE, "The minimal number of examples of a child of a split.", 1, Integer.MAX_VALUE, 1, true));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		addTreeParameterTypes(types);
		return types;
	}

	@Override
	protected ParameterTransferObject<SparkDecisionTreeMLParameter> setupAlgorithmParams(HadoopExampleSet inputHes) throws OperatorException {
		ParameterTransferObject<SparkDecisionTreeMLParameter> params = new ParameterTransferObject<>();
		// Fills the keys by name through setTreeParameters, so SparkDecisionTreeMLParameter needs
		// a constant for each name used there.
		setTreeParameters(this, params, SparkDecisionTreeMLParameter.class);
		return params;
	}

	/**
	 * Sets the tree parameters the decision tree and the random forest share, under the constants of the
	 * same name in the runner's parameter enum, from the operator's parameters.
	 */
	static <P extends Enum<P> & ParameterTransferObject.ParameterKey> void setTreeParameters(ParameterHandler operator,
			ParameterTransferObject<P> params, Class<P> keys) throws UndefinedParameterError {
		// Enum.valueOf throws IllegalArgumentException when the enum lacks a constant of that
		// name, so each enum passed in must declare all eight names. Impurity index 1 is sent as
		// "entropy".
		params.setParameter(Enum.valueOf(keys, "IMPURITY"), IMPURITIES[operator.getParameterAsInt(PARAMETER_IMPURITY)]);
		params.setParameter(Enum.valueOf(keys, "MAX_DEPTH"), operator.getParameterAsInt(PARAMETER_MAX_DEPTH));
		params.setParameter(Enum.valueOf(keys, "MAX_BINS"), operator.getParameterAsInt(PARAMETER_MAX_BINS));
		params.setParameter(Enum.valueOf(keys, "MIN_INFO_GAIN"), operator.getParameterAsDouble(PARAMETER_MIN_INFO_GAIN));
		params.setParameter(Enum.valueOf(keys, "MIN_INSTANCES_PER_NODE"), operator.getParameterAsInt(PARAMETER_MIN_INSTANCES_PER_NODE));
		// SKIP_DISCOVER and CACHE_NODE_IDS are always false and MAX_MEMORY_IN_MB always 256; the
		// operator offers no parameter for them.
		params.setParameter(Enum.valueOf(keys, "SKIP_DISCOVER"), false);
		params.setParameter(Enum.valueOf(keys, "CACHE_NODE_IDS"), false);
		params.setParameter(Enum.valueOf(keys, "MAX_MEMORY_IN_MB"), MAX_MEMORY_IN_MB);
	}

	@Override
	protected TreeModel convertModelFromMTO(TreeModelMTO mto, HadoopExampleSet inputHes) throws OperatorException {
		// The MTO gets the input set's nominal mappings before it is converted; convert runs on
		// the MTO with them in place.
		MTOConverter.setNominalMappings(mto, inputHes);
		return MTOConverter.convert(mto, inputHes);
	}

	@Override
	protected void postProcessModel(TreeModel model, HadoopExampleSet inputHes) {
		// the tree is the whole result
	}

	@Override
	public boolean canCalculateWeights() {
		// No attribute weights come from the tree.
		return false;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return supportsTreeCapability(capability);
	}

	/** Numerical and nominal attributes, a nominal label, missing values. */
	static boolean supportsTreeCapability(OperatorCapability capability) {
		// Any capability not listed gives false. This includes NUMERICAL_LABEL and NO_LABEL, so a
		// numerical or missing label is not supported.
		switch (capability) {
			case NUMERICAL_ATTRIBUTES:
			case BINOMINAL_ATTRIBUTES:
			case POLYNOMINAL_ATTRIBUTES:
			case BINOMINAL_LABEL:
			case POLYNOMINAL_LABEL:
			case MISSING_VALUES:
				return true;
			default:
				return false;
		}
	}
}
