package eu.obsavo.modeling.performance;

import com.solrevex.operator.performance.PerformanceCriterion;

import eu.obsavo.datahandler.hive.UDFSet;

/**
 * Computes one kind of SolreVex performance criterion on Hive. The evaluators pick the Hive criterion by the class
 * of the criterion the user selected.
 */
public abstract class HivePerformanceCriterion {

	public HivePerformanceCriterion() {
	}

	/**
	 * The SolreVex criterion class this Hive criterion computes.
	 */
	public abstract Class<? extends PerformanceCriterion> getCriterionClass();

	public boolean supports(Class<? extends PerformanceCriterion> criterionClass) {
		return getCriterionClass().isAssignableFrom(criterionClass);
	}

	public String getName() {
		return getCriterionClass().getSimpleName();
	}

	/**
	 * The UDFs the criterion's query calls (none by default).
	 */
	public UDFSet requiredUDFs() {
		return new UDFSet();
	}
}
