package eu.obsavo.exception;

/**
 * Wraps a checked exception of a low-level Hadoop/YARN call (made inside the Hadoop class loader)
 * into a runtime exception. The caller on the plug-in side restores it into its own class loader
 * by serialization, so the wrapped cause must be serializable.
 */
public class LowLevelExceptionWrapper extends RuntimeException {

	private static final long serialVersionUID = 3551187062871390215L;

	public LowLevelExceptionWrapper(String message, Throwable cause) {
		super(message, cause);
	}

}
