/*
 * Holds a Spark job's final state and application id, either given directly or parsed from a
 * two-entry string array whose first entry must name a SparkFinalState constant and whose second
 * is the id.
 */
package eu.obsavo.spark;

import eu.obsavo.operator.spark.SparkTools;

/**
 * Results of the Spark job. Get the applicationID and finalState from the String array result.
 */
public class SparkJobResult {

	private final SparkTools.SparkFinalState finalState;
	private final String applicationId;

	public SparkJobResult(String[] result) {
		if (result.length != 2) {
			throw new IllegalArgumentException("Failed to parse Spark results.");
		}

		// valueOf matches case-sensitively, so anything but FAILED, SUCCEEDED or KILLED throws
		// IllegalArgumentException.
		finalState = SparkTools.SparkFinalState.valueOf(result[0]);
		applicationId = result[1];
	}

	public SparkJobResult(SparkTools.SparkFinalState finalState, String applicationId) {
		this.finalState = finalState;
		this.applicationId = applicationId;
	}

	public SparkTools.SparkFinalState getFinalState() {
		return finalState;
	}

	public String getApplicationId() {
		return applicationId;
	}
}
