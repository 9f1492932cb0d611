package eu.obsavo.exception;

/**
 * An action on the cluster through the Hadoop context (login, Spark submit) failed. The cause says why; callers
 * inspect it.
 */
public class HadoopContextActionFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public HadoopContextActionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
