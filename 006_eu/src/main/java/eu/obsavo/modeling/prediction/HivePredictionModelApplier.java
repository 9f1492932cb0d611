package eu.obsavo.modeling.prediction;

import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.metadata.ModelMetaData;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFMaxIndex;
import eu.obsavo.datahandler.hive.udf.GenericUDFNth;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.modeling.HiveModelApplier;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the Hive appliers of prediction models: the example set is remapped to the model's training header and
 * checked before the statements are generated, and the prediction view is built the same way for every model: the
 * input columns, "prediction_&lt;label&gt;" and one confidence column per class.
 */
public abstract class HivePredictionModelApplier extends HiveModelApplier {

	protected HivePredictionModelApplier(Class<? extends PredictionModel> modelClass) {
		super(ModelMetaData.class, modelClass);
	}

	@Override
	public String apply(ObsavoOperator op, Model model, HadoopExampleSet hes, Map<String, String> modelApplyParamValues) throws OperatorException {
		HadoopExampleSet remappedHes = HadoopExampleSetFactory.remapHadoopExampleSet(hes, model.getTrainingHeader(), true);
		checkCompatibility(remappedHes, model);
		return super.apply(op, model, remappedHes, modelApplyParamValues);
	}

	/**
	 * A numerical prediction: every input column and the prediction expression.
	 */
	protected String getPredictionQuery(ObsavoOperator op, String label, String sourceObject, String resultObject, String predictionExpression) {
		return getPredictionQuery(op, label, null, sourceObject, resultObject, predictionExpression, null, null);
	}

	/**
	 * CREATE VIEW resultObject AS SELECT attributeList (all columns if null), the prediction expression as
	 * "prediction_&lt;label&gt;" and each confidence expression as the confidence column of its class (ordered by
	 * class) FROM sourceObject, restricted by the where condition if one is given.
	 */
	protected String getPredictionQuery(ObsavoOperator op, String label, String attributeList, String sourceObject, String resultObject,
			String predictionExpression, Map<String, String> confidenceExpressions, String whereCondition) {
		StringBuilder query = new StringBuilder("CREATE VIEW ").append(resultObject).append(" AS SELECT ")
				.append(attributeList == null ? "*" : attributeList)
				.append(", ").append(predictionExpression).append(" AS prediction_").append(HiveStaticUtils.getCanonicalAttributeName(label));
		if (confidenceExpressions != null) {
			for (Map.Entry<String, String> confidence : new TreeMap<>(confidenceExpressions).entrySet()) {
				query.append(", ").append(confidence.getValue()).append(" AS ").append(getCanonicalConfidenceAttributeName(op, confidence.getKey()));
			}
		}
		query.append(" FROM ").append(sourceObject);
		if (whereCondition != null) {
			query.append(" WHERE ").append(whereCondition);
		}
		return query.toString();
	}

	/**
	 * CREATE VIEW resultObject AS SELECT attributeList, the class (of classValueList) whose column of
	 * confidenceColumnList is the largest as "prediction_&lt;label&gt;", and confidenceValueList (the confidence
	 * columns) FROM sourceObject. The two lists must be in the same class order.
	 */
	protected String getPredictionFromConfidencesQuery(String label, String attributeList, String sourceObject, String resultObject,
			String confidenceColumnList, String classValueList, String confidenceValueList) {
		String maxIndex = ObsavoUDFRepository.getTemplateString(GenericUDFMaxIndex.class, confidenceColumnList);
		String prediction = ObsavoUDFRepository.getTemplateString(GenericUDFNth.class, maxIndex, classValueList);
		return "CREATE VIEW " + resultObject + " AS SELECT " + attributeList + ", " + prediction + " AS prediction_"
				+ HiveStaticUtils.getCanonicalAttributeName(label) + ", " + confidenceValueList + " FROM " + sourceObject;
	}

	protected UDFSet getPredictionFromConfidencesQueryDependencies() {
		return new UDFSet(GenericUDFMaxIndex.class, GenericUDFNth.class);
	}
}
