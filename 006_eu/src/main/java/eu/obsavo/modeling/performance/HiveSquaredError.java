package eu.obsavo.modeling.performance;

import com.solrevex.operator.performance.SimpleCriterion;
import com.solrevex.operator.performance.SquaredError;

/**
 * Builds Hive SQL formulas for squared error. The per-row term is (label - predicted_label)^2.
 */
public class HiveSquaredError extends HiveSimpleCriterion {

	@Override
	public String getSumFormula(boolean useWeights) {
		return "sum(pow(label-predicted_label,2)" + (useWeights ? "*weight" : "") + ")";
	}

	@Override
	public String getSquaresSumFormula(boolean useWeights) {
		// As for the absolute error, the weight is multiplied inside the square.
		return "sum(pow(pow(label-predicted_label,2)" + (useWeights ? "*weight" : "") + ",2))";
	}

	@Override
	public String getNullFormula() {
		return "label IS NULL OR predicted_label IS NULL";
	}

	@Override
	public Class<? extends SimpleCriterion> getSimpleCriterionClass() {
		return SquaredError.class;
	}
}
