// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.solrevex.MacroHandler;
import com.solrevex.Process;
import com.solrevex.operator.annotation.ResourceConsumptionEstimator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.impl.InputPortsImpl;
import com.solrevex.operator.ports.impl.OutputPortsImpl;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.AbstractParameterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.tools.LogService;

/**
 * A step of a process: typed parameters, input and output ports, meta data rules, and doWork(). It runs
 * inside an execution unit of an operator chain; the process is that of the root operator.
 */
public abstract class Operator extends AbstractParameterHandler {

	private static final OperatorVersion LATEST_VERSION = new OperatorVersion(99, 0, 0);

	private final OperatorDescription description;
	private String name;
	private boolean enabled = true;
	private boolean running;
	private ExecutionUnit enclosingExecutionUnit;
	private OperatorVersion compatibilityLevel;
	private final boolean[] breakpoints = new boolean[2];
	private final List<ProcessSetupError> errors = new LinkedList<>();
	private final Map<String, Value> values = new LinkedHashMap<>();
	private final OperatorProgress progress = new OperatorProgress(this);
	private final MDTransformer transformer = new MDTransformer();

	private final PortOwner portOwner = new PortOwner() {

		@Override
		public Operator getOperator() {
			return Operator.this;
		}

		@Override
		public String getName() {
			return Operator.this.getName();
		}

		@Override
		public ExecutionUnit getConnectionContext() {
			return Operator.this.getExecutionUnit();
		}
	};

	private final InputPorts inputPorts;
	private final OutputPorts outputPorts;

	public Operator(OperatorDescription description) {
		this.description = description;
		this.name = description == null ? getClass().getSimpleName() : description.getName();
		this.inputPorts = createInputPorts(portOwner);
		this.outputPorts = createOutputPorts(portOwner);
	}

