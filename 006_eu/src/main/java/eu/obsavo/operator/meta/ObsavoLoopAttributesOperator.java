/*
 * Runs a subprocess once for each attribute selected from the first input, exposing the current
 * attribute name as a value and, optionally, as a macro. Inputs are first converted to
 * HadoopExampleSet where possible. The loop then runs either in parallel on cloned operators, each
 * fed fresh copies of the inputs, or sequentially, where reuse_results makes one iteration's
 * outputs the next one's inputs. Results are collected for every iteration or, with reuse, only
 * the last iteration's outputs are delivered. A parameter observer keeps the output extender's
 * mode in step with that choice. getDataCopy materializes HadoopExampleSet inputs before branching
 * unless do_not_materialize is set.
 */
package eu.obsavo.operator.meta;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.concurrency.tools.ConcurrencyTools;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ValueString;
import com.solrevex.operator.concurrency.internal.ParallelOperatorChain;
import com.solrevex.operator.ports.CollectingOrIteratingPortPairExtender;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OrderPreservingPortPairExtender;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoViewState;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.ObsavoOutputPortsImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@LicenseLevel(productId = "obsavo", precedence = 2000000, i18nKey = "obsavo_op")
public class ObsavoLoopAttributesOperator extends ParallelOperatorChain implements ObsavoViewState {

	public static final String PARAMETER_ENABLE_PARALLEL_EXECUTION = "enable_parallel_execution";
	public static final String PARAMETER_ATTRIBUTE_MACRO = "attribute_name_macro";
	public static final String PARAMETER_REUSE_RESULTS = "reuse_results";
	public static final String PARAMETER_DO_NOT_MATERIALIZE = "do_not_materialize";

	/**
	 * Name of the attribute in the current iteration; it is null before the first one. In parallel
	 * mode it is set on each clone instead of on this operator.
	 */
	private String currentName = null;
	/**
	 * Keeps input order; the first pair's port is the one the attribute selector reads from.
	 */
	private final OrderPreservingPortPairExtender inputPortPairExtender = new OrderPreservingPortPairExtender("input",
			getInputPorts(), getSubprocess(0).getInnerSources());
	private final CollectingOrIteratingPortPairExtender outputPortPairExtender = new CollectingOrIteratingPortPairExtender(
			"output", getSubprocess(0).getInnerSinks(), getOutputPorts());

	private ObsavoAttributeSubsetSelector attributeSelector;

	public ObsavoLoopAttributesOperator(OperatorDescription description) {
		super(description, "Loop Attributes");
		inputPortPairExtender.start();
		outputPortPairExtender.start();
		// Relies on start() having created at least one managed pair, so that index 0 exists.
		attributeSelector = new ObsavoAttributeSubsetSelector(this, inputPortPairExtender.getManagedPairs().get(0)
				.getInputPort());

		getTransformer().addRule(inputPortPairExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputPortPairExtender.makePassThroughRule());

		getParameters().addObserver(new Observer<String>() {

			@Override
			public void update(Observable<String> observable, String arg) {
				// Reuse sends a single final result per output, so the extender is set to
				// iterating mode; otherwise it collects one result per iteration.
				outputPortPairExtender
						.setOutputMode(getParameterAsBoolean(PARAMETER_REUSE_RESULTS)
								? CollectingOrIteratingPortPairExtender.PortOutputMode.ITERATING
								: CollectingOrIteratingPortPairExtender.PortOutputMode.COLLECTING);
			}
		}, false);

		// Reports currentName, so it shows the attribute of the iteration in progress.
		addValue(new ValueString("attribute_name", "The number of the current feature.") {

			@Override
			public String getStringValue() {
				return currentName;
			}
		});
	}

	/**
	 * Filled at the start of doWork and read by both loop variants; this is state shared between
	 * the two.
	 */
	private List<IOObject> convertedInputs;

	public IOObject tryToConvertToHesFromInputPort(InputPort port, boolean force) throws OperatorException {
		// With force, getData demands an ExampleSet from the port; without it, a missing input
		// yields null, which is returned unchanged.
		IOObject ioObject = force ? port.getData(ExampleSet.class) : port.getAnyDataOrNull();
		if (ioObject instanceof ExampleSet) {
			// If conversion yields null, the original example set is returned unchanged; objects
			// that are not example sets are never converted.
			HadoopExampleSet hes = HiveImport.convert(ioObject, this);
			if (hes != null) {
				hes.reloadViewStateOperators();
				return hes;
			}
		}
		return ioObject;
	}

