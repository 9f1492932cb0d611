/*
 * Builds the single Hive statement that dummy-codes nominal attributes. It walks all attributes of
 * the source set and copies every column that has no coded values. Each coded nominal attribute is
 * expanded into one 0/1 column per value, and the column list is wrapped into one CREATE VIEW over
 * the source table.
 */
package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.preprocessing.filter.NominalToNumericModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Applies a nominal to numerical (dummy coding) model in one view: each coded nominal attribute is replaced by one
 * 0/1 column per value, "&lt;attribute&gt; = &lt;value&gt;"; all other columns stay as they are.
 */
public class HiveNominalToNumericalModelApplier extends HiveModelApplier {

	public HiveNominalToNumericalModelApplier() {
		super(ModelMetaData.class, NominalToNumericModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject,
			Map<String, String> modelApplyParamValues) throws OperatorException {
		Map<String, List<String>> codedValues = ((NominalToNumericModel) model).getCodedValues();
		List<String> columns = new ArrayList<>();
		Iterator<Attribute> attributes = sourceObject.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			String column = HiveStaticUtils.getCanonicalAttributeName(attribute.getName());
			// Numerical attributes, and nominal ones the model has no entry for, get null here and
			// pass through under their canonical name.
			List<String> values = attribute.isNominal() ? codedValues.get(attribute.getName()) : null;
			if (values == null) {
				columns.add(column);
				continue;
			}
			for (String value : values) {
				// Backslashes are doubled before quotes are escaped, so the backslash added for a
				// quote is not doubled again. For an attribute color coded as red and blue, a row
				// holding green gets 0 in both generated columns, and a row holding red gets 1 and
				// 0.
				columns.add("IF(" + column + " = '" + value.replace("\\", "\\\\").replace("'", "\\'") + "', 1, 0) AS "
						+ HiveStaticUtils.getCanonicalAttributeName(attribute.getName() + " = " + value));
			}
		}
		List<String> result = new ArrayList<>(1);
		result.add("CREATE VIEW " + resultObject + " AS SELECT " + String.join(", ", columns) + " FROM " + HadoopExampleSet.getTableName(sourceObject));
		return result;
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return 1;
	}
}
