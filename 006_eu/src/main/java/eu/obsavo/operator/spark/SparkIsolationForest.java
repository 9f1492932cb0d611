/*
 * Runs isolation-forest outlier detection as a Spark job on a HadoopExampleSet, using the
 * lifecycle of AbstractSparkLearner. The learner supplies parameters, a random seed and the
 * metadata for two new columns: outlier_score with the confidence role and outlier with true/false
 * values. No model is produced, because the model port name, the model metadata rule and the model
 * conversion all return null. learn checks for Spark 3.0 or later and then delegates to the
 * superclass.
 */
package eu.obsavo.operator.spark;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.spark.SparkVersion;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkIsolationForestParameter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class SparkIsolationForest extends AbstractSparkLearner<SparkIsolationForestParameter, ModelTransferObject, AbstractModel> {

	/**
	 * These bounds set the contamination parameter's range. The 1e-9 minimum excludes zero, and
	 * the maximum admits up to 1.
	 */
	private static final double MINIMUM_CONTAMINATION = 1e-9;
	private static final double MAXIMUM_CONTAMINATION = 1;
	/**
	 * UserError code raised by checkPreconditions when the input has no attributes.
	 */
	private static final int NO_INPUT_ATTRIBUTES_ERROR_CODE = 106;


	public static final String CONTAMINATION = "contamination";
	public static final String MAXIMUM_DEPTH = "maximum_depth";
	public static final String MAX_SAMPLES = "maximum_samples";
	public static final String NUM_TREES = "number_of_trees";


	/**
	 * The column names are public so that other code can refer to the generated columns.
	 */
	public static final String OUTLIER_SCORE_ATTRIBUTE = "outlier_score";
	public static final String OUTLIER_ATTRIBUTE = "outlier";



	public SparkIsolationForest(OperatorDescription description) {
		super(description, SparkOperation.IsolationForest);
	}

	/**
	 * Lets subclasses reuse the parameters and metadata with a different Spark operation.
	 */
	protected SparkIsolationForest(OperatorDescription description, SparkOperation sparkOperationToUse) {
		super(description, sparkOperationToUse);
	}

	@Override
	protected List<AttributeMetaData> defineNewAttributes() {
		// The score column is listed before the outlier flag.
		return Lists.newArrayList(createOutlierScoreAttribute(), createOutlierAtrribute());

	}

	private AttributeMetaData createOutlierAtrribute() {
		final AttributeMetaData amd = new AttributeMetaData(OUTLIER_ATTRIBUTE, Ontology.BINOMINAL, OUTLIER_ATTRIBUTE);
		// The flag's values are exactly Boolean's "true" and "false" strings.
		amd.setValueSet(Sets.newHashSet(Boolean.TRUE.toString(), Boolean.FALSE.toString()), SetRelation.EQUAL);
		return amd;
	}

	private AttributeMetaData createOutlierScoreAttribute() {
		final AttributeMetaData amd = new AttributeMetaData(OUTLIER_SCORE_ATTRIBUTE, Ontology.NUMERICAL, "confidence");
		return amd;
	}


	@Override
	protected String getCustomOutputExampleSetPortName() {
		return "example set output";
	}

	@Override
	public List<ParameterType> getParameterTypes(){
		// Random generator parameters come first, then the forest's own, then those of the
		// superclass. The parameter descriptions are empty strings.
		List<ParameterType> types = new ArrayList<>();

		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		ParameterTypeInt maxDepthParam = new ParameterTypeInt(MAXIMUM_DEPTH, "", 1, Integer.MAX_VALUE, 100, false);
		types.add(maxDepthParam);

		ParameterTypeInt maxSamplesParam = new ParameterTypeInt(MAX_SAMPLES, "", 1, Integer.MAX_VALUE, 256, false);
		types.add(maxSamplesParam);

		ParameterTypeInt numberOfTreesParam = new ParameterTypeInt(NUM_TREES, "", 1, Integer.MAX_VALUE, 100, true);
		types.add(numberOfTreesParam);

		// The default contamination is 0.01, and the range ends at exactly 1.
		ParameterTypeDouble epsilon = new ParameterTypeDouble(CONTAMINATION, "", MINIMUM_CONTAMINATION, MAXIMUM_CONTAMINATION, 0.01, true);
		types.add(epsilon);

		types.addAll(super.getParameterTypes());
		return types;
	}


	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Any label type or no label is accepted. Nominal attributes are not listed, so only
		// numerical attributes are supported.
		Set<OperatorCapability> supported = EnumSet.of(
				OperatorCapability.NUMERICAL_ATTRIBUTES,
				OperatorCapability.NUMERICAL_LABEL,
				OperatorCapability.BINOMINAL_LABEL,
				OperatorCapability.POLYNOMINAL_LABEL,
				OperatorCapability.NO_LABEL,
				OperatorCapability.ONE_CLASS_LABEL
		);
		return supported.contains(capability);
	}



	@Override
	protected ParameterTransferObject<SparkIsolationForestParameter> setupAlgorithmParams(HadoopExampleSet inputHes) throws OperatorException {
		final ParameterTransferObject<SparkIsolationForestParameter> iforestParams = new ParameterTransferObject<>();


		// random seed parameter
		final RandomGenerator generator = RandomGenerator.getRandomGenerator(this);
		// The seed is drawn from the operator's random generator, so it follows that generator's
		// seed parameters, and any int value can be sent.
		int randomSeed = generator.nextInt(); // from -2^31 to 2^31-1

		iforestParams.setParameter(SparkIsolationForestParameter.CONTAMINATION, getParameterAsDouble(CONTAMINATION));
		iforestParams.setParameter(SparkIsolationForestParameter.MAX_DEPTH, getParameterAsInt(MAXIMUM_DEPTH));
		iforestParams.setParameter(SparkIsolationForestParameter.MAX_SAMPLES, getParameterAsInt(MAX_SAMPLES));
		iforestParams.setParameter(SparkIsolationForestParameter.NUM_TREES, getParameterAsInt(NUM_TREES));
		iforestParams.setParameter(SparkIsolationForestParameter.RANDOM_SEED, randomSeed);

		return iforestParams;
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		SparkTools.checkSparkVersionDesignTime(this, SparkVersion.get30AndAbove());
	}

	@Override
	public AbstractModel learn(HadoopExampleSet inputHes) throws OperatorException {
		// The version is checked before any work is delegated to the superclass.
		SparkTools.checkSparkVersionRuntime(this, SparkVersion.get30AndAbove());
		return super.learn(inputHes);
	}


	@Override
	public boolean canCalculateWeights() {
		return false;
	}

	@Override
	protected boolean keepOriginalExampleSet() {
		return false;
	}

	@Override
	public boolean producesModelOutput() {
		return false;
	}


	@Override
	protected void checkPreconditions(HadoopExampleSet inputHes) throws UserError {
		// Fails before any job is built when the input has no attributes.
		if (inputHes.getAttributes().size() == 0) {
			throw new UserError(this, NO_INPUT_ATTRIBUTES_ERROR_CODE);
		}
	}


	@Override
	protected final String getModelOutputPortName() {
		// No model port is named, consistent with producesModelOutput returning false.
		return null;
	}

	@Override
	protected MDTransformationRule createModelOutputMetaRule(InputPort exampleSetInput, OutputPort modelOutput, Class<? extends AbstractModel> modelClass) {
		return null;
	}

	@Override
	protected AbstractModel convertModelFromMTO(ModelTransferObject mto, HadoopExampleSet inputHes) throws OperatorException {
		// No model is built from the transfer object and null is returned; postProcessModel below
		// leaves it untouched.
		return null;
	}

	@Override
	protected void postProcessModel(AbstractModel model, HadoopExampleSet inputHes) {

	}
}
