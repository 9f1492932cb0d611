/*
 * Runs Spark k-means clustering as an operator by overriding the hooks of
 * AbstractSparkClusteringOperator. setupAlgorithmParams reads the user's settings, draws a random
 * seed and packs them into a ParameterTransferObject keyed by SparkKMeansParameter for the Spark
 * side. convertModelFromMTO wraps the cluster centers from the returned KMeansMTO, together with
 * the input attribute names, in an ObsavoCentroidClusterModel. checkPreconditions stops inputs
 * that have no attributes, and postProcessModel adds nothing afterwards.
 */
package eu.obsavo.operator.spark;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.RandomGenerator;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.modeling.clustering.ObsavoCentroidClusterModel;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.model.KMeansMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkKMeansParameter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class SparkKMeans extends AbstractSparkClusteringOperator<SparkKMeansParameter, KMeansMTO, ObsavoCentroidClusterModel> {

	public static final String PARAMETER_K = "number_of_clusters";
	public static final String PARAMETER_MAX_ITERATIONS = "maximum_iterations";
	public static final String PARAMETER_LOCAL_RANDOM_SEED = "local_random_seed";
	public static final String PARAMETER_INITIALIZATION_MODE = "initialization_mode";

	public static final String PARAMETER_EPSILON = "epsilon";

	/**
	 * Index 0, "k-means||", is the default, because the category parameter below is built with
	 * default index 0; the chosen mode is read back as a string and forwarded unchanged.
	 */
	private static final String[] INITIALIZATION_MODES = new String[] { "k-means||", "random"};

	public SparkKMeans(OperatorDescription description) {
		super(description, SparkOperation.KMeans);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		// Types appear in the order they are added: the random generator settings come first, then
		// this operator's own settings, then the superclass's at the end.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		// The lower bound of 1 rules out asking for zero clusters; the default is 2.
		ParameterTypeInt kParam = new ParameterTypeInt(
				PARAMETER_K,
				"Number of clusters to create.",
				1, Integer.MAX_VALUE, 2, false
		);
		types.add(kParam);

		ParameterTypeInt maxIterationsParam = new ParameterTypeInt(
				PARAMETER_MAX_ITERATIONS,
				"Maximum number of iterations allowed.",
				1, Integer.MAX_VALUE, 20, false
		);
		types.add(maxIterationsParam);

		types.add(new ParameterTypeCategory(
				PARAMETER_INITIALIZATION_MODE,
				"Algorithm used to determine initial cluster centers. \"random\" initializes a set of "
						+ "cluster centers at random, while \"k-means||\" initializes a set of cluster centers "
						+ "using the k-means|| algorithm by Bahmani et al. \"k-means||\" is default.",
				INITIALIZATION_MODES, 0, true));
		
		// Any non-negative value is accepted, including 0; the default is 1e-4.
		ParameterTypeDouble epsilon = new ParameterTypeDouble(
				PARAMETER_EPSILON,
				"The distance threshold within which we consider centers to have converged. If all centers move less than this Euclidean distance, no further iterations are performed.",
				0.0, Double.POSITIVE_INFINITY, 1e-4, true
		);
		types.add(epsilon);

		types.addAll(super.getParameterTypes());
		return types;
	}

	@Override
	protected ObsavoCentroidClusterModel convertModelFromMTO(KMeansMTO mto, HadoopExampleSet inputHes) throws OperatorException {
		// Names are collected in the iteration order of the attribute set and are handed to the
		// model constructor along with the centers and the example set.
		List<String> inputAttributeNames = StreamSupport.stream(inputHes.getAttributes().spliterator(), false)
				.map(Attribute::getName)
				.collect(Collectors.toList());

		ObsavoCentroidClusterModel resultModel = new ObsavoCentroidClusterModel(mto.getClusterCenters(), inputHes, inputAttributeNames);
		return resultModel;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// The set is rebuilt on every call; NUMERICAL_ATTRIBUTES is the only attribute capability
		// listed, while a label of any listed kind, or no label, is accepted.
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
	protected ParameterTransferObject<SparkKMeansParameter> setupAlgorithmParams(HadoopExampleSet inputHes) throws OperatorException {
		int maxIterations = getParameterAsInt(PARAMETER_MAX_ITERATIONS);
		int kParam = getParameterAsInt(PARAMETER_K);
		String initializationMode = getParameterAsString(PARAMETER_INITIALIZATION_MODE);
		RandomGenerator generator = RandomGenerator.getRandomGenerator(this);
		// The seed is a plain int from the operator's generator, so it can be negative; the
		// generator is configured by the parameters added in getParameterTypes.
		int randomSeed = generator.nextInt();
		double epsilon = getParameterAsDouble(PARAMETER_EPSILON);

		ParameterTransferObject<SparkKMeansParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkKMeansParameter.MAX_ITERATIONS, maxIterations);
		params.setParameter(SparkKMeansParameter.K, kParam);
		params.setParameter(SparkKMeansParameter.RANDOM_SEED, randomSeed);
		params.setParameter(SparkKMeansParameter.INITIALIZATION_MODE, initializationMode);
		params.setParameter(SparkKMeansParameter.EPSILON, epsilon);
		return params;
	}

	@Override
	public boolean canCalculateWeights() {
		return false;
	}

	@Override
	protected MDTransformationRule createModelOutputMetaRule(InputPort exampleSetInput, OutputPort modelOutput, Class<? extends ObsavoCentroidClusterModel> modelClass) {
		// exampleSetInput and modelClass are ignored here: the output always gets generic metadata
		// for ObsavoCentroidClusterModel.
		return new GenerateNewMDRule(modelOutput, new MetaData(ObsavoCentroidClusterModel.class));
	}

	/**
	 * Nothing to add after conversion; the clustering model is passed on as built.
	 */
	@Override
	protected void postProcessModel(ObsavoCentroidClusterModel model, HadoopExampleSet inputHes) {

	}

	@Override
	protected boolean keepOriginalExampleSet() {
		return false;
	}

	@Override
	protected void checkPreconditions(HadoopExampleSet inputHes) throws UserError {
		// Raises user error 106 when the attribute set is empty, before any Spark work is
		// requested.
		if (inputHes.getAttributes().size() == 0) {
			throw new UserError(this, 106);
		}
	}
}
