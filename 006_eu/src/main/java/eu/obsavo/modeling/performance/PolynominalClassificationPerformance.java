/*
 * Evaluates multi-class classification criteria on Hive. getCriteria offers one
 * MultiClassificationPerformance per entry of its NAMES array, checkCompatibility accepts only a
 * labelled, non-empty example set with a nominal label, and getHiveCriterion maps every selected
 * criterion class it accepts to a single shared Hive multi-class criterion. No class weights are
 * supplied.
 */
package eu.obsavo.modeling.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.MultiClassificationPerformance;
import com.solrevex.operator.performance.PerformanceCriterion;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates polynominal classification performance on Hive: the multi-class criteria (accuracy,
 * error, kappa, ...), computed by the Hive multi-class criterion.
 */
public class PolynominalClassificationPerformance extends AbstractPerformanceEvaluator {

	/**
	 * One static instance serves every operator of this class, so getHiveCriterion returns the
	 * same object on each call.
	 */
	private static HiveMultiClassificationPerformance hiveMultiClassCriterion = new HiveMultiClassificationPerformance();

	public PolynominalClassificationPerformance(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<PerformanceCriterion> getCriteria() {
		List<PerformanceCriterion> performanceCriteria = new ArrayList<>();
		// The index i picks the criterion kind, so the list holds exactly NAMES.length criteria in
		// the order of NAMES.
		for (int i = 0; i < MultiClassificationPerformance.NAMES.length; i++) {
			performanceCriteria.add(new MultiClassificationPerformance(i));
		}
		return performanceCriteria;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Only the listed capabilities are accepted; any other capability, such as a numerical
		// label, falls through to false.
		switch (capability) {
			case BINOMINAL_LABEL:
			case POLYNOMINAL_LABEL:
			case POLYNOMINAL_ATTRIBUTES:
			case BINOMINAL_ATTRIBUTES:
			case NUMERICAL_ATTRIBUTES:
			case WEIGHTED_EXAMPLES:
			case MISSING_VALUES:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void checkCompatibility(ExampleSet exampleSet) throws OperatorException {
		Tools.isLabelled(exampleSet);
		Tools.isNonEmpty(exampleSet);
		Attribute label = exampleSet.getAttributes().getLabel();
		// A label that is not nominal, for example a numerical one, is rejected with user error
		// 101 naming the label.
		if (!label.isNominal()) {
			throw new UserError(this, 101, new Object[]{
					"the calculation of performance criteria for classification tasks", label.getName()});
		}
	}

	@Override
	protected double[] getClassWeights(Attribute label) {
		// This evaluator defines no class weights.
		return null;
	}

	@Override
	protected HiveMeasuredPerformance getHiveCriterion(Class<? extends PerformanceCriterion> criterionClass) throws UserError {
		// The selected class matches when it equals the Hive criterion's class or is a subclass of
		// it; anything else raises user error 1250.
		if (hiveMultiClassCriterion.getCriterionClass().isAssignableFrom(criterionClass)) {
			return hiveMultiClassCriterion;
		}
		throw new UserError(this, 1250, criterionClass);
	}
}