	protected InputPorts createInputPorts(PortOwner portOwner) {
		return new InputPortsImpl(portOwner);
	}

	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new OutputPortsImpl(portOwner);
	}

	// ---- identity ----

	public String getName() {
		return name;
	}

	/** Renames, keeping the name unique within the execution unit; returns the name given. */
	public String rename(String newName) {
		this.name = enclosingExecutionUnit == null ? newName : enclosingExecutionUnit.uniqueName(newName, this);
		return this.name;
	}

	public OperatorDescription getOperatorDescription() {
		return description;
	}

	public String getOperatorClassName() {
		return description == null ? getClass().getName() : description.getKey();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRunning() {
		return running;
	}

	/** The version set, else the newest behaviour (a version above all the program names). */
	public OperatorVersion getCompatibilityLevel() {
		return compatibilityLevel == null ? LATEST_VERSION : compatibilityLevel;
	}

	public void setCompatibilityLevel(OperatorVersion compatibilityLevel) {
		this.compatibilityLevel = compatibilityLevel;
	}

	/** Versions after which the operator behaves differently; none by default. */
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[0];
	}

	// ---- placement ----

	public ExecutionUnit getExecutionUnit() {
		return enclosingExecutionUnit;
	}

	void setEnclosingExecutionUnit(ExecutionUnit unit) {
		this.enclosingExecutionUnit = unit;
	}

	public OperatorChain getParent() {
		return enclosingExecutionUnit == null ? null : enclosingExecutionUnit.getEnclosingOperator();
	}

	/** The process of the root operator above this one, null when not in a process. */
	public Process getProcess() {
		OperatorChain parent = getParent();
		return parent == null ? null : parent.getProcess();
	}

	public PortOwner getPortOwner() {
		return portOwner;
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	/** Removes the operator from its execution unit, disconnecting its ports. */
	public void remove() {
		inputPorts.disconnectAll();
		outputPorts.disconnectAll();
		if (enclosingExecutionUnit != null) {
			enclosingExecutionUnit.removeOperator(this);
		}
	}

	/** Removes the operator, keeping only connections to the given operators (which move along). */
	public void removeAndKeepConnections(List<Operator> keepConnectionsTo) {
		for (InputPort in : inputPorts.getAllPorts()) {
			if (in.isConnected() && !keepConnectionsTo.contains(in.getSource().getPorts().getOwner().getOperator())) {
				in.disconnect();
			}
		}
		for (OutputPort out : outputPorts.getAllPorts()) {
			if (out.isConnected() && !keepConnectionsTo.contains(out.getDestination().getPorts().getOwner().getOperator())) {
				out.disconnect();
			}
		}
		if (enclosingExecutionUnit != null) {
			enclosingExecutionUnit.removeOperator(this);
		}
	}

	/** A new operator of the same description with the given name (this one's if empty) and parameter values. */
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		try {
			Operator clone = description.createOperatorInstance();
			clone.name = name == null || name.isEmpty() ? this.name : name;
			clone.enabled = enabled;
			clone.compatibilityLevel = compatibilityLevel;
			for (String key : getParameters().getKeys()) {
				if (getParameters().isSpecified(key)) {
					clone.getParameters().setParameter(key, getParameters().getParameterAsSpecified(key));
				}
			}
			return clone;
		} catch (OperatorCreationException e) {
			throw new IllegalStateException("Cannot clone operator " + this.name + ": " + e.getMessage(), e);
		}
	}

	// ---- parameters ----

	/** The handler of this operator's parameters: the operator itself. */
	public ParameterHandler getParameterHandler() {
		return this;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		return new LinkedList<>();
	}

	/** The value (or default) with macros of the process replaced. */
	@Override
	public String getParameter(String key) throws UndefinedParameterError {
		String value;
		try {
			value = getParameters().getParameter(key);
		} catch (UndefinedParameterError e) {
			throw new UndefinedParameterError(key, this);
		}
		Process process = getProcess();
		ParameterType type = getParameters().getParameterType(key);
		if (value != null && process != null && type != null) {
			MacroHandler mh = process.getMacroHandler();
			value = type.substituteMacros(value, mh);
			value = type.substitutePredefinedMacros(value, this);
		}
		return value;
	}

	/** The parameter's value as the absolute location of a repository folder. */
	public RepositoryLocation getParameterAsRepositoryLocationFolder(String key) throws UserError {
		String value = getParameterAsString(key);
		try {
			return new RepositoryLocationBuilder().withLocationType(RepositoryLocationType.FOLDER).buildFromAbsoluteLocation(value);
		} catch (MalformedRepositoryLocationException e) {
			throw new UserError(this, e, 319, value, e.getMessage());
		}
	}

	// ---- execution ----

	/** The operator's work: read inputs, deliver outputs. Nothing by default. */
	public void doWork() throws OperatorException {
	}

	/** Runs doWork, telling the process's listeners before and after. */
	public void execute() throws OperatorException {
		Process process = getProcess();
		checkForStop();
		if (process != null) {
			process.fireProcessStartedOperator(this);
		}
		running = true;
		try {
			doWork();
		} catch (UserError e) {
			if (e.getOperator() == null) {
				e.setOperator(this);
			}
			throw e;
		} finally {
			running = false;
		}
		if (process != null) {
			process.fireProcessFinishedOperator(this);
		}
	}

	/** Called for all operators when the process starts. */
	public void processStarts() throws OperatorException {
	}

	/** Called for all operators when the process has finished. */
	public void processFinished() throws OperatorException {
	}

	public void checkForStop() throws ProcessStoppedException {
		Process process = getProcess();
		if (process != null && process.shouldStop()) {
			throw new ProcessStoppedException(this);
		}
	}

	public OperatorProgress getProgress() {
		return progress;
	}

	/** No estimate of the resources the operator needs. */
	public ResourceConsumptionEstimator getResourceConsumptionEstimator() {
		return null;
	}

	public boolean producesOutput(Class<? extends IOObject> outputClass) {
		return true;
	}

	public boolean shouldAutoConnect(OutputPort port) {
		return true;
	}

	public boolean hasBreakpoint(int position) {
		return breakpoints[position];
	}

	public void setBreakpoint(int position, boolean on) {
		breakpoints[position] = on;
	}

	public void addValue(Value value) {
		values.put(value.getKey(), value);
	}

	public Value getValue(String key) {
		return values.get(key);
	}

	// ---- meta data and setup errors ----

	/**
	 * Clears errors, checks the preconditions of the inputs against what arrived, applies the
	 * transformation rules (they deliver to the outputs) and then performAdditionalChecks().
	 */
	public void transformMetaData() {
		errors.clear();
		for (InputPort in : inputPorts.getAllPorts()) {
			in.clear(Port.CLEAR_META_DATA_ERRORS);
		}
		for (OutputPort out : outputPorts.getAllPorts()) {
			out.clear(Port.CLEAR_META_DATA_ERRORS);
		}
		if (!enabled) {
			return;
		}
		inputPorts.checkPreconditions();
		transformer.transformMetaData();
		performAdditionalChecks();
	}

	/** Hook for further setup checks, adding errors with addError. */
	protected void performAdditionalChecks() {
	}

	public void addError(ProcessSetupError error) {
		errors.add(error);
	}

	/** Setup errors of the operator and of its ports. */
	public List<ProcessSetupError> getErrorList() {
		List<ProcessSetupError> all = new ArrayList<>(errors);
		for (InputPort in : inputPorts.getAllPorts()) {
			all.addAll(in.getErrors());
		}
		for (OutputPort out : outputPorts.getAllPorts()) {
			all.addAll(out.getErrors());
		}
		return all;
	}

	// ---- logging ----

	public Logger getLogger() {
		return LogService.getRoot();
	}

	public void log(String message) {
		getLogger().info(getName() + ": " + message);
	}

	/** Levels as in the host's log service: 5 and above error, 4 warning, 3 note, below fine. */
	public void log(String message, int level) {
		Level l = level >= 5 ? Level.SEVERE : level == 4 ? Level.WARNING : level == 3 ? Level.INFO : Level.FINE;
		getLogger().log(l, getName() + ": " + message);
	}

	public void logNote(String message) {
		getLogger().info(getName() + ": " + message);
	}

	public void logWarning(String message) {
		getLogger().warning(getName() + ": " + message);
	}

	public void logError(String message) {
		getLogger().severe(getName() + ": " + message);
	}

	@Override
	public String toString() {
		return name + " (" + getOperatorClassName() + ")";
	}
}
