/*
 * Operator that evaluates binominal classification criteria on Hive data: it offers every
 * multi-class and binary criterion, checks that the example set is labelled, non-empty and has a
 * nominal label, and maps each requested criterion class to one of two shared Hive evaluators.
 * Behaviour depends on the compatibility level. Up to VERSION_WITHOUT_BINOMINAL, polynominal
 * labels are accepted and the positive class comes from the positive_class parameter. Above it,
 * the Hive evaluator reads positive and negative classes from the label's binominal mapping.
 */
package eu.obsavo.modeling.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.BinaryClassificationPerformance;
import com.solrevex.operator.performance.MultiClassificationPerformance;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates binominal classification performance on Hive. Each requested criterion is computed by
 * the Hive criterion that matches its SolreVex criterion class.
 */
public class BinominalClassificationPerformance extends AbstractPerformanceEvaluator {

	/**
	 * Parameter key; HiveBinaryClassificationPerformance.create reads it only at old compatibility
	 * levels.
	 */
	public static final String PARAMETER_POSITIVE_LABEL = "positive_class";

	/**
	 * Static, so one evaluator instance of each kind is shared by every operator instance, and
	 * getHiveCriterion returns these same objects.
	 */
	private static HiveBinaryClassificationPerformance hiveBinaryClassCriterion = new HiveBinaryClassificationPerformance();
	private static HiveMultiClassificationPerformance hiveMultiClassCriterion = new HiveMultiClassificationPerformance();

	/**
	 * Compatibility boundary: levels at or below 2.1.1 keep the old behaviour, meaning polynominal
	 * labels and a positive class taken from a parameter.
	 */
	public static final OperatorVersion VERSION_WITHOUT_BINOMINAL = new OperatorVersion(2, 1, 1);

	public BinominalClassificationPerformance(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<PerformanceCriterion> getCriteria() {
		// Multi-class criteria are added before binary ones, one per entry in each NAMES array, so
		// list positions follow that order.
		List<PerformanceCriterion> performanceCriteria = new ArrayList<>();
		for (int i = 0; i < MultiClassificationPerformance.NAMES.length; i++) {
			performanceCriteria.add(new MultiClassificationPerformance(i));
		}
		for (int i = 0; i < BinaryClassificationPerformance.NAMES.length; i++) {
			performanceCriteria.add(new BinaryClassificationPerformance(i));
		}
		return performanceCriteria;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		switch (capability) {
			case BINOMINAL_LABEL:
				return true;
			case NUMERICAL_LABEL:
			case ONE_CLASS_LABEL:
				return false;
			case POLYNOMINAL_ATTRIBUTES:
			case BINOMINAL_ATTRIBUTES:
			case NUMERICAL_ATTRIBUTES:
			case WEIGHTED_EXAMPLES:
			case MISSING_VALUES:
				return true;
			case POLYNOMINAL_LABEL:
				// Polynominal labels are accepted only when the operator runs at a compatibility
				// level up to VERSION_WITHOUT_BINOMINAL.
				return this.getCompatibilityLevel().isAtMost(VERSION_WITHOUT_BINOMINAL);
			default:
				return false;
		}
	}

	@Override
	protected void checkCompatibility(ExampleSet exampleSet) throws OperatorException {
		// Polynominal labels pass this check as well; the strict binominal test happens later in
		// the Hive evaluator for newer levels.
		Tools.isLabelled(exampleSet);
		Tools.isNonEmpty(exampleSet);
		Attribute label = exampleSet.getAttributes().getLabel();
		if (!label.isNominal()) {
			throw new UserError(this, 101, new Object[]{
					"the calculation of performance criteria for binominal classification tasks", label.getName()});
		}
	}

	@Override
	protected double[] getClassWeights(Attribute label) throws UndefinedParameterError {
		// Returns null, so this evaluator supplies no per-class weights.
		return null;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		ParameterType type = new ParameterTypeString(PARAMETER_POSITIVE_LABEL,
				"Specify the positive nominal value for the label attribute (case sensitive).", true);
		// One boolean condition per binary criterion name, combined below by OR, ties the
		// positive-class parameter to the binary criterion switches.
		BooleanParameterCondition[] paramConditions =
				new BooleanParameterCondition[BinaryClassificationPerformance.NAMES.length];
		for (int i = 0; i < BinaryClassificationPerformance.NAMES.length; i++) {
			paramConditions[i] = new BooleanParameterCondition(this, BinaryClassificationPerformance.NAMES[i], true, true);
		}
		type.registerDependencyCondition(new OrParameterCondition(this, true, paramConditions));
		// Adds a second dependency on the operator version equal to VERSION_WITHOUT_BINOMINAL,
		// matching where create actually reads the parameter.
		type.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_WITHOUT_BINOMINAL));
		types.add(type);
		types.addAll(super.getParameterTypes());

		return types;
	}

	@Override
	protected HiveMeasuredPerformance getHiveCriterion(
			Class<? extends PerformanceCriterion> criterionClass) throws UserError {

		// isAssignableFrom also matches subclasses of the evaluator's criterion class, and the
		// binary check runs first, so a class matching both goes to the binary evaluator.
		if (hiveBinaryClassCriterion.getCriterionClass().isAssignableFrom(criterionClass)) {
			return hiveBinaryClassCriterion;
		}
		if (hiveMultiClassCriterion.getCriterionClass().isAssignableFrom(criterionClass)) {
			return hiveMultiClassCriterion;
		}

		// No Hive evaluator handles this criterion class, so error 1250 is raised without an
		// operator reference.
		throw new UserError(null, 1250, criterionClass);
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Reports VERSION_WITHOUT_BINOMINAL as the one behaviour change, the same boundary tested
		// in supportsCapability and the Hive evaluator.
		return new OperatorVersion[]{VERSION_WITHOUT_BINOMINAL};
	}

}
