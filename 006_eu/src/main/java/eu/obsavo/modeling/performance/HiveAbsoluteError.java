/*
 * Supplies Hive SQL fragments for absolute error: the summed, optionally weighted, absolute
 * difference of label and prediction, the sum of squares, and the null test for rows to exclude.
 */
package eu.obsavo.modeling.performance;

import com.solrevex.operator.performance.AbsoluteError;
import com.solrevex.operator.performance.SimpleCriterion;

public class HiveAbsoluteError extends HiveSimpleCriterion {

	@Override
	public String getSumFormula(boolean useWeights) {
		return "sum(abs(label-predicted_label)" + (useWeights ? "*weight" : "") + ")";
	}

	@Override
	public String getSquaresSumFormula(boolean useWeights) {
		// The weight sits inside pow, so it is squared: label 3, prediction 1, weight 2 gives
		// (2*2)^2 = 16.
		return "sum(pow((label-predicted_label)" + (useWeights ? "*weight" : "") + ",2))";
	}

	@Override
	public String getNullFormula() {
		return "label IS NULL OR predicted_label IS NULL";
	}

	@Override
	public Class<? extends SimpleCriterion> getSimpleCriterionClass() {
		return AbsoluteError.class;
	}

}
