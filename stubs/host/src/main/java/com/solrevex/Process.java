// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.OperatorService;

/**
 * A process: a root operator (one subprocess) with its macros. run() passes the meta data through,
 * runs the root operator and returns what arrived at its result ports.
 */
public class Process {

	public static final int PROCESS_STATE_UNKNOWN = -1;
	public static final int PROCESS_STATE_STOPPED = 0;
	public static final int PROCESS_STATE_PAUSED = 1;
	public static final int PROCESS_STATE_RUNNING = 2;

	private ProcessRootOperator rootOperator;
	private final MacroHandler macroHandler = new MacroHandler(this);
	private final List<ProcessStateListener> stateListeners = new ArrayList<>();
	private volatile int state = PROCESS_STATE_STOPPED;
	private RepositoryLocation repositoryLocation;
	private Object repositoryAccessor;

	public Process() {
		try {
			setRootOperator(OperatorService.createOperator(ProcessRootOperator.class));
		} catch (OperatorCreationException e) {
			throw new IllegalStateException("Cannot create the root operator", e);
		}
	}

	public ProcessRootOperator getRootOperator() {
		return rootOperator;
	}

	public void setRootOperator(ProcessRootOperator root) {
		if (rootOperator != null) {
			rootOperator.setProcess(null);
		}
		rootOperator = root;
		root.setProcess(this);
	}

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}

	/** The root and all operators inside it. */
	public List<Operator> getAllOperators() {
		List<Operator> all = new ArrayList<>();
		all.add(rootOperator);
		all.addAll(rootOperator.getAllInnerOperators());
		return all;
	}

	public Operator getOperator(String name) {
		for (Operator op : getAllOperators()) {
			if (op.getName().equals(name)) {
				return op;
			}
		}
		return null;
	}

	public RepositoryLocation getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setProcessLocation(RepositoryLocation location) {
		this.repositoryLocation = location;
	}

	/** What repository calls are made through (none in the stand-in). */
	public Object getRepositoryAccessor() {
		return repositoryAccessor;
	}

	public void setRepositoryAccessor(Object repositoryAccessor) {
		this.repositoryAccessor = repositoryAccessor;
	}

	/** Passes meta data through all operators (checking preconditions, collecting setup errors). */
	public void checkProcess() {
		rootOperator.transformMetaData();
	}

	/** Checks the process (meta data), runs it and returns the data at the result ports. */
	public IOContainer run() throws OperatorException {
		checkProcess();
		return execute();
	}

	/** Runs the process without checking it first; returns the data at the result ports. */
	public IOContainer execute() throws OperatorException {
		state = PROCESS_STATE_RUNNING;
		fireStateChange();
		for (ProcessListener l : rootOperator.getProcessListeners()) {
			l.processStarts(this);
		}
		try {
			rootOperator.processStarts();
			rootOperator.execute();
			rootOperator.processFinished();
			return rootOperator.getResults(false);
		} finally {
			state = PROCESS_STATE_STOPPED;
			fireStateChange();
			for (ProcessListener l : rootOperator.getProcessListeners()) {
				l.processEnded(this);
			}
		}
	}

	/** Asks the running operators to stop (at their next checkForStop). */
	public void stop() {
		state = PROCESS_STATE_STOPPED;
		fireStateChange();
	}

	public void pause() {
		state = PROCESS_STATE_PAUSED;
		fireStateChange();
	}

	public void resume() {
		state = PROCESS_STATE_RUNNING;
		fireStateChange();
	}

	public int getProcessState() {
		return state;
	}

	/** Whether operators should stop: the process was stopped while running operators. */
	public boolean shouldStop() {
		return state == PROCESS_STATE_STOPPED && rootOperator.isRunning();
	}

	/** Listeners are kept by the root operator. */
	public void addProcessListener(ProcessListener listener) {
		rootOperator.addProcessListener(listener);
	}

	public void removeProcessListener(ProcessListener listener) {
		rootOperator.removeProcessListener(listener);
	}

	public void addProcessStateListener(ProcessStateListener listener) {
		stateListeners.add(listener);
	}

	public void removeProcessStateListener(ProcessStateListener listener) {
		stateListeners.remove(listener);
	}

	private void fireStateChange() {
		for (ProcessStateListener l : new ArrayList<>(stateListeners)) {
			switch (state) {
			case PROCESS_STATE_RUNNING:
				l.started(this);
				break;
			case PROCESS_STATE_PAUSED:
				l.paused(this);
				break;
			default:
				l.stopped(this);
			}
		}
	}

	public void fireProcessStartedOperator(Operator op) {
		for (ProcessListener l : rootOperator.getProcessListeners()) {
			l.processStartedOperator(this, op);
		}
	}

	public void fireProcessFinishedOperator(Operator op) {
		for (ProcessListener l : rootOperator.getProcessListeners()) {
			l.processFinishedOperator(this, op);
		}
	}

	/** The charset named, the platform default for null, empty or "SYSTEM". */
	public static Charset getEncoding(String encoding) {
		if (encoding == null || encoding.trim().isEmpty() || "SYSTEM".equals(encoding)) {
			return Charset.defaultCharset();
		}
		return Charset.forName(encoding.trim());
	}

	@Override
	public String toString() {
		return "Process " + rootOperator.getName();
	}
}
