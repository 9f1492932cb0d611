/*
 * A partition result that also records the error message reported for that partition.
 */
package eu.obsavo.spark.hdfs.loop;

public class PartitionError extends PartitionResult {

	private final String errorMessage;

	public PartitionError(String partitionId, String errorMessage) {
		super(partitionId);
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
