// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

/** Progress of a running operator: total and completed steps; stepping checks for a stop. */
public class OperatorProgress {

	private final Operator operator;
	private int total;
	private int completed;
	private boolean indeterminate = true;
	private boolean checkForStop = true;

	public OperatorProgress(Operator operator) {
		this.operator = operator;
	}

	public void setTotal(int total) {
		this.total = total;
		this.indeterminate = false;
	}

	public int getTotal() {
		return total;
	}

	public int getCompleted() {
		return completed;
	}

	public void setCompleted(int completed) throws ProcessStoppedException {
		this.completed = completed;
		if (checkForStop) {
			operator.checkForStop();
		}
	}

	public void step() throws ProcessStoppedException {
		step(1);
	}

	public void step(int steps) throws ProcessStoppedException {
		setCompleted(completed + steps);
	}

	public void complete() throws ProcessStoppedException {
		setCompleted(total);
	}

	public void reset() {
		completed = 0;
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public void setCheckForStop(boolean checkForStop) {
		this.checkForStop = checkForStop;
	}

	/** Completed share in percent, 0 when indeterminate. */
	public int getProgress() {
		return indeterminate || total <= 0 ? 0 : (int) Math.min(100, 100L * completed / total);
	}
}
