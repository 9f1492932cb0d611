/*
 * Loop operator whose branches get copies of the input, where HadoopExampleSet inputs are first
 * materialized and then marked immutable unless do_not_materialize is set. Each copy is linked to
 * the source's view state operators. The class also adds the Obsavo nest usage check, builds
 * Obsavo output ports and inner sources, and keeps a view-state flag that isAnimating combines
 * with the running state.
 */
package eu.obsavo.operator.meta;

import com.solrevex.extension.concurrency.operator.process_control.loops.LoopOperator;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoViewState;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.ObsavoOutputPortsImpl;

import java.util.List;

@LicenseLevel(productId = "obsavo", precedence = 2000000, i18nKey = "obsavo_op")
public class ObsavoLoopOperator extends LoopOperator implements ObsavoViewState {

	/**
	 * Must match the name of the inherited parallel execution parameter, since the
	 * do_not_materialize condition refers to it.
	 */
	public static final String PARAMETER_ENABLE_PARALLEL_EXECUTION = "enable_parallel_execution";
	public static final String PARAMETER_DO_NOT_MATERIALIZE = "do_not_materialize";

	public ObsavoLoopOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		ObsavoOperator.checkNestUsage(this);
	}

	/**
	 * Outer output ports and inner sources are built as ObsavoOutputPortsImpl.
	 */
	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}

	protected OutputPorts createInnerSources(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}

	@Override
	protected <T extends IOObject> T getDataCopy(IOObject input, boolean materializeIfPossible)
			throws UndefinedParameterError {
		// Read on every copy, even when the input is not a HadoopExampleSet.
		boolean doNotMaterialize = getParameterAsBoolean(PARAMETER_DO_NOT_MATERIALIZE);

		// materializing the input before branching
		if (input != null && input instanceof HadoopExampleSet) {
			HadoopExampleSet hes = ((HadoopExampleSet) input);
			// Both conditions must hold: the caller asks for materialization and
			// do_not_materialize is false.
			if (materializeIfPossible && !doNotMaterialize) {
				try {
					hes.reloadViewStateOperators();
					try {
						hes.materialize(KillableOperationWrapper.create(this));
					} finally {
						// Runs even when materialize fails, so reloaded view state operators are
						// never left held.
						hes.releaseViewStateOperators(true);
					}
				} catch (OperatorException e) {
					// The only checked exception this method may throw is UndefinedParameterError,
					// so OperatorException is wrapped.
					throw new RuntimeException(e);
				}
				hes.getHiveExampleTable().setImmutable(true);
			}
		}

		// Materialization is already done, so the inherited copy runs with it turned off.
		T copied = super.getDataCopy(input, false);

		// registering the view state operators on the copied HES
		if (copied != null && copied instanceof HadoopExampleSet) {
			((HadoopExampleSet) copied).registerViewStateOperators(this, (HadoopExampleSet) input);
		}
		return copied;

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeBoolean(PARAMETER_DO_NOT_MATERIALIZE,
				"If this expert parameter is set to true, the operator does not materialize the input "
						+ "data set before branching. Please read the operator help about this option.", false, true);
		// The parameter is visible only while parallel execution is enabled.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_PARALLEL_EXECUTION, false,
				true));
		types.add(type);

		return types;
	}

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
		// True while the operator runs or while the view-state flag is set.
		return this.isRunning() || inViewState;
	}
}
