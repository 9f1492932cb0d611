package eu.obsavo.exception;

/**
 * This error occurs when Obsavo proxy appserver communication fails
 *
 */
public class ObsavoProxyAppServerException extends Exception implements I18nError {

	private static final String ERROR_ID = "obsavo_proxy.request";

	/**
	 * Creates a new {@link ObsavoProxyAppServerException} with exception as cause
	 *
	 * @param exception
	 * 		the cause
	 */
	public ObsavoProxyAppServerException(final Exception exception) {
		super(exception);
	}

	@Override
	public String getErrorId() {
		return ERROR_ID;
	}

	/**
	 * The constructor's exception must not be null, because its message is read here. It is passed
	 * both as text and as the throwable itself.
	 */
	@Override
	public Object[] getLogParameters() {
		Throwable cause = getCause();
		return new Object[]{cause.getMessage(), cause};
	}
}
