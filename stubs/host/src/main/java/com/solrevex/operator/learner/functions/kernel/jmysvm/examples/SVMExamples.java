// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.kernel.jmysvm.examples;

import java.io.Serializable;
import java.util.Map;

/** The training examples of a kernel model; kept here: mean and variance per attribute index (for scaling). */
public class SVMExamples implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Mean and variance of an attribute. */
	public static class MeanVariance implements Serializable {

		private static final long serialVersionUID = 1L;

		private final double mean;
		private final double variance;

		public MeanVariance(double mean, double variance) {
			this.mean = mean;
			this.variance = variance;
		}

		public double getMean() {
			return mean;
		}

		public double getVariance() {
			return variance;
		}
	}

	private final Map<Integer, MeanVariance> meanVariances;

	public SVMExamples(Map<Integer, MeanVariance> meanVariances) {
		this.meanVariances = meanVariances;
	}

	/** By index of the regular attribute. */
	public Map<Integer, MeanVariance> getMeanVariances() {
		return meanVariances;
	}
}
