/*
 * Base for Hive evaluators that compute a family of criteria at once. create turns the requested
 * input criteria into computed criterion objects for a Hadoop example set, and getCreatorClass
 * names the concrete evaluator class.
 */
package eu.obsavo.modeling.performance;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.PerformanceCriterion;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.List;

/**
 * Abstract class that calculates some kind of a performance on Hive.
 */
public abstract class HiveMeasuredPerformance extends HivePerformanceCriterion {

	public HiveMeasuredPerformance() {
		super();
	}

	public abstract List<PerformanceCriterion> create(ObsavoOperator op, List<HiveMeasuredPerformance> hivePerformanceCriteria, List<PerformanceCriterion> inputCriteria,
																					 HadoopExampleSet hes, boolean optionUseExampleWeights, boolean skipUndefinedLabels) throws OperatorException;

	public abstract Class<? extends HiveMeasuredPerformance> getCreatorClass();
}
