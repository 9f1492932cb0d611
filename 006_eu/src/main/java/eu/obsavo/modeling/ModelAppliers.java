package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.UserError;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the model appliers for other classes: the lookups go to the registry of {@link ObsavoModelApplier};
 * the columns a prediction or cluster model adds (names, roles, meta data) are defined here, the same for every
 * applier.
 */
public final class ModelAppliers {

	/**
	 * Applies any prediction or cluster model with the model's own code inside a Spark job.
	 */
	public static final ModelApplier sparkModelApplier = new SparkSqlModelApplier();

	private static final String CLUSTER_NAME = "cluster";

	private ModelAppliers() {
	}

	public static ModelApplier getModelApplier(Model model) throws UserError {
		return ObsavoModelApplier.getModelApplier(model);
	}

	public static Map<String, List<String>> getModelParamsMap(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return ObsavoModelApplier.getModelParamsMap(modelUsageType);
	}

	/**
	 * Column name to role of the columns applying the model adds: for a cluster model the cluster column ("label"
	 * if the model adds a label); for a prediction model the column "prediction_&lt;label&gt;" and, for a nominal
	 * label, one confidence column per label value, in mapping order. Other models add no roles.
	 */
	public static Map<String, String> getGeneratedRolesForModel(ObsavoOperator op, Model model) {
		Map<String, String> roles = new LinkedHashMap<>();
		if (model instanceof ClusterModel) {
			if (((ClusterModel) model).isAddingLabel()) {
				roles.put(HiveStaticUtils.getCanonicalAttributeName(Attributes.LABEL_NAME), Attributes.LABEL_NAME);
			} else {
				roles.put(HiveStaticUtils.getCanonicalAttributeName(CLUSTER_NAME), CLUSTER_NAME);
			}
		} else if (model instanceof PredictionModel) {
			ExampleSet header = model.getTrainingHeader();
			Attribute label = header == null ? null : header.getAttributes().getLabel();
			if (label == null) {
				return Collections.emptyMap();
			}
			roles.put(getPredictionAttributeName(label.getName()), Attributes.PREDICTION_NAME);
			if (label.isNominal() && label.getMapping() != null) {
				for (String value : label.getMapping().getValues()) {
					roles.put(HiveModelApplier.getCanonicalConfidenceAttributeName(op, value), Attributes.CONFIDENCE_NAME + "_" + value);
				}
			}
		}
		return roles;
	}

	/**
	 * Adds to the example set meta data the columns the model adds (see {@link #getGeneratedRolesForModel}), as
	 * far as the model meta data tells them.
	 */
	public static HadoopExampleSetMetaData modifyMetaDataForModel(MetaData modelMetaData, HadoopExampleSetMetaData hadoopExampleSetMetaData) {
		if (!(modelMetaData instanceof ModelMetaData) || hadoopExampleSetMetaData == null) {
			return hadoopExampleSetMetaData;
		}
		Class<?> modelClass = modelMetaData.getObjectClass();
		if (modelClass != null && ClusterModel.class.isAssignableFrom(modelClass)) {
			hadoopExampleSetMetaData.addAttribute(new AttributeMetaData(HiveStaticUtils.getCanonicalAttributeName(CLUSTER_NAME), Ontology.NOMINAL, CLUSTER_NAME));
			return hadoopExampleSetMetaData;
		}
		if (modelClass == null || !PredictionModel.class.isAssignableFrom(modelClass)) {
			return hadoopExampleSetMetaData;
		}
		ExampleSetMetaData training = ((ModelMetaData) modelMetaData).getTrainingSetMetaData();
		AttributeMetaData label = training == null ? null : training.getSpecial(Attributes.LABEL_NAME);
		if (label == null) {
			return hadoopExampleSetMetaData;
		}
		AttributeMetaData prediction = new AttributeMetaData(getPredictionAttributeName(label.getName()), label.getValueType(), Attributes.PREDICTION_NAME);
		if (label.isNominal()) {
			prediction.setValueSet(label.getValueSet(), label.getValueSetRelation());
			for (String value : label.getValueSet()) {
				AttributeMetaData confidence = new AttributeMetaData(HiveModelApplier.getCanonicalConfidenceAttributeName(null, value), Ontology.REAL, Attributes.CONFIDENCE_NAME + "_" + value);
				hadoopExampleSetMetaData.addAttribute(confidence);
			}
			if (label.getValueSetRelation() != SetRelation.EQUAL) {
				hadoopExampleSetMetaData.mergeSetRelation(SetRelation.SUPERSET);
			}
		}
		hadoopExampleSetMetaData.addAttribute(prediction);
		return hadoopExampleSetMetaData;
	}

	private static String getPredictionAttributeName(String labelName) {
		return "prediction_" + HiveStaticUtils.getCanonicalAttributeName(labelName);
	}
}
