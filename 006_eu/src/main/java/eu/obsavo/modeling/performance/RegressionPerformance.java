/*
 * Evaluates regression performance for data held in Hive, and only for numerical labels. A static
 * registry, filled once in a fixed order when the class loads, maps each requested criterion class
 * to the Hive implementation that computes it. getCriteria offers instances of the registered
 * simple criteria. checkCompatibility rejects example sets that are unlabelled, empty or have a
 * non-numerical label.
 */
package eu.obsavo.modeling.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 *   Hive performance evaluator for regression tasks (numerical label).
 *
 */
public class RegressionPerformance extends AbstractPerformanceEvaluator {

	/**
	 * Shared by every instance and by any subclass that registers more criteria; lookups scan it
	 * in insertion order.
	 */
	private static final List<HiveMeasuredPerformance> hiveCriteriaRegistry = new ArrayList<>();

	static {
		registerHiveCriterion(new HiveRootMeanSquaredError());
		registerHiveCriterion(new HiveAbsoluteError());
		registerHiveCriterion(new HiveRelativeError());
		registerHiveCriterion(new HiveLenientRelativeError());
		registerHiveCriterion(new HiveStrictRelativeError());
		registerHiveCriterion(new HiveSquaredError());
	}

	/**
	 * Appends without checking for duplicates, so a criterion class already supported by an
	 * earlier entry keeps resolving to that earlier entry.
	 */
	protected static void registerHiveCriterion(HiveMeasuredPerformance criterion) {
		hiveCriteriaRegistry.add(criterion);
	}

	/**
	 * Returns the first registered criterion whose supports() accepts the class, so registration
	 * order decides ties; when none matches, a UserError is thrown instead of returning null.
	 */
	@Override
	protected HiveMeasuredPerformance getHiveCriterion(Class<? extends PerformanceCriterion> criterionClass) throws UserError {
		for (HiveMeasuredPerformance hiveCriterion : hiveCriteriaRegistry) {
			if (hiveCriterion.supports(criterionClass)) {
				return hiveCriterion;
			}
		}
		throw new UserError(null, 1250, new Object[]{criterionClass});
	}

	/**
	 * The constructor of the {@link RegressionPerformance} class.
	 * @param description
	 */
	public RegressionPerformance(OperatorDescription description) {
		super(description);
	}

	/**
	 * This method returns a list of criteria which will be delivered by
	 * this evaluator: a new instance of every registered simple criterion.
	 */
	@Override
	public List<PerformanceCriterion> getCriteria() {
		List<PerformanceCriterion> performanceCriteria = new ArrayList<>();

		// Only HiveSimpleCriterion entries are offered; other registered criteria can still be
		// resolved through getHiveCriterion.
		for (HivePerformanceCriterion criterion : hiveCriteriaRegistry) {
			if (criterion instanceof HiveSimpleCriterion) {
				// Each criterion class is created reflectively through its no-argument
				// constructor; a failure is logged and that criterion is left out, so the list can
				// be shorter than the number of simple entries.
				try {
					performanceCriteria.add((PerformanceCriterion) criterion.getCriterionClass().newInstance());
				} catch (InstantiationException e) {
					LogService.getRoot().log(Level.SEVERE, "com.solrevex.operator.performance.PolynominalClassificationPerformanceEvaluator.instantiating_simple_criteria_classes_error", criterion.getCriterionClass());
				} catch (IllegalAccessException e) {
					LogService.getRoot().log(Level.SEVERE, "com.solrevex.operator.performance.PolynominalClassificationPerformanceEvaluator.instantiating_simple_criteria_classes_error", criterion.getCriterionClass());
				}
			}
		}
		return performanceCriteria;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Accepts numerical labels only, along with every listed attribute type, weighted examples
		// and missing values; any capability not listed falls to false.
		switch (capability) {
			case NUMERICAL_LABEL:
				return true;
			case BINOMINAL_LABEL:
			case POLYNOMINAL_LABEL:
			case ONE_CLASS_LABEL:
				return false;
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

	/**
	 * Returns an array with one weight for each class. Always returns null, regression has no class weights.
	 */
	@Override
	protected double[] getClassWeights(Attribute label) throws UndefinedParameterError {
		return null;
	}

	@Override
	protected void checkCompatibility(ExampleSet exampleSet) throws OperatorException {
		// The label is checked first because the numerical test below dereferences the label
		// attribute.
		Tools.isLabelled(exampleSet);
		Tools.isNonEmpty(exampleSet);

		Attribute label = exampleSet.getAttributes().getLabel();
		if (!label.isNumerical()) {
			throw new UserError(this, 101, "the calculation of performance criteria for classification tasks", label.getName());
		}
	}
}
