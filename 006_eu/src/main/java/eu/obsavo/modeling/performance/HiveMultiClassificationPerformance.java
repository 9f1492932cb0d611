/*
 * Computes multi-class criteria from one Hive aggregation. The binary criterion's query template
 * is filled with the label, the prediction, the weight sum or row count, and the source table. Its
 * rows of actual class, predicted class and total are read, every class seen gets an index, and
 * the totals are summed into a square confusion matrix. Each requested criterion is then built as
 * a MultiClassificationPerformance with that matrix as its counter field.
 */
package eu.obsavo.modeling.performance;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.MultiClassificationPerformance;
import com.solrevex.operator.performance.PerformanceCriterion;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds MultiClassificationPerformance criteria (accuracy, classification error, kappa) from the confusion matrix
 * of any number of classes, aggregated by the same Hive GROUP BY query as the binary criterion.
 */
public class HiveMultiClassificationPerformance extends HiveMeasuredPerformance {

	@Override
	public Class<? extends PerformanceCriterion> getCriterionClass() {
		return MultiClassificationPerformance.class;
	}

	@Override
	public Class<? extends HiveMeasuredPerformance> getCreatorClass() {
		return HiveMultiClassificationPerformance.class;
	}

	@Override
	public List<PerformanceCriterion> create(ObsavoOperator op, List<HiveMeasuredPerformance> hivePerformanceCriteria, List<PerformanceCriterion> inputCriteria,
			HadoopExampleSet hes, boolean optionUseExampleWeights, boolean skipUndefinedLabels) throws OperatorException {
		Attribute labelAttribute = hes.getAttributes().getLabel();
		Attribute predictedLabelAttribute = hes.getAttributes().getPredictedLabel();
		// Weights are summed only if the option is on and the set has a weight attribute;
		// otherwise each row counts once through COUNT(*).
		boolean useWeights = optionUseExampleWeights && hes.getAttributes().getWeight() != null;

		String query = HiveBinaryClassificationPerformance.QUERY_TEMPLATE
				.replace("<filter_clause>", skipUndefinedLabels ? HiveBinaryClassificationPerformance.QUERY_SKIP_UNDEFINED_CLAUSE : "")
				.replace("<label>", labelAttribute.getName())
				.replace("<predicted_label>", predictedLabelAttribute.getName())
				.replace("<count>", useWeights ? "SUM(" + hes.getAttributes().getWeight().getName() + ")" : "COUNT(*)")
				.replace("<source_object>", HadoopExampleSet.getTableName(hes));

		// The classes get indexes in the order of the label mapping, values only seen in the data after them.
		Map<String, Integer> classIndex = new LinkedHashMap<>();
		if (labelAttribute.getMapping() != null) {
			for (String value : labelAttribute.getMapping().getValues()) {
				// putIfAbsent keeps the first index if the mapping repeats a value, so the indexes
				// stay dense from 0.
				classIndex.putIfAbsent(value, classIndex.size());
			}
		}
		List<String[]> pairs = new ArrayList<>();
		List<Double> counts = new ArrayList<>();
		ResultSet queryRes = null;
		try {
			queryRes = op.getHiveHandler().runQueryKillable(hes.getUdfDependencies(), null, op, query);
			while (queryRes.next()) {
				// Column 1 is the actual label, column 2 the prediction, and column 3 the
				// aggregated count or weight sum.
				String l = queryRes.getString(1);
				String p = queryRes.getString(2);
				// A missing label or prediction (kept when undefined labels are not skipped) is a class of its own.
				classIndex.putIfAbsent(l, classIndex.size());
				classIndex.putIfAbsent(p, classIndex.size());
				pairs.add(new String[]{l, p});
				counts.add(queryRes.getDouble(3));
			}
		} catch (SQLException e) {
			JdbcConnectionTools.forceCloseResAndConnection(queryRes);
			throw new OperatorException("Error during calculating multi class classification performance: ", e);
		} finally {
			JdbcConnectionTools.closeRes(queryRes);
		}
		// With no rows there is no class pair to count, so the operator fails rather than building
		// criteria from an empty matrix.
		if (pairs.isEmpty()) {
			throw new OperatorException("Error during calculating multi class classification performance: empty result set");
		}

		// counter[actual][predicted]: row counts, or weight sums when weights are used.
		double[][] counter = new double[classIndex.size()][classIndex.size()];
		for (int i = 0; i < pairs.size(); i++) {
			// The += also sums repeated pairs. With mapping yes, no and rows (yes, yes, 10), (yes,
			// no, 2), (no, no, 5), the counter becomes [[10, 2], [0, 5]].
			counter[classIndex.get(pairs.get(i)[0])][classIndex.get(pairs.get(i)[1])] += counts.get(i);
		}

		Map<String, Object> fieldToValueMap = new HashMap<>();
		fieldToValueMap.put("counter", counter);
		List<PerformanceCriterion> result = new ArrayList<>();
		for (PerformanceCriterion inputCrit : inputCriteria) {
			// Each input criterion yields one new criterion, in input order.
			result.add(ObsavoTools.constructPerformanceAndDeclareFields(MultiClassificationPerformance.class, inputCrit, fieldToValueMap));
		}
		return result;
	}
}
