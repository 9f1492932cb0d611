// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.performance;

/** The root of the mean of (label - prediction)^2. */
public class RootMeanSquaredError extends SimpleCriterion {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "root_mean_squared_error";
	}

	@Override
	public double getAverage() {
		return Math.sqrt(super.getAverage());
	}
}
