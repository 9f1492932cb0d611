package eu.obsavo.modeling.prediction;

import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.bayes.SimpleDistributionModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFScoreNaiveBayes;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.hive.HiveStaticUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Model applier (and updater) for naive Bayes models (SimpleDistributionModel). The model goes to HDFS in the
 * one-line form of the Hive naive Bayes learner's skeleton; score_naive_bayes gives the class confidences of each
 * row, and the most confident class is the prediction.
 */
public class HiveDistributionModelApplier extends UpdatableHiveModelApplier {

	public HiveDistributionModelApplier() {
		super(SimpleDistributionModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject,
			Map<String, String> modelApplyParamValues) throws OperatorException {
		HiveNaiveBayesLearner.HiveSimpleDistributionModelSkeleton skeleton = (HiveNaiveBayesLearner.HiveSimpleDistributionModelSkeleton)
				ObsavoTools.constructSkeletonFromModel(new HiveNaiveBayesLearner.HiveSimpleDistributionModelSkeleton(), model);
		// The file stays until the nest cleans its temporary files: the view reads it whenever it is evaluated.
		TempHDFSFile modelFile = op.getMapReduceHDFSHandler().pushParameterTempFile(op, skeleton.serializedModel());
		return generateApplyStatements(op, skeleton, modelFile.getFullPathWithSpec(), sourceObject, op.getTempTableName(), resultObject);
	}

	/**
	 * The two views: scoreView with the confidence array of score_naive_bayes over the model's attributes, then
	 * resultObject with the prediction and one confidence column per class.
	 */
	List<String> generateApplyStatements(ObsavoOperator op, HiveNaiveBayesLearner.HiveSimpleDistributionModelSkeleton skeleton, String modelFileName,
			HadoopExampleSet sourceObject, String scoreView, String resultObject) {
		String[] arguments = new String[skeleton.attributeNames.length + 1];
		arguments[0] = "'" + modelFileName + "'";
		for (int i = 0; i < skeleton.attributeNames.length; i++) {
			arguments[i + 1] = HiveStaticUtils.getCanonicalAttributeName(skeleton.attributeNames[i]);
		}
		String attrList = ObsavoTools.getAttributeList(sourceObject.getAttributes());
		String confidencesAlias = ObsavoTools.newUniqueAlias("confidences", sourceObject.getAttributes());

		List<String> columns = new ArrayList<>();
		List<String> classes = new ArrayList<>();
		List<String> confidenceValues = new ArrayList<>();
		for (int i = 0; i < skeleton.classValues.length; i++) {
			columns.add(confidencesAlias + "[" + i + "]");
			classes.add("'" + skeleton.classValues[i].replace("\\", "\\\\").replace("'", "\\'") + "'");
			confidenceValues.add(confidencesAlias + "[" + i + "] AS " + getCanonicalConfidenceAttributeName(op, skeleton.classValues[i]));
		}

		List<String> result = new ArrayList<>(2);
		result.add("CREATE VIEW " + scoreView + " AS SELECT " + attrList + ", "
				+ ObsavoUDFRepository.getTemplateString(GenericUDFScoreNaiveBayes.class, arguments) + " AS " + confidencesAlias
				+ " FROM " + HadoopExampleSet.getTableName(sourceObject));
		result.add(getPredictionFromConfidencesQuery(skeleton.className, attrList, scoreView, resultObject,
				String.join(",", columns), String.join(",", classes), String.join(", ", confidenceValues)));
		return result;
	}

	@Override
	public Model update(ObsavoOperator op, Model model, HadoopExampleSet hes, Map<String, String> modelTrainingParams) throws OperatorException {
		return HiveNaiveBayesLearner.update(op, (SimpleDistributionModel) model, hes, modelTrainingParams);
	}

	@Override
	public UDFSet requiredUDFs() {
		UDFSet udfs = new UDFSet(GenericUDFScoreNaiveBayes.class);
		udfs.addAll(getPredictionFromConfidencesQueryDependencies());
		return udfs;
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return 1;
	}
}
