package eu.obsavo.modeling.performance;

import com.solrevex.operator.performance.RootMeanSquaredError;
import com.solrevex.operator.performance.SimpleCriterion;

/**
 * Builds Hive SQL formulas for root mean squared error. The per-row term is the squared deviation
 * (label - predicted_label)^2; the criterion takes the root of its average.
 */
public class HiveRootMeanSquaredError extends HiveSimpleCriterion {

	@Override
	public String getSumFormula(boolean useWeights) {
		return "sum(pow(label-predicted_label,2)" + (useWeights ? "*weight" : "") + ")";
	}

	@Override
	public String getSquaresSumFormula(boolean useWeights) {
		return "sum(pow(pow(label-predicted_label,2)" + (useWeights ? "*weight" : "") + ",2))";
	}

	@Override
	public String getNullFormula() {
		return "label IS NULL OR predicted_label IS NULL";
	}

	@Override
	public Class<? extends SimpleCriterion> getSimpleCriterionClass() {
		return RootMeanSquaredError.class;
	}
}
