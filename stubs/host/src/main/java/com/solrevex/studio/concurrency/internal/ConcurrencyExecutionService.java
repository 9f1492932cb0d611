// Stand-in for the host application: runs the tasks of operators that work in parallel. Without a paid
// licence the host has one logical processor (LicenseConstants.LOGICAL_PROCESSOR_CONSTRAINT), so the tasks
// run one after the other, in order, in the calling thread.
package com.solrevex.studio.concurrency.internal;

import com.solrevex.Process;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ConcurrencyExecutionService {

	/**
	 * Wraps the task of an operator copy: while it runs, a copy that belongs to no process is placed in the
	 * process beside its original (the operator of its name, not connected) so that it sees the process, its
	 * macros and the operators that enclose the original; it is taken out again after its task.
	 */
	public <T> Callable<T> prepareOperatorTask(Process process, Operator copy, int iteration, boolean lastIteration, Callable<T> task) {
		return () -> {
			if (process == null || copy.getProcess() != null) {
				return task.call();
			}
			Operator original = process.getOperator(copy.getName());
			ExecutionUnit unit = original != null ? original.getExecutionUnit() : process.getRootOperator().getSubprocess(0);
			unit.addOperator(copy);
			try {
				return task.call();
			} finally {
				unit.removeOperator(copy);
			}
		};
	}

	/** Runs the tasks in order and returns their results in that order; stops when the process is stopped. */
	public <T> List<T> executeOperatorTasks(Operator operator, List<Callable<T>> tasks) throws OperatorException {
		List<T> results = new ArrayList<>(tasks.size());
		for (Callable<T> task : tasks) {
			operator.checkForStop();
			try {
				results.add(task.call());
			} catch (OperatorException e) {
				throw e;
			} catch (Exception e) {
				throw new OperatorException("A parallel task of " + operator.getName() + " failed: " + e.getMessage(), e);
			}
		}
		return results;
	}
}
