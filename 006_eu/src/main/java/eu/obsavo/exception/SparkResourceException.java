package eu.obsavo.exception;

/**
 * A {@link SparkResourceException} occurs when Spark settings are invalid, i.e. Spark resources cannot be allocated on Hadoop cluster.
 *
 *
 */
public class SparkResourceException extends Exception {

	/**
	 * Carries only a message, with no cause.
	 */
	public SparkResourceException(String message) {
		super(message);
	}

}
