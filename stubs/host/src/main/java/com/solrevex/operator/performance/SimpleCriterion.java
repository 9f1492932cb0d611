// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.performance;

/** A criterion averaging a deviation per example: sum of deviations by number (or weight) of examples. */
public abstract class SimpleCriterion extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	private double exampleCount;
	private double sum;
	private double squaresSum;

	@Override
	public double getAverage() {
		return exampleCount == 0 ? Double.NaN : sum / exampleCount;
	}
}
