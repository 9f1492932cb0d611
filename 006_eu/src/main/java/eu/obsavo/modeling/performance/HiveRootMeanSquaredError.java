package eu.obsavo.modeling.performance;

import com.solrevex.operator.performance.RootMeanSquaredError;
import com.solrevex.operator.performance.SimpleCriterion;

/**
 * Root mean squared error: the same Hive formulas as the squared error (per-row term
 * (label - predicted_label)^2); the criterion takes the root of its average.
 */
public class HiveRootMeanSquaredError extends HiveSquaredError {

	@Override
	public Class<? extends SimpleCriterion> getSimpleCriterionClass() {
		return RootMeanSquaredError.class;
	}
}
