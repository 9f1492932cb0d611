// Stand-in for the host application: estimates what an operator needs from the meta data at its input:
// runtime in value operations (examples x attributes) and memory in bytes (8 per value). Unknown sizes count 0.
package com.solrevex.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.annotation.ResourceConsumptionEstimator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.tools.AttributeSubsetSelector;

public final class OperatorResourceConsumptionHandler {

	private OperatorResourceConsumptionHandler() {}

	public static ResourceConsumptionEstimator getResourceConsumptionEstimator(InputPort port, Class<? extends Operator> operatorClass,
			AttributeSubsetSelector selector) {
		return new ResourceConsumptionEstimator() {

			private long values() {
				ExampleSetMetaData md = port.getMetaData(ExampleSetMetaData.class);
				if (md == null || md.getNumberOfExamples() == null || md.getNumberOfExamples().getNumber() == null) {
					return 0;
				}
				return (long) md.getNumberOfExamples().getNumber() * md.getAllAttributes().size();
			}

			@Override
			public long[] estimateRuntime() {
				return new long[] { values() };
			}

			@Override
			public long[] estimateMemoryConsumption() {
				return new long[] { values() * Double.BYTES };
			}
		};
	}
}
