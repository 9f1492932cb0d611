/*
 * Builds one CREATE VIEW that replaces the model's attributes by principal components. Source
 * columns whose raw name is not among the model's attribute names are copied first, in source
 * order. One computed pc column then follows per kept component.
 */
package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.preprocessing.PCAModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies a PCA model in one view: the attributes the model was built on are replaced by the principal components
 * pc_1, pc_2, ..., each the sum over the attributes of (value - mean) times the component's coefficient; the other
 * columns (special ones) stay as they are.
 */
public class HivePCAModelApplier extends HiveModelApplier {

	public HivePCAModelApplier() {
		super(ModelMetaData.class, PCAModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject,
			Map<String, String> modelApplyParamValues) throws OperatorException {
		PCAModel pca = (PCAModel) model;
		String[] attributeNames = pca.getAttributeNames();
		double[] means = pca.getMeans();
		// Membership is tested on raw attribute names, not canonical ones.
		Set<String> transformed = new HashSet<>();
		for (String name : attributeNames) {
			transformed.add(name);
		}

		List<String> columns = new ArrayList<>();
		Iterator<Attribute> attributes = sourceObject.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			String name = attributes.next().getName();
			if (!transformed.contains(name)) {
				columns.add(HiveStaticUtils.getCanonicalAttributeName(name));
			}
		}
		double[][] components = pca.getEigenvectors();
		// Only the first getNumberOfComponents rows of the eigenvector matrix are used;
		// coefficient a of each row pairs with attribute a and mean a.
		for (int c = 0; c < pca.getNumberOfComponents(); c++) {
			List<String> terms = new ArrayList<>();
			for (int a = 0; a < attributeNames.length; a++) {
				terms.add("(" + HiveStaticUtils.getCanonicalAttributeName(attributeNames[a]) + "-" + ObsavoTools.formatHiveDouble(means[a]) + ")*"
						+ ObsavoTools.formatHiveDouble(components[c][a]));
			}
			// For attributes a and b with means 2 and 5 and coefficients 0.6 and 0.8, a row with a
			// = 4 and b = 5 gets pc_1 = (4-2)*0.6 + (5-5)*0.8 = 1.2.
			columns.add(String.join("+", terms) + " AS pc_" + (c + 1));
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
