// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.annotation;

/** Estimates what an operator needs (CPU, memory) from its input. */
public interface ResourceConsumptionEstimator {

	long[] estimateRuntime();

	long[] estimateMemoryConsumption();
}
