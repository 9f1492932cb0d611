/*
 * Builds the parameters and the model of the Spark random forest job. getParameterTypes adds the
 * number of trees, then the tree parameters shared with SparkDecisionTreeML, then the subset
 * strategy, the subsampling rate and the random generator parameters. setupAlgorithmParams copies
 * these values into a ParameterTransferObject keyed by SparkRandomForestParameter and draws the
 * seed from the operator's random generator. convertModelFromMTO puts the input set's nominal
 * mappings into the ForestMTO before converting it. The capabilities are the same as the decision
 * tree's.
 */
package eu.obsavo.operator.spark;

import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.ConfigurableRandomForestModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.RandomGenerator;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.MTOConverter;
import eu.obsavo.transfer.model.ForestMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkRandomForestParameter;

import java.util.List;

/**
 * Trains a random forest classifier in Spark (SparkRandomForestRunner); the trees become a
 * ConfigurableRandomForestModel voting by confidence.
 */
public class SparkRandomForest extends AbstractSparkPredictionLearner<SparkRandomForestParameter, ForestMTO, ConfigurableRandomForestModel> {

	public static final String PARAMETER_NUMBER_OF_TREES = "number_of_trees";
	public static final String PARAMETER_FEATURE_SUBSET_STRATEGY = "subset_ratio_strategy";
	public static final String PARAMETER_SUBSAMPLING_RATE = "subsampling_rate";

	/** How many attributes each split considers, as Spark names the strategies. */
	public static final String[] FEATURE_SUBSET_STRATEGIES = {"auto", "all", "sqrt", "log2", "onethird"};

	public SparkRandomForest(OperatorDescription description) {
		super(description, SparkOperation.RandomForest);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// At least one tree, default 10.
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_TREES, "The number of trees.", 1, Integer.MAX_VALUE, 10, false));
		SparkDecisionTreeML.addTreeParameterTypes(types);
		// Stored as an index into FEATURE_SUBSET_STRATEGIES, default 0 ("auto");
		// setupAlgorithmParams maps it back, so index 2 is sent as "sqrt".
		types.add(new ParameterTypeCategory(PARAMETER_FEATURE_SUBSET_STRATEGY, "How many attributes each split considers.",
				FEATURE_SUBSET_STRATEGIES, 0, true));
		// From 0 to 1, default 1.0.
		types.add(new ParameterTypeDouble(PARAMETER_SUBSAMPLING_RATE, "The share of the examples each tree learns from.", 0, 1, 1.0, true));
		// These parameters decide how getRandomGenerator builds the generator the seed is drawn
		// from.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}

	@Override
	protected ParameterTransferObject<SparkRandomForestParameter> setupAlgorithmParams(HadoopExampleSet inputHes) throws OperatorException {
		ParameterTransferObject<SparkRandomForestParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkRandomForestParameter.NUM_TREES, getParameterAsInt(PARAMETER_NUMBER_OF_TREES));
		params.setParameter(SparkRandomForestParameter.FEATURE_SUBSET_STRATEGY,
				FEATURE_SUBSET_STRATEGIES[getParameterAsInt(PARAMETER_FEATURE_SUBSET_STRATEGY)]);
		params.setParameter(SparkRandomForestParameter.SUBSAMPLING_RATE, getParameterAsDouble(PARAMETER_SUBSAMPLING_RATE));
		// One long is drawn per run, so the seed sent to Spark follows the random generator
		// parameters above.
		params.setParameter(SparkRandomForestParameter.SEED, RandomGenerator.getRandomGenerator(this).nextLong());
		// Adds the shared tree keys by name, so SparkRandomForestParameter must declare each name
		// setTreeParameters uses.
		SparkDecisionTreeML.setTreeParameters(this, params, SparkRandomForestParameter.class);
		return params;
	}

	@Override
	protected ConfigurableRandomForestModel convertModelFromMTO(ForestMTO mto, HadoopExampleSet inputHes) throws OperatorException {
		MTOConverter.setNominalMappings(mto, inputHes);
		// Mappings are set on the MTO before conversion, as in SparkDecisionTreeML.
		return MTOConverter.convert(mto, inputHes);
	}

	@Override
	protected void postProcessModel(ConfigurableRandomForestModel model, HadoopExampleSet inputHes) {
		// the forest is the whole result
	}

	@Override
	public boolean canCalculateWeights() {
		return false;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Supports the same capabilities as the single tree, so a numerical label is not supported
		// here either.
		return SparkDecisionTreeML.supportsTreeCapability(capability);
	}
}