	@Override
	public void doWork() throws OperatorException {

		boolean executeParallely = checkParallelizability();

		// Clears results from a previous run before this run collects new ones.
		outputPortPairExtender.reset();

		convertedInputs = new ArrayList<>();
		for (PortPairExtender.PortPair pp : inputPortPairExtender.getManagedPairs()) {
			// Only the first input is forced, because the list is still empty for it; later inputs
			// are optional.
			convertedInputs.add(tryToConvertToHesFromInputPort(pp.getInputPort(), convertedInputs.isEmpty()));
		}

		final Set<Attribute> selectedAttributes = attributeSelector.getAttributeSubset(
				(HadoopExampleSet) convertedInputs.get(0), false);
		// One progress step per selected attribute; for example, 4 attributes give a total of 4,
		// stepped once after each iteration.
		getProgress().setTotal(selectedAttributes.size());
		// the progress does not check for stop
		getProgress().setCheckForStop(false);

		if (executeParallely) {
			performParallelLoop(selectedAttributes);
		} else {
			performSynchronizedLoop(selectedAttributes);
		}

		getProgress().complete();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Order of the list: selector parameters, the macro, reuse_results, the inherited types,
		// then do_not_materialize.
		List<ParameterType> types = new LinkedList<>();

		types.addAll(attributeSelector.getParameterTypes());

		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_MACRO,
				"Name of a macro that will contain the current attribute name. "
						+ "Can be left blank if no macro is needed.", "loop_attribute", false));

		ParameterType type = new ParameterTypeBoolean(PARAMETER_REUSE_RESULTS,
				"Set whether to reuse the results of each iteration as the input of the next iteration. "
						+ "If set to true, the output of each iteration is used as input for the next iteration. "
						+ "Enabling this parameter will force the operator to NOT run in a parallel fashion. "
						+ "If set to false, the input of each iteration will be the original input.", false, false);
		types.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);
		// Takes the first inherited type as the parallel execution parameter, so this depends on
		// the inherited list keeping it at index 0.
		ParameterType enableParallelExecutionType = superTypes.get(0);

		// parallel execution is only offered if the results are not reused
		enableParallelExecutionType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_REUSE_RESULTS,
				false, false));

		type = new ParameterTypeBoolean(PARAMETER_DO_NOT_MATERIALIZE,
				"If this expert parameter is set to true, the operator does not materialize the input "
						+ "data set before branching. Please read the operator help about this option.", false, true);
		// do_not_materialize is shown only while parallel execution is enabled, since only the
		// parallel loop materializes.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_PARALLEL_EXECUTION, false,
				true));
		types.add(type);

		return types;
	}

	@Override
	protected boolean checkParallelizability() {
		// Reusing results always forces the sequential loop, because each iteration then depends
		// on the previous one.
		return super.checkParallelizability() && !getParameterAsBoolean(PARAMETER_REUSE_RESULTS);
	}

	private void performParallelLoop(Set<Attribute> selectedAttributes) throws OperatorException {
		// The inputs are copied and materialized once here; each task below then takes its own
		// copy without materializing again.
		List<IOObject> inputData = getDataCopy(convertedInputs, true);

		final int numberOfIterations = selectedAttributes.size();
		boolean attributeMacro = isParameterSet(PARAMETER_ATTRIBUTE_MACRO);
		String iterationMacroName = getParameterAsString(PARAMETER_ATTRIBUTE_MACRO);

		int i = 0;
		List<Callable<List<IOObject>>> taskSet = new ArrayList<>();

		for (final Attribute attribute : selectedAttributes) {
			i++;
			// Each iteration runs on its own clone, so currentName, the ports and the macro do not
			// collide between tasks. Indices count from 1 and the last task is flagged; with 3
			// attributes, task 3 gets the flag.
			final ObsavoLoopAttributesOperator copy = (ObsavoLoopAttributesOperator) ConcurrencyTools.clone(this);
			Callable<List<IOObject>> singleTask = ConcurrencyExecutionServiceProvider.INSTANCE.getService()
					.prepareOperatorTask(getProcess(), copy, i, (i == numberOfIterations), new Callable<List<IOObject>>() {

						@Override
						public List<IOObject> call() throws Exception {
							copy.inputPortPairExtender.deliver(getDataCopy(inputData, false));
							copy.currentName = attribute.getName();
							if (attributeMacro) {
								copy.getProcess().getMacroHandler().addMacro(iterationMacroName, copy.currentName);
							}
							List<IOObject> result = copy.doIteration();
							// Progress is stepped on this operator, not on the clone, so the
							// shared total advances.
							getProgress().step();
							return result;
						}
					});
			taskSet.add(singleTask);
		}

		List<List<IOObject>> resultSet = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(
				this, taskSet);
		List<PortPairExtender.PortPair> managedPairs = outputPortPairExtender.getManagedPairs();

		// Each task's result list is written to the output pairs by position, with j restarting at
		// 0, and is then collected as one iteration.
		for (List<IOObject> singleResult : resultSet) {
			int j = 0;
			for (IOObject result : singleResult) {
				managedPairs.get(j++).getInputPort().receive(result);
			}
			outputPortPairExtender.collect();
		}
	}

	private void performSynchronizedLoop(Set<Attribute> selectedAttributes) throws ProcessStoppedException,
			OperatorException {
		// Without result reuse, each iteration receives its own copy of the converted inputs.
		List<IOObject> inputData = convertedInputs;
		// When reuse is off, this first delivery is replaced in every iteration by a fresh copy.
		inputPortPairExtender.deliver(inputData);

		boolean reuseResults = getParameterAsBoolean(PARAMETER_REUSE_RESULTS);
		boolean attributeMacro = isParameterSet(PARAMETER_ATTRIBUTE_MACRO);
		String iterationMacroName = getParameterAsString(PARAMETER_ATTRIBUTE_MACRO);

		List<IOObject> results = null;

		for (Attribute attribute : selectedAttributes) {
			if (!reuseResults) {
				inputPortPairExtender.deliver(getDataCopy(inputData, false));
			}
			currentName = attribute.getName();

			if (attributeMacro) {
				getProcess().getMacroHandler().addMacro(iterationMacroName, currentName);
			}

			results = doIteration();

			getProgress().step();

			if (reuseResults) {
				// The outputs go back by position as the next iteration's inputs; nothing is
				// collected in this mode.
				inputPortPairExtender.deliver(results);
			} else {
				outputPortPairExtender.collect();
			}
		}

		// results stays null when no attribute is selected, so in that case nothing is delivered.
		if (getParameterAsBoolean(PARAMETER_REUSE_RESULTS) && results != null) {
			List<PortPairExtender.PortPair> managedPairs = outputPortPairExtender.getManagedPairs();
			int j = 0; // port index
			for (IOObject singleResult : results) {
				managedPairs.get(j++).getOutputPort().deliver(singleResult);
			}
		}
	}

	/**
	 * Marks an iteration, executes the subprocess and reads every inner sink as an IOObject, one
	 * entry per output pair.
	 */
	private List<IOObject> doIteration() throws OperatorException {
		inApplyLoop();

		getSubprocess(0).execute();
		List<IOObject> results = outputPortPairExtender.getData(IOObject.class);

		return results;
	}

	@Override
	protected <T extends IOObject> T getDataCopy(IOObject input, boolean materializeIfPossible)
			throws UndefinedParameterError {
		// With materializeIfPossible false, as in the per-iteration copies, the input is not
		// materialized whatever this flag says.
		boolean doNotMaterialize = getParameterAsBoolean(PARAMETER_DO_NOT_MATERIALIZE);

		// materializing the input before branching
		if (input != null && input instanceof HadoopExampleSet) {
			HadoopExampleSet hes = ((HadoopExampleSet) input);
			if (materializeIfPossible && !doNotMaterialize) {
				try {
					// The view state operators are reloaded for materialization and always
					// released in finally, even when materialize throws.
					hes.reloadViewStateOperators();
					try {
						hes.materialize(KillableOperationWrapper.create(this));
					} finally {
						hes.releaseViewStateOperators(true);
					}
				} catch (OperatorException e) {
					// Wrapped as unchecked because this method may only throw
					// UndefinedParameterError.
					throw new RuntimeException(e);
				}
				// Marks the materialized table immutable, so copies made from it share an
				// unchanging table.
				hes.getHiveExampleTable().setImmutable(true);
			}
		}

		// Materialization has already been handled above, so the inherited copy is asked not to
		// materialize.
		T copied = super.getDataCopy(input, false);

		// registering the view state operators on the copied HES
		if (copied != null && copied instanceof HadoopExampleSet) {
			((HadoopExampleSet) copied).registerViewStateOperators(this, (HadoopExampleSet) input);
		}
		return copied;
	}

	/**
	 * Set from outside through setInViewState; it also makes isAnimating return true while the
	 * operator is not running.
	 */
	private boolean inViewState = false;

	@Override
	public boolean isInViewState() {
		return inViewState;
	}

	@Override
	public void setInViewState(boolean inViewState) {
		this.inViewState = inViewState;
	}

	public boolean isAnimating() {
		return isRunning() || inViewState;
	}

	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}

	protected OutputPorts createInnerSources(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		ObsavoOperator.checkNestUsage(this);
	}
}
