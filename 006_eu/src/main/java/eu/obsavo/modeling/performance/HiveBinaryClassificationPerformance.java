/*
 * Builds binary classification criteria from a single Hive query. The query groups the table by
 * label and predicted label and sums counts or weights into a 2x2 counter. The counter, class
 * names and attributes are then handed to every requested criterion through
 * ObsavoTools.constructPerformanceAndDeclareFields. At old compatibility levels, class names come
 * from the positive_class parameter and the query rows. Otherwise they come from the binominal
 * label mapping, which is explored on Hive when unset. After counting, the label and prediction
 * mappings are rebuilt or aligned so the created criteria see matching mappings.
 */
package eu.obsavo.modeling.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.BinaryClassificationPerformance;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoNominalTools;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFNth;
import eu.obsavo.datahandler.hive.udf.GenericUDFWhich;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiveBinaryClassificationPerformance extends HiveMeasuredPerformance {

	/**
	 * Grouping yields one row per distinct (label, prediction) pair, so valid binominal data
	 * produces at most four rows.
	 */
	public static final String QUERY_TEMPLATE =
			"SELECT <label>, <predicted_label>, <count> FROM <source_object> <filter_clause> " +
					"GROUP BY <label>, <predicted_label>";

	/**
	 * Inserted only when skipUndefinedLabels is set; otherwise rows with null values reach the
	 * reading loop and raise an exception there.
	 */
	public static final String QUERY_SKIP_UNDEFINED_CLAUSE = "WHERE <label> IS NOT NULL  AND <predicted_label> IS NOT NULL";


	@Override
	public Class<? extends PerformanceCriterion> getCriterionClass() {
		return BinaryClassificationPerformance.class;
	}

	@Override
	public Class<? extends HiveMeasuredPerformance> getCreatorClass() {
		return HiveBinaryClassificationPerformance.class;
	}

	@Override
	public List<PerformanceCriterion> create(ObsavoOperator op, List<HiveMeasuredPerformance> hivePerformanceCriteria, List<PerformanceCriterion> inputCriteria,
																					 HadoopExampleSet hes, boolean optionUseExampleWeights, boolean skipUndefinedLabels) throws OperatorException {
		List<PerformanceCriterion> result = new ArrayList<PerformanceCriterion>();
		Attribute predictedLabelAttribute = hes.getAttributes().getPredictedLabel();
		Attribute labelAttribute = hes.getAttributes().getLabel();

		String positiveClassName = null;
		String negativeClassName = null;
		// Defaults used in old mode: the positive class gets counter row and column 1, the
		// negative class 0.
		int positiveIndex = 1, negativeIndex = 0;


		// Old mode knows only the positive name here; the negative name is discovered from the
		// query rows.
		if (op.getCompatibilityLevel().isAtMost(BinominalClassificationPerformance.VERSION_WITHOUT_BINOMINAL)) {
			positiveClassName = op.getParameterAsString(BinominalClassificationPerformance.PARAMETER_POSITIVE_LABEL);
		} else {

			NominalMapping labelMapping = null;
			// Both attributes must be of BINOMINAL type; error 120 reports the actual and the
			// expected type names.
			if (labelAttribute.getValueType() != Ontology.BINOMINAL) {
				throw new UserError(null, 120, labelAttribute.getName(), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(labelAttribute.getValueType()), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(Ontology.BINOMINAL));
			}
			if (predictedLabelAttribute.getValueType() != Ontology.BINOMINAL) {
				throw new UserError(null, 120, predictedLabelAttribute.getName(), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(predictedLabelAttribute.getValueType()), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(Ontology.BINOMINAL));
			}
			// Only when the mapping has neither a positive nor a negative string are its values
			// explored on Hive.
			if (labelAttribute.getMapping().getPositiveString() == null && labelAttribute.getMapping().getNegativeString() == null) {
				labelMapping = ObsavoNominalTools.exploreBinominalMapping(op, hes, labelAttribute.getName(), false, false);
			} else {
				labelMapping = labelAttribute.getMapping();
			}
			NominalMapping predictedLabelMapping = null;
			if (predictedLabelAttribute.getMapping().getPositiveString() == null && predictedLabelAttribute.getMapping().getNegativeString() == null) {
				predictedLabelMapping = ObsavoNominalTools.exploreBinominalMapping(op, hes, predictedLabelAttribute.getName(), false, false);
			} else {
				predictedLabelMapping = predictedLabelAttribute.getMapping();
			}

			// Each mapping must hold exactly two values; error 118 reports the actual count.
			if (labelMapping.size() != 2) {
				throw new UserError(null, 118, "'" + labelAttribute.getName() + "'", labelMapping.getValues().size(), "2 for calculation of '" + this.getName() + "'");
			}

			if (predictedLabelMapping.size() != 2) {
				throw new UserError(null, 118, "'" + predictedLabelAttribute.getName() + "'", predictedLabelMapping.getValues().size(), "2 for calculation of '" + this.getName() + "'");
			}

			// Equal mappings let indices taken from the label mapping also index predictions in
			// the counter.
			if (!labelMapping.equals(predictedLabelMapping)) {
				throw new UserError(null, 157);
			}

			// positive and negative classes are taken from the label mapping
			positiveClassName = labelMapping.getPositiveString();
			// For example, if the mapping holds negative at 0 and positive at 1, counter[1][0]
			// collects positive labels predicted as negative.
			positiveIndex = labelMapping.getIndex(positiveClassName);
			negativeClassName = labelMapping.getNegativeString();
			negativeIndex = labelMapping.getIndex(negativeClassName);
		}

		// Indexed as counter[actual][predicted].
		double counter[][] = new double[2][2];

		// Weights are used only when the option is on and a weight attribute exists.
		boolean useWeights = optionUseExampleWeights && hes.getAttributes().getWeight() != null;

		String label = labelAttribute.getName();
		String predictedLabel = predictedLabelAttribute.getName();

		// The filter clause is substituted first so its placeholders are filled by replaceAll too.
		// For label y, prediction p, no weights and skipping on: SELECT y, p, COUNT(*) FROM table
		// WHERE y IS NOT NULL  AND p IS NOT NULL GROUP BY y, p.
		String query = QUERY_TEMPLATE
				.replace("<filter_clause>", skipUndefinedLabels ? QUERY_SKIP_UNDEFINED_CLAUSE : "")
				.replaceAll("<label>", label)
				.replaceAll("<predicted_label>", predictedLabel)
				.replace("<count>", useWeights ? "SUM("+hes.getAttributes().getWeight().getName()+")" : "COUNT(*)")
				.replace("<source_object>", HadoopExampleSet.getTableName(hes));

		ResultSet queryRes = null;
		boolean emptyResultSet = true;

		try {
			queryRes = op.getHiveHandler().runQueryKillable(hes.getUdfDependencies(), null, op, query);
			// Reads at most four rows; when rows run out, setting i to 2 and breaking leaves both
			// loops.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					if (queryRes.next()) {
						emptyResultSet = false;
						String l = queryRes.getString(1);
						String p = queryRes.getString(2);
						if (l == null || p == null) {
							throw new OperatorException("Error during calculating binary classification performance: missing label or predicted label value");
						}

						// in case we are in old compatibility mode we need to set negativeClassName
						if (negativeClassName == null) {
							if (!l.equals(positiveClassName)) {
								negativeClassName = l;
							} else if (!p.equals(positiveClassName)) {
								negativeClassName = p;
							}
						}

						// Each row's count or weight sum is added to its cell; a value matching
						// neither class name raises an exception.
						if (l.equals(positiveClassName)) {
							if (p.equals(positiveClassName)) {
								counter[positiveIndex][positiveIndex] += queryRes.getDouble(3);
							} else if (p.equals(negativeClassName)) {
								counter[positiveIndex][negativeIndex] += queryRes.getDouble(3);
							} else {
								throw new OperatorException("Error during calculating binary classification performance: unknown predicted label value - '" + p + "'");
							}
						} else if (l.equals(negativeClassName)) {
							if (p.equals(positiveClassName)) {
								counter[negativeIndex][positiveIndex] += queryRes.getDouble(3);
							} else if (p.equals(negativeClassName)) {
								counter[negativeIndex][negativeIndex] += queryRes.getDouble(3);
							} else {
								throw new OperatorException("Error during calculating binary classification performance: unknown predicted label value - '" + p + "'");
							}
						} else {
							throw new OperatorException("Error during calculating binary classification performance: unknown label value - '" + l + "'");
						}
					} else {
						i = 2;
						break;
					}
				}
			}

			// A fifth row means more than two distinct value pairs beyond a 2x2 table, reported as
			// error 114.
			if (queryRes.next()) {
				throw new UserError(op, 114, new Object[]{"the calculation of performance criteria for binominal classification tasks", label});
			}

			// No rows at all, for example when every row was filtered as undefined, is an error
			// rather than an all-zero counter.
			if (emptyResultSet) {
				throw new OperatorException("Error during calculating binary classification performance: empty result set");
			}
		} catch (SQLException e) {
			// On SQL failure the result set and its connection are force-closed before rethrowing;
			// the finally block closes the result set in every case.
			JdbcConnectionTools.forceCloseResAndConnection(queryRes);
			throw new OperatorException("Error during calculating binary classification performance: ", e);
		} finally {
			JdbcConnectionTools.closeRes(queryRes);
		}

		// Old mode: fresh binominal mappings are filled in the order of the counter indices, so
		// with the defaults the negative name is mapped before the positive one.
		if (op.getCompatibilityLevel().isAtMost(BinominalClassificationPerformance.VERSION_WITHOUT_BINOMINAL)) {
			// set positive and negative nominal values for label based on result statistics
			hes.getAttributes().getLabel().setMapping(new BinominalMapping());
			NominalMapping labelMapping = labelAttribute.getMapping();
			if (positiveIndex < negativeIndex) {
				labelMapping.mapString(positiveClassName);
				labelMapping.mapString(negativeClassName);
			} else {
				labelMapping.mapString(negativeClassName);
				labelMapping.mapString(positiveClassName);
			}
			predictedLabelAttribute.setMapping(new BinominalMapping());
			NominalMapping predictedLabelMapping = predictedLabelAttribute.getMapping();
			if (positiveIndex < negativeIndex) {
				predictedLabelMapping.mapString(positiveClassName);
				predictedLabelMapping.mapString(negativeClassName);
			} else {
				predictedLabelMapping.mapString(negativeClassName);
				predictedLabelMapping.mapString(positiveClassName);
			}
		} else {
			// New mode: the prediction gets a copy of the label mapping, which was already checked
			// equal above.
			predictedLabelAttribute.setMapping((NominalMapping) labelAttribute.getMapping().clone());
		}

		// Keys are the field names handed to ObsavoTools.constructPerformanceAndDeclareFields for
		// each criterion.
		Map<String, Object> fieldToValueMap = new HashMap<String, Object>();

		fieldToValueMap.put("positiveClassName", positiveClassName);
		fieldToValueMap.put("negativeClassName", negativeClassName);

		fieldToValueMap.put("predictedLabelAttribute", hes.getAttributes().getPredictedLabel());
		fieldToValueMap.put("labelAttribute", hes.getAttributes().getLabel());
		if (useWeights) {
			fieldToValueMap.put("weightAttribute", hes.getAttributes().getWeight());
		} else {
			// The key is still set, to null, when weights are not used.
			fieldToValueMap.put("weightAttribute", null);
		}

		fieldToValueMap.put("counter", counter);

		// Every input criterion is built from the same field map, so all results share one
		// counter.
		for (PerformanceCriterion inputCrit : inputCriteria) {
			result.add(ObsavoTools.constructPerformanceAndDeclareFields(
					BinaryClassificationPerformance.class,
					inputCrit, fieldToValueMap));
		}
		return result;

	}

	@Override
	public UDFSet requiredUDFs() {
		return new UDFSet(GenericUDFNth.class, GenericUDFWhich.class);
	}
}
