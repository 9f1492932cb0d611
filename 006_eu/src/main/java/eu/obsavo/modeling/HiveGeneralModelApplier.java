package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.metadata.MetaData;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDTFApplyModel;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Applies any prediction or cluster model with the model's own (in-memory) code: the serialized model goes to HDFS
 * and the apply_model table function scores the rows in Hive. The fallback of the registry, and the applier used
 * when the general applier is preferred.
 */
public class HiveGeneralModelApplier extends HiveModelApplier {

	public HiveGeneralModelApplier() {
		super(MetaData.class, Model.class);
	}

	@Override
	public boolean supports(Class<? extends Model> modelClass) {
		return PredictionModel.class.isAssignableFrom(modelClass) || ClusterModel.class.isAssignableFrom(modelClass);
	}

	@Override
	public boolean supportsMetaData(MetaData modelMetaData) {
		return super.supportsMetaData(modelMetaData) && supports(modelMetaData.getObjectClass().asSubclass(Model.class));
	}

	@Override
	public String apply(ObsavoOperator op, Model model, HadoopExampleSet hes, Map<String, String> modelApplyParamValues) throws OperatorException {
		HadoopExampleSet remappedHes = HadoopExampleSetFactory.remapHadoopExampleSet(hes, model.getTrainingHeader(), true);
		checkCompatibility(remappedHes, model);
		if (model instanceof ClusterModel) {
			((ClusterModel) model).checkCapabilities(remappedHes);
		}
		return super.apply(op, model, remappedHes, modelApplyParamValues);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject,
			Map<String, String> modelApplyParamValues) throws OperatorException {
		// The file stays until the nest cleans its temporary files: the view reads it whenever it is evaluated.
		TempHDFSFile modelFile = op.getMapReduceHDFSHandler().pushObjectToTempFile(op, model);
		return generateApplyStatements(op, model, modelFile.getFullPathWithSpec(), sourceObject, resultObject);
	}

	/**
	 * The view of the input columns and the columns of {@link ModelAppliers#getGeneratedRolesForModel} (in that
	 * order). The class list tells the function what to return: -1 for clustering, 0 for a numerical label, else
	 * the number of label values followed by the values in mapping order.
	 */
	List<String> generateApplyStatements(ObsavoOperator op, Model model, String modelFileName, HadoopExampleSet sourceObject, String resultObject) {
		StringBuilder classList = new StringBuilder();
		if (model instanceof ClusterModel) {
			classList.append(-1);
		} else {
			Attribute label = model.getTrainingHeader().getAttributes().getLabel();
			if (label.isNominal()) {
				classList.append(label.getMapping().size());
				for (String value : label.getMapping().getValues()) {
					classList.append(",'").append(value.replace("\\", "\\\\").replace("'", "\\'")).append("'");
				}
			} else {
				classList.append(0);
			}
		}
		String outputColumns = String.join(",", ModelAppliers.getGeneratedRolesForModel(op, model).keySet());
		String attributeList = ObsavoTools.getAttributeList(sourceObject.getAttributes());
		String applyModel = ObsavoUDFRepository.getTemplateString(GenericUDTFApplyModel.class, "'" + modelFileName + "'",
				"array(" + ObsavoTools.getAttributeList(sourceObject.getAttributes(), "'", false) + ")", classList.toString(), attributeList);

		List<String> result = new ArrayList<>(1);
		result.add("CREATE VIEW " + resultObject + " AS SELECT " + attributeList + ", " + outputColumns + " FROM "
				+ HadoopExampleSet.getTableName(sourceObject) + " t LATERAL VIEW " + applyModel + " tmp AS " + outputColumns);
		return result;
	}

	@Override
	public UDFSet requiredUDFs() {
		return new UDFSet(GenericUDTFApplyModel.class);
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return 1;
	}
}
