// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.performance;

import com.solrevex.operator.AbstractIOObject;

/** A measure of how well predictions match the labels. */
public abstract class PerformanceCriterion extends AbstractIOObject {

	private static final long serialVersionUID = 1L;

	@Override
	public abstract String getName();

	/** The value of the measure, NaN if nothing was counted. */
	public abstract double getAverage();

	@Override
	public String toString() {
		return getName() + ": " + getAverage();
	}
}
