package eu.obsavo.modeling.performance;

import com.solrevex.operator.performance.RelativeError;
import com.solrevex.operator.performance.SimpleCriterion;

/**
 * Relative error per row is abs(label - predicted) divided by abs(label). For example, label 4 and predicted 3
 * give 1/4 = 0.25. A label of 0 makes the row undefined.
 */
public class HiveRelativeError extends HiveSimpleCriterion {

	@Override
	public String getSumFormula(boolean useWeights) {
		return "sum(abs(label-predicted_label)" + (useWeights ? "*weight" : "") + "/abs(label))";
	}

	@Override
	public String getSquaresSumFormula(boolean useWeights) {
		return "sum(pow(abs(label-predicted_label)" + (useWeights ? "*weight" : "") + "/abs(label),2))";
	}

	@Override
	public String getNullFormula() {
		return "label IS NULL OR predicted_label IS NULL OR label = 0";
	}

	@Override
	public Class<? extends SimpleCriterion> getSimpleCriterionClass() {
		return RelativeError.class;
	}
}
