package eu.obsavo.exception;

import java.util.List;

/**
 * This error occurs when a Spark-Submit command fails with a non-zero return code.
 *
 */
public class SparkSubmitExecuteFailedException extends ObsavoProxyAppServerResponseException {

	private static final String ERROR_ID = "obsavo_proxy.submit_failed";

	private final int exitCode;

	/**
	 * Creates a new {@link SparkSubmitExecuteFailedException} with the given exit code
	 *
	 * @param exitCode
	 * 		the exit code
	 */
	public SparkSubmitExecuteFailedException(final int exitCode) {
		// Status 200 with no response payload. The failure is described by exitCode alone.
		super(200, "Received non-zero exit code", null, null);
		this.exitCode = exitCode;
	}

	/**
	 * Replaces status and response, so the log parameters become [message, exitCode], for example
	 * [message, 1].
	 */
	@Override
	public List<Object> getChildLogParameters() {
		return List.of(exitCode);
	}

	@Override
	public String getErrorId() {
		return ERROR_ID;
	}
}
