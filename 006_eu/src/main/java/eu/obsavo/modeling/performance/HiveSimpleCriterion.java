package eu.obsavo.modeling.performance;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.SimpleCriterion;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.datahandler.hive.UDFSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A criterion averaging a deviation per example (SolreVex {@link SimpleCriterion}). Subclasses give the Hive
 * aggregates of the deviation over the columns label, predicted_label and weight; one query computes the example
 * count (or weight sum), the sum and the sum of squares.
 */
public abstract class HiveSimpleCriterion extends HiveMeasuredPerformance {

	/**
	 * The inner select gives the columns the formulas use their fixed names.
	 */
	public static final String QUERY_TEMPLATE = "SELECT <count>, <sum>, <squares_sum>, <null_count> FROM "
			+ "(SELECT <label> AS label, <predicted_label> AS predicted_label<weight_column> FROM <source_object>) t <filter_clause>";

	public abstract String getSumFormula(boolean useWeights);

	public abstract String getSquaresSumFormula(boolean useWeights);

	/**
	 * The condition of a row whose deviation is undefined.
	 */
	public abstract String getNullFormula();

	public abstract Class<? extends SimpleCriterion> getSimpleCriterionClass();

	@Override
	public Class<? extends PerformanceCriterion> getCriterionClass() {
		return getSimpleCriterionClass();
	}

	@Override
	public Class<? extends HiveMeasuredPerformance> getCreatorClass() {
		return HiveSimpleCriterion.class;
	}

	/**
	 * The query of this criterion over hes. With skipUndefinedLabels the rows of the null formula are left out,
	 * otherwise they are counted (and make the result undefined).
	 */
	public String getQuery(HadoopExampleSet hes, boolean useWeights, boolean skipUndefinedLabels) {
		Attribute weight = hes.getAttributes().getWeight();
		return QUERY_TEMPLATE
				.replace("<count>", useWeights ? "sum(weight)" : "count(*)")
				.replace("<sum>", getSumFormula(useWeights))
				.replace("<squares_sum>", getSquaresSumFormula(useWeights))
				.replace("<null_count>", "sum(if(" + getNullFormula() + ",1,0))")
				.replace("<filter_clause>", skipUndefinedLabels ? "WHERE NOT (" + getNullFormula() + ")" : "")
				.replace("<label>", hes.getAttributes().getLabel().getName())
				.replace("<predicted_label>", hes.getAttributes().getPredictedLabel().getName())
				.replace("<weight_column>", useWeights ? ", " + weight.getName() + " AS weight" : "")
				.replace("<source_object>", HadoopExampleSet.getTableName(hes));
	}

	@Override
	public List<PerformanceCriterion> create(ObsavoOperator op, List<HiveMeasuredPerformance> hivePerformanceCriteria, List<PerformanceCriterion> inputCriteria,
			HadoopExampleSet hes, boolean optionUseExampleWeights, boolean skipUndefinedLabels) throws OperatorException {
		boolean useWeights = optionUseExampleWeights && hes.getAttributes().getWeight() != null;
		List<PerformanceCriterion> result = new ArrayList<>();
		for (PerformanceCriterion inputCrit : inputCriteria) {
			HiveSimpleCriterion criterion = this;
			for (HiveMeasuredPerformance hiveCriterion : hivePerformanceCriteria) {
				if (hiveCriterion instanceof HiveSimpleCriterion && hiveCriterion.supports(inputCrit.getClass())) {
					criterion = (HiveSimpleCriterion) hiveCriterion;
					break;
				}
			}
			Map<String, Object> fieldToValueMap = new HashMap<>();
			ResultSet queryRes = null;
			try {
				queryRes = op.getHiveHandler().runQueryKillable(UDFSet.merge(hes.getUdfDependencies(), criterion.requiredUDFs()), null, op,
						criterion.getQuery(hes, useWeights, skipUndefinedLabels));
				if (!queryRes.next()) {
					throw new OperatorException("Error during calculating " + criterion.getName() + ": empty result set");
				}
				double count = queryRes.getDouble(1);
				// An undefined deviation makes the average undefined, as it does in memory.
				boolean undefined = queryRes.getLong(4) > 0;
				fieldToValueMap.put("exampleCount", count);
				fieldToValueMap.put("sum", undefined ? Double.NaN : queryRes.getDouble(2));
				fieldToValueMap.put("squaresSum", undefined ? Double.NaN : queryRes.getDouble(3));
			} catch (SQLException e) {
				JdbcConnectionTools.forceCloseResAndConnection(queryRes);
				throw new OperatorException("Error during calculating " + criterion.getName() + ": ", e);
			} finally {
				JdbcConnectionTools.closeRes(queryRes);
			}
			result.add(ObsavoTools.constructPerformanceAndDeclareFields(criterion.getSimpleCriterionClass(), inputCrit, fieldToValueMap));
		}
		return result;
	}
}
