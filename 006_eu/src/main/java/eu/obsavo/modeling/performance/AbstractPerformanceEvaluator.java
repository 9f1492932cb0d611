package eu.obsavo.modeling.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the Hive performance evaluators: the user selects criteria (one boolean parameter per criterion name),
 * each is computed in Hive by the Hive criterion {@link #getHiveCriterion} gives for its class, and the results
 * are delivered together with the example set.
 */
public abstract class AbstractPerformanceEvaluator extends ObsavoOperator implements CapabilityProvider {

	public static final String PARAMETER_SKIP_UNDEFINED_LABELS = "skip_undefined_labels";
	public static final String PARAMETER_USE_EXAMPLE_WEIGHTS = "use_example_weights";

	private final InputPort exampleSetInput = getInputPorts().createPort("labelled data");
	private final OutputPort performanceOutput = getOutputPorts().createPort("performance");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public AbstractPerformanceEvaluator(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new ObsavoPrecondition(exampleSetInput));
		getTransformer().addRule(new GenerateNewMDRule(performanceOutput, IOObjectCollection.class));
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false));
	}

	/**
	 * One instance of every criterion this evaluator offers.
	 */
	public abstract List<PerformanceCriterion> getCriteria();

	protected abstract HiveMeasuredPerformance getHiveCriterion(Class<? extends PerformanceCriterion> criterionClass) throws UserError;

	protected abstract void checkCompatibility(ExampleSet exampleSet) throws OperatorException;

	/**
	 * One weight per class of the label, or null if the evaluator weighs no classes.
	 */
	protected abstract double[] getClassWeights(Attribute label) throws UndefinedParameterError;

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet hes = getHesFromInputPort(exampleSetInput);
		checkCompatibility(hes);
		boolean useWeights = getParameterAsBoolean(PARAMETER_USE_EXAMPLE_WEIGHTS);
		boolean skipUndefinedLabels = getParameterAsBoolean(PARAMETER_SKIP_UNDEFINED_LABELS);

		// The selected criteria, grouped by the Hive criterion that computes them (in selection order).
		Map<HiveMeasuredPerformance, List<PerformanceCriterion>> selected = new LinkedHashMap<>();
		for (PerformanceCriterion criterion : getCriteria()) {
			if (getParameterAsBoolean(criterion.getName())) {
				selected.computeIfAbsent(getHiveCriterion(criterion.getClass()), c -> new ArrayList<>()).add(criterion);
			}
		}
		if (selected.isEmpty()) {
			throw new OperatorException("No performance criterion selected.");
		}

		List<PerformanceCriterion> results = new ArrayList<>();
		for (Map.Entry<HiveMeasuredPerformance, List<PerformanceCriterion>> entry : selected.entrySet()) {
			List<HiveMeasuredPerformance> sameCreator = new ArrayList<>();
			for (HiveMeasuredPerformance other : selected.keySet()) {
				if (other.getCreatorClass() == entry.getKey().getCreatorClass()) {
					sameCreator.add(other);
				}
			}
			results.addAll(entry.getKey().create(this, sameCreator, entry.getValue(), hes, useWeights, skipUndefinedLabels));
		}
		performanceOutput.deliver(new IOObjectCollection<>(results));
		exampleSetOutput.deliver(hes);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		boolean first = true;
		for (PerformanceCriterion criterion : getCriteria()) {
			// The first criterion is selected by default, so the operator computes something as it is.
			types.add(new ParameterTypeBoolean(criterion.getName(), "The criterion " + criterion.getName() + ".", first, false));
			first = false;
		}
		types.add(new ParameterTypeBoolean(PARAMETER_SKIP_UNDEFINED_LABELS,
				"If set to true, examples with undefined labels or predictions are skipped.", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_USE_EXAMPLE_WEIGHTS,
				"If set to true, the example weights are used for the performance calculation.", true, false));
		return types;
	}

	@Override
	public int getCost() {
		return 1;
	}
}
