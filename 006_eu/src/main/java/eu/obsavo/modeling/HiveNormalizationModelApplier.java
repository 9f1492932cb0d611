/*
 * Builds one CREATE VIEW that rescales numerical attributes. Each attribute, in source order, is
 * looked up by its raw name in the model's map of linear transformations. Matching attributes
 * become an expression aliased back to their own canonical column name, so later steps see
 * unchanged column names.
 */
package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.preprocessing.normalization.NormalizationModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Applies a normalization model in one view: every attribute the model normalizes becomes value * factor +
 * summand (its linear transformation), all other columns stay as they are.
 */
public class HiveNormalizationModelApplier extends HiveModelApplier {

	public HiveNormalizationModelApplier() {
		super(ModelMetaData.class, NormalizationModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject,
			Map<String, String> modelApplyParamValues) throws OperatorException {
		Map<String, double[]> transformations = ((NormalizationModel) model).getLinearTransformations();
		List<String> columns = new ArrayList<>();
		Iterator<Attribute> attributes = sourceObject.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			String column = HiveStaticUtils.getCanonicalAttributeName(attribute.getName());
			// Only numerical attributes are looked up; a nominal attribute, or one absent from the
			// map, keeps its column as is.
			double[] transformation = attribute.isNumerical() ? transformations.get(attribute.getName()) : null;
			// The first array entry multiplies and the second is added: with 0.5 and -1, a value
			// of 4 becomes 4*0.5-1 = 1.
			columns.add(transformation == null ? column : "(" + column + "*" + ObsavoTools.formatHiveDouble(transformation[0]) + "+"
					+ ObsavoTools.formatHiveDouble(transformation[1]) + ") AS " + column);
		}
		// The returned list holds exactly this one statement.
		List<String> result = new ArrayList<>(1);
		result.add("CREATE VIEW " + resultObject + " AS SELECT " + String.join(", ", columns) + " FROM " + HadoopExampleSet.getTableName(sourceObject));
		return result;
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return 1;
	}
}
