/*
 * Trains a Spark ML random forest classifier and turns the fitted forest into a transfer object
 * that main persists. main turns the encoded arguments into a parameter string with init, passes
 * it to learn, hands the result to persistModel, sends any exception to processException and
 * always calls close. learn caches the input data frame, discovers the label and nominal value
 * mappings, then builds a pipeline of feature and label preparation stages followed by the
 * classifier. After fitting, the classifier model is taken from the pipeline's last stage, and
 * each tree is converted with one shared set of nominal mappings.
 */
package eu.obsavo.spark;

import eu.obsavo.tools.CommonUtils;
import eu.obsavo.transfer.model.ForestMTO;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.model.TreeModelMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkRandomForestParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkException;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.classification.RandomForestClassifier;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class SparkRandomForestRunner extends SparkDecisionTreeMLRunner {

	public static void main(String[] encodedArgs) throws SparkException {
		try {
			ModelTransferObject mto = SparkRandomForestRunner.learn(init(encodedArgs));
			persistModel(mto);
		} catch (Exception ex) {
			processException(ex);
		} finally {
			close();
		}
	}

	// Trains a random forest classifier on the input data
	public static ModelTransferObject learn(String ptoStr) throws SparkException {
		// parameters
		ParameterTransferObject<SparkRandomForestParameter> pto = new ParameterTransferObject<SparkRandomForestParameter>(
		        ptoStr, SparkRandomForestParameter.class);
		System.out.println("pto:\n" + pto);
		Dataset<Row> dataFrame = getInputAsDataFrame();
		// The frame is read once by mapping discovery and again by pipeline.fit, so caching keeps
		// the input from being recomputed for the second pass.
		dataFrame.cache();
		// The flag only asks to skip discovery; the helper still decides whether skipping is
		// possible.
		boolean skipDiscoverIfPossible = pto.getParameterAsBoolean(SparkRandomForestParameter.SKIP_DISCOVER);
		Map<Integer, List<String>> distinctValues = discoverLabelAndNominalFeatureMappings(dataFrame,
		        skipDiscoverIfPossible);
		// Runs after discovery because it checks the mappings that discovery returned.
		checkMissingLabel(distinctValues);
		// This is a mutable copy of columnNames, so the prepare helpers and newUniqueAlias all
		// work against one growing list of taken names without changing the static array.
		List<String> allDataFrameColumns = new ArrayList<>(Arrays.asList(columnNames));
		// Stages are appended in call order: features, label, feature vector, then the classifier.
		// That order matters because the fitted classifier is later fetched by the last index.
		List<PipelineStage> pipelineStages = new ArrayList<>();
		String[] indexedFeatureColums = prepareFeatureColumns(allDataFrameColumns, pipelineStages);
		String indexedLabelColumn = prepareLabelColumn(allDataFrameColumns, pipelineStages);
		// prepare features into vector
		String featureVetorColum = prepareFeatureVectorColumn(allDataFrameColumns, pipelineStages, indexedFeatureColums);
		// The prediction column gets a fresh "p_" alias that does not clash with any name already
		// in the list.
		String predictionColum = CommonUtils.newUniqueAlias("p_", allDataFrameColumns);
		// algorithm parameters
		String featureSubsetStrategy = pto
		        .getParameterAsString(SparkRandomForestParameter.FEATURE_SUBSET_STRATEGY);
		String impurity = pto.getParameterAsString(SparkRandomForestParameter.IMPURITY);
		int maxBins = pto.getParameterAsInteger(SparkRandomForestParameter.MAX_BINS);
		int maxDepth = pto.getParameterAsInteger(SparkRandomForestParameter.MAX_DEPTH);
		double minInfoGain = pto.getParameterAsDouble(SparkRandomForestParameter.MIN_INFO_GAIN);
		int minInstancesPerNode = pto.getParameterAsInteger(SparkRandomForestParameter.MIN_INSTANCES_PER_NODE);
		int numTrees = pto.getParameterAsInteger(SparkRandomForestParameter.NUM_TREES);
		long seed = pto.getParameterAsLong(SparkRandomForestParameter.SEED);
		double subsamplingRate = pto.getParameterAsDouble(SparkRandomForestParameter.SUBSAMPLING_RATE);
		boolean cacheNodeIds = pto.getParameterAsBoolean(SparkRandomForestParameter.CACHE_NODE_IDS);
		int maxMemoryInMB = pto.getParameterAsInteger(SparkRandomForestParameter.MAX_MEMORY_IN_MB);
		// build algorithm
		RandomForestClassifier randomForestClassifier = new RandomForestClassifier().setLabelCol(indexedLabelColumn)
		        .setFeaturesCol(featureVetorColum).setPredictionCol(predictionColum);
		randomForestClassifier.setFeatureSubsetStrategy(featureSubsetStrategy);
		randomForestClassifier.setImpurity(impurity);
		randomForestClassifier.setMaxBins(maxBins);
		randomForestClassifier.setMaxDepth(maxDepth);
		randomForestClassifier.setMinInfoGain(minInfoGain);
		randomForestClassifier.setMinInstancesPerNode(minInstancesPerNode);
		randomForestClassifier.setNumTrees(numTrees);
		randomForestClassifier.setSeed(seed);
		randomForestClassifier.setSubsamplingRate(subsamplingRate);
		// Spark DT
		randomForestClassifier.setCacheNodeIds(cacheNodeIds);
		randomForestClassifier.setMaxMemoryInMB(maxMemoryInMB);
		pipelineStages.add(randomForestClassifier);
		Pipeline pipeline = new Pipeline().setStages(pipelineStages.toArray(new PipelineStage[] {}));
		// Fitting runs every stage in order over the cached frame, and each stage's output columns
		// feed the next stage.
		PipelineModel pipelineModel = pipeline.fit(dataFrame);
		// The classifier was appended last, so the last fitted stage is its model. Adding a stage
		// after it would break this cast.
		RandomForestClassificationModel randomForestClassificationModel = (RandomForestClassificationModel) pipelineModel
		        .stages()[pipelineModel.stages().length - 1];
		ForestMTO forestMTO = convertForestModel(randomForestClassificationModel);
		// return model
		return forestMTO;
	}

	/**
	 * Builds one TreeModelMTO per tree from its root node. The trees and model.treeWeights() share
	 * the same index order. The mappings are converted from knownNominalMappings once and reused
	 * for every tree and for the forest.
	 */
	private static ForestMTO convertForestModel(RandomForestClassificationModel model) {
		Map<String, List<String>> nominalMappings = convertNominalMappings(knownNominalMappings);
		TreeModelMTO[] treeModelMTOs = new TreeModelMTO[model.trees().length];
		for (int i = 0; i < treeModelMTOs.length; i++) {
			treeModelMTOs[i] = new TreeModelMTO(convertTreeNode(model.trees()[i].rootNode()), nominalMappings);
		}
		ForestMTO forestMTO = new ForestMTO(treeModelMTOs, model.treeWeights(), nominalMappings);
		return forestMTO;
	}

}
