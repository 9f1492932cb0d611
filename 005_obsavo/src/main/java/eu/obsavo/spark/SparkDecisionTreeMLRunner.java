/*
 * Trains a Spark ML decision tree classifier and converts the fitted tree into transfer objects.
 * main chains init, learn and persistModel, routes any exception to processException and always
 * calls close. learn builds a pipeline of per-column null checks and string indexers, a vector
 * assembler and the classifier, then fits it on the cached input. The static column metadata
 * (featureColumns, featuresIndex, isNominal, labelIndex, knownNominalMappings) is read throughout;
 * the conversion methods rely on it to turn indices back into names.
 */
package eu.obsavo.spark;

import eu.obsavo.spark.pipeline.SparkNullChecker;
import eu.obsavo.spark.pipeline.SparkStringIndexer;
import eu.obsavo.tools.CommonUtils;
import eu.obsavo.transfer.model.ContainsSplitConditionTO;
import eu.obsavo.transfer.model.EdgeTO;
import eu.obsavo.transfer.model.GreaterSplitConditionTO;
import eu.obsavo.transfer.model.LessEqualsSplitConditionTO;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.model.NominalSplitConditionTO;
import eu.obsavo.transfer.model.NotContainsSplitConditionTO;
import eu.obsavo.transfer.model.TreeModelMTO;
import eu.obsavo.transfer.model.TreeTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkDecisionTreeMLParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.SparkException;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.DecisionTreeClassificationModel;
import org.apache.spark.ml.classification.DecisionTreeClassifier;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.tree.CategoricalSplit;
import org.apache.spark.ml.tree.ContinuousSplit;
import org.apache.spark.ml.tree.InternalNode;
import org.apache.spark.ml.tree.Node;
import org.apache.spark.ml.tree.Split;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class SparkDecisionTreeMLRunner extends AbstractSparkRunner {

	
	public static void main(String[] encodedArgs) throws SparkException {
		try {
		    persistModel(learn(init(encodedArgs)));
		} catch(Exception ex){
			processException(ex);
		} finally {
			close();
		}
		
		
	}

	public static ModelTransferObject learn(String ptoStr) throws SparkException {
		ParameterTransferObject<SparkDecisionTreeMLParameter> pto = new ParameterTransferObject<SparkDecisionTreeMLParameter>(ptoStr, SparkDecisionTreeMLParameter.class);
		System.out.println("pto:\n" + pto);
		
		Dataset<Row> dataFrame = getInputAsDataFrame();
		
		// The frame is cached because mapping discovery and pipeline fitting both scan it.
		dataFrame.cache();
		

		final boolean skipDiscoverIfPossible = pto.getParameterAsBoolean(SparkDecisionTreeMLParameter.SKIP_DISCOVER);
		
		// With SKIP_DISCOVER set, discovery may rely on mappings already supplied instead of
		// scanning for distinct values.
		Map<Integer, List<String>> distinctValues = discoverLabelAndNominalFeatureMappings(dataFrame, skipDiscoverIfPossible);
		
		checkMissingLabel(distinctValues);




		// The mutable copy of the column names grows as aliases are generated, so each later alias
		// is chosen against all names created before it.
		List<String> allDataFrameColumns = new ArrayList<>(Arrays.asList(columnNames));
		List<PipelineStage> pipelineStages = new ArrayList<>();
		
		// Features are prepared before the label, and both before the assembler, so the stage
		// order is feature checks and indexers, then label stages, then assembly, then the
		// classifier.
		final String[] indexedFeatureColums = prepareFeatureColumns(allDataFrameColumns, pipelineStages);
		final String indexedLabelColumn = prepareLabelColumn(allDataFrameColumns, pipelineStages);

		final String featureVetorColum = prepareFeatureVectorColumn(allDataFrameColumns, pipelineStages, indexedFeatureColums);

		String predictionColum = CommonUtils.newUniqueAlias("p_", allDataFrameColumns);




		final String impurity = pto.getParameterAsString(SparkDecisionTreeMLParameter.IMPURITY);
		final int maxBins = pto.getParameterAsInteger(SparkDecisionTreeMLParameter.MAX_BINS);
		final int maxDepth = pto.getParameterAsInteger(SparkDecisionTreeMLParameter.MAX_DEPTH);
		final double minInfoGain = pto.getParameterAsDouble(SparkDecisionTreeMLParameter.MIN_INFO_GAIN);
		final int minInstancesPerNode = pto.getParameterAsInteger(SparkDecisionTreeMLParameter.MIN_INSTANCES_PER_NODE);
		final boolean cacheNodeIds = pto.getParameterAsBoolean(SparkDecisionTreeMLParameter.CACHE_NODE_IDS);
		final int maxMemoryInMB = pto.getParameterAsInteger(SparkDecisionTreeMLParameter.MAX_MEMORY_IN_MB);
		
		
		DecisionTreeClassifier decisionTreeClassifier = new DecisionTreeClassifier()
				.setLabelCol(indexedLabelColumn)
				.setFeaturesCol(featureVetorColum)
			    .setPredictionCol(predictionColum);
		decisionTreeClassifier.setImpurity(impurity);
		decisionTreeClassifier.setMaxDepth(maxDepth);
		decisionTreeClassifier.setMaxBins(maxBins);
		decisionTreeClassifier.setMinInstancesPerNode(minInstancesPerNode);
		decisionTreeClassifier.setMinInfoGain(minInfoGain);
		decisionTreeClassifier.setCacheNodeIds(cacheNodeIds);
		decisionTreeClassifier.setMaxMemoryInMB(maxMemoryInMB);
		
		
		pipelineStages.add(decisionTreeClassifier);


		Pipeline pipeline = new Pipeline().setStages(pipelineStages.toArray(new PipelineStage[0]));

		// Fitting runs every stage in order: indexers learn from the cached frame and the
		// classifier trains on the assembled vector.
		PipelineModel pipelineModel = pipeline.fit(dataFrame);

		// the classifier is the last pipeline stage
		DecisionTreeClassificationModel decisionTreeClassificationModel = (DecisionTreeClassificationModel) pipelineModel.stages()[pipelineModel.stages().length - 1];
		
		
		TreeModelMTO treeModelMTO = convertTreeModel(decisionTreeClassificationModel);
		
		return treeModelMTO;
	}
	
	
	/**
	 * The assembler reads the columns in featureColumns order, so vector slot i is feature i.
	 * convertSplit depends on this when it maps a split's featureIndex back to a name.
	 */
	protected static String prepareFeatureVectorColumn(List<String> allDataFrameColumns, List<PipelineStage> pipelineStages, final String[] indexedFeatureColums) {
		String featureVetorColum = CommonUtils.newUniqueAlias("f_", allDataFrameColumns);
		allDataFrameColumns.add(featureVetorColum);
		
		
		VectorAssembler featureAssembler = new VectorAssembler().setInputCols(indexedFeatureColums).setOutputCol(featureVetorColum);
		pipelineStages.add(featureAssembler);
		return featureVetorColum;
	}

	protected static String prepareLabelColumn(final List<String> allDataFrameColumns, final List<PipelineStage> pipelineStages) throws SparkException {
		String indexedLabelColumn;
		// A nominal label is indexed into a new unique "i_" column. It is null-checked first only
		// when its mapping was supplied rather than discovered. A numeric label is used as is
		// after a null check.
		if (isNominal[labelIndex]) {
			indexedLabelColumn = CommonUtils.newUniqueAlias("i_" + labelName, allDataFrameColumns);
			allDataFrameColumns.add(indexedLabelColumn);
			
			if (mappingProvided[labelIndex]) {
				pipelineStages.add(new SparkNullChecker(labelIndex, labelName));
			}
			pipelineStages.add(new SparkStringIndexer(labelIndex, indexedLabelColumn, knownNominalMappings.get(labelIndex), labelName));
		} else {
			indexedLabelColumn = labelName;
			pipelineStages.add(new SparkNullChecker(labelIndex, labelName));
		}
		return indexedLabelColumn;
	}

	protected static String[] prepareFeatureColumns(List<String> allDataFrameColumns, List<PipelineStage> pipelineStages) throws SparkException {
		String[] indexedFeatureColums = new String[featureColumns.length];
		for (int i = 0; i < featureColumns.length; i++) {
			String featureColum = featureColumns[i];
			int featureIndex = featuresIndex[i];
			String indexedFeatureColumn;
			// Nominal features get a string indexer writing to a fresh "i_" column, using the
			// known mapping for that data frame column. Numeric features keep their own column
			// behind a null checker.
			if (isNominal[featureIndex]) {
				indexedFeatureColumn = CommonUtils.newUniqueAlias("i_" + featureColum, allDataFrameColumns);
				allDataFrameColumns.add(indexedFeatureColumn);
				
				pipelineStages.add(new SparkStringIndexer(featureIndex, indexedFeatureColumn, knownNominalMappings.get(featureIndex), featureColum));
			} else {
				indexedFeatureColumn = featureColum;
				pipelineStages.add(new SparkNullChecker(featureIndex, featureColum));
			}
			
			indexedFeatureColums[i] = indexedFeatureColumn;
		}
		return indexedFeatureColums;
	}

	
	static TreeModelMTO convertTreeModel(DecisionTreeClassificationModel model) {
		
		// The tree is converted recursively from the root, and the mappings are attached so that
		// names in the result can be read back.
		TreeTO root = convertTreeNode(model.rootNode());
		Map<String, List<String>> nominalMappings = convertNominalMappings(knownNominalMappings);
		TreeModelMTO treeModelMTO = new TreeModelMTO(root, nominalMappings);
		
		return treeModelMTO;
	}


	/**
	 * Builds one tree node and, via convertSplit, all nodes below it, depth first with the left
	 * child before the right.
	 */
	protected static TreeTO convertTreeNode(Node node) {
		List<String> labelNominalMapping = knownNominalMappings.get(labelIndex);
		// The predicted class index is looked up in the label mapping, so the label must be
		// nominal; a prediction of 1.0 with mapping ["no","yes"] gives "yes".
		String label = labelNominalMapping.get((int) node.prediction());
		List<EdgeTO> children = new ArrayList<EdgeTO>(2);
		
		if (node instanceof InternalNode) {
			InternalNode internalNode = (InternalNode) node;
			convertSplit(internalNode.split(), internalNode.leftChild(), internalNode.rightChild(), children);
		}

		Map<String, Integer> counterMap = new HashMap<>();
		// Each impurity statistic is a per-class weight truncated to int. Stats [3.0, 5.0] with
		// mapping ["no","yes"] give {no=3, yes=5}.
		for (int i = 0; i < node.impurityStats().stats().length; i++) {
			String l = labelNominalMapping.get(i);
			int c = (int) node.impurityStats().stats()[i];
			counterMap.put(l, c);
		}
		
		
		return new TreeTO(label, children, counterMap);
	}
	
	
	private static void convertSplit(Split split, Node leftChild, Node rightChild, List<EdgeTO> children) {
		int featureIndex = split.featureIndex();
		// The split's featureIndex is a position in the assembled vector, which is the same
		// position in featureColumns.
		String feature = featureColumns[featureIndex];
		
		if (split instanceof ContinuousSplit) {
			ContinuousSplit continuousSplit = (ContinuousSplit) split;
			// The left edge covers values up to and including the threshold; the right edge covers
			// values strictly above it.
			children.add(new EdgeTO(convertTreeNode(leftChild), new LessEqualsSplitConditionTO(feature, continuousSplit.threshold())));
			children.add(new EdgeTO(convertTreeNode(rightChild), new GreaterSplitConditionTO(feature, continuousSplit.threshold())));
			
		} else {
			//we know it is CategoricalSplit
			CategoricalSplit categoricalSplit = (CategoricalSplit) split;
			// featuresIndex converts the vector position into the data frame column index that
			// keys knownNominalMappings.
			List<String> featureNominalMapping = knownNominalMappings.get(featuresIndex[featureIndex]);
			
			// With exactly two categories, each side holds one value. For mapping ["a","b"] with
			// left categories [1.0], the left edge tests "b" and the right edge tests "a".
			if (featureNominalMapping.size() == 2) {
				String leftValue = featureNominalMapping.get((int) categoricalSplit.leftCategories()[0]);
				children.add(new EdgeTO(convertTreeNode(leftChild), new NominalSplitConditionTO(feature, leftValue)));
				String rightValue = featureNominalMapping.get((int) categoricalSplit.rightCategories()[0]);
				children.add(new EdgeTO(convertTreeNode(rightChild), new NominalSplitConditionTO(feature, rightValue)));
				
			} else {
				// describe both edges with the smaller of the two category sets
				boolean useComplementer = categoricalSplit.rightCategories().length < categoricalSplit.leftCategories().length;
				
				if (useComplementer) {
					Set<String> rightCategories = new HashSet<>();
					for (int i = 0; i < categoricalSplit.rightCategories().length; i++) {
						rightCategories.add(featureNominalMapping.get((int) categoricalSplit.rightCategories()[i]));
					}
					// The left child receives the values not in the smaller right set, so both
					// edges share one category set.
					children.add(new EdgeTO(convertTreeNode(leftChild), new NotContainsSplitConditionTO(feature, rightCategories)));
					children.add(new EdgeTO(convertTreeNode(rightChild), new ContainsSplitConditionTO(feature, rightCategories)));
				} else {
					Set<String> leftCategories = new HashSet<>();
					for (int i = 0; i < categoricalSplit.leftCategories().length; i++) {
						leftCategories.add(featureNominalMapping.get((int) categoricalSplit.leftCategories()[i]));
					}
					// The left set is the smaller one or ties with the right, so the left edge
					// tests membership and the right edge tests its absence.
					children.add(new EdgeTO(convertTreeNode(leftChild), new ContainsSplitConditionTO(feature, leftCategories)));
					children.add(new EdgeTO(convertTreeNode(rightChild), new NotContainsSplitConditionTO(feature, leftCategories)));
				}
			}
		}
		
		
		
	}
}
