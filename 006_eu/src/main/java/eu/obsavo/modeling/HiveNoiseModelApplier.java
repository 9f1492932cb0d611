/*
 * Turns a NoiseModel into one CREATE VIEW statement over the source table. It goes through every
 * source column in order and, depending on how the training header covers that column, either
 * keeps it or replaces it by a noisy expression under the same canonical name. The label gets its
 * own treatment in getLabelNoiseExpression. The model's random attributes are then appended as new
 * columns. Both UDFs the expressions may use are declared in requiredUDFs, and the output meta
 * data is left to the noise operator.
 */
package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.preprocessing.NoiseModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFGaussianRandom;
import eu.obsavo.datahandler.hive.udf.GenericUDFNth;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Applies a NoiseModel in one view: Gaussian noise of the model's deviation on the numerical regular attributes it
 * covers; on a numerical label noise of the label noise times the label range, on a nominal label a random class
 * with the label noise as probability; and the random attributes (offset + linear factor x Gaussian value).
 */
public class HiveNoiseModelApplier extends HiveModelApplier {

	/**
	 * The template of the Gaussian UDF call is built once; each noisy column pastes in its own
	 * copy of the call.
	 */
	private static final String GAUSSIAN = ObsavoUDFRepository.getTemplateString(GenericUDFGaussianRandom.class);

	public HiveNoiseModelApplier() {
		super(ModelMetaData.class, NoiseModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject,
			Map<String, String> modelApplyParamValues) throws OperatorException {
		NoiseModel noiseModel = (NoiseModel) model;
		ExampleSet header = noiseModel.getTrainingHeader();
		Attribute label = header.getAttributes().getLabel();

		List<String> columns = new ArrayList<>();
		// All attributes, special ones included, are walked, so the view keeps the source columns
		// in their order. The lookup in the header goes by the original name, and the SQL uses the
		// canonical name.
		Iterator<Attribute> attributes = sourceObject.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			String name = attributes.next().getName();
			String column = HiveStaticUtils.getCanonicalAttributeName(name);
			Attribute covered = header.getAttributes().get(name);
			String expression = column;
			// The label is tested first, so it never gets the per-attribute noise below, even if
			// it is numerical.
			if (covered != null && label != null && covered.getName().equals(label.getName())) {
				expression = getLabelNoiseExpression(noiseModel, covered, column);
			} else if (covered != null && covered.isNumerical() && !header.getAttributes().getRole(covered).isSpecial()) {
				double noise = noiseModel.getNoise(covered.getName());
				if (noise != 0) {
					// For example, a deviation of 0.1 on x gives x+0.1*<gaussian call>. A
					// deviation of 0 leaves the bare column.
					expression = column + "+" + ObsavoTools.formatHiveDouble(noise) + "*" + GAUSSIAN;
				}
			}
			// AS is added only when the expression differs from the column, so a noisy column
			// keeps its name.
			columns.add(expression.equals(column) ? column : expression + " AS " + column);
		}
		for (String randomAttribute : noiseModel.getRandomAttributeNames()) {
			// Each random attribute becomes offset + linear factor times its own Gaussian call,
			// placed after the source columns.
			columns.add(ObsavoTools.formatHiveDouble(noiseModel.getOffset()) + "+" + ObsavoTools.formatHiveDouble(noiseModel.getLinearFactor())
					+ "*" + GAUSSIAN + " AS " + HiveStaticUtils.getCanonicalAttributeName(randomAttribute));
		}

		List<String> result = new ArrayList<>(1);
		result.add("CREATE VIEW " + resultObject + " AS SELECT " + String.join(", ", columns) + " FROM " + HadoopExampleSet.getTableName(sourceObject));
		return result;
	}

	private static String getLabelNoiseExpression(NoiseModel noiseModel, Attribute label, String column) {
		double labelNoise = noiseModel.getLabelNoise();
		if (labelNoise == 0) {
			return column;
		}
		if (label.isNumerical()) {
			// The deviation is scaled by the label range: a label noise of 0.05 and a range of 20
			// give a deviation of 1.0.
			return column + "+" + ObsavoTools.formatHiveDouble(labelNoise * noiseModel.getLabelRange()) + "*" + GAUSSIAN;
		}
		if (label.isNominal() && label.getMapping() != null && label.getMapping().size() > 0) {
			List<String> values = new ArrayList<>();
			// The first argument of the Nth call is a random integer from 0 up to the mapping size
			// minus one, for example 0 to 2 for three classes. The remaining arguments are the
			// values in mapping order.
			values.add("CAST(FLOOR(rand()*" + label.getMapping().size() + ") AS INT)");
			for (String value : label.getMapping().getValues()) {
				// Backslashes are doubled before quotes are escaped, so the backslash added in
				// front of a quote is not doubled again.
				values.add("'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
			}
			// The choice to replace the label and the choice of class use separate rand() calls. A
			// replaced label can therefore land on its own class.
			return "IF(rand()<" + ObsavoTools.formatHiveDouble(labelNoise) + ", "
					+ ObsavoUDFRepository.getTemplateString(GenericUDFNth.class, values.toArray(new String[0])) + ", " + column + ")";
		}
		// A nominal label without values, or a label that is neither numerical nor nominal, is
		// left unchanged.
		return column;
	}

	@Override
	public UDFSet requiredUDFs() {
		return new UDFSet(GenericUDFGaussianRandom.class, GenericUDFNth.class);
	}

	/**
	 * The noise operator declares the columns itself.
	 */
	@Override
	public HadoopExampleSetMetaData modifyMetaData(MetaData modelMetaData, HadoopExampleSetMetaData hadoopExampleSetMetaData) {
		return hadoopExampleSetMetaData;
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return 1;
	}
}
