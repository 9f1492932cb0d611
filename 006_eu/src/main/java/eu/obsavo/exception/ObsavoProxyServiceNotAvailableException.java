package eu.obsavo.exception;

/**
 * This error occurs when Obsavo proxy appserver service does not respond.
 *
 */
public class ObsavoProxyServiceNotAvailableException extends Exception implements I18nError {

	private static final String ERROR_ID = "obsavo_proxy.service_not_available";

	/**
	 * Creates a new {@link ObsavoProxyServiceNotAvailableException} with exception as cause
	 *
	 * @param exception
	 * 		the cause
	 */
	public ObsavoProxyServiceNotAvailableException(final Exception exception) {
		super(exception);
	}

	@Override
	public String getErrorId() {
		return ERROR_ID;
	}

	/**
	 * Same shape as ObsavoProxyAppServerException: the cause's message, then the cause. The
	 * constructor's exception must not be null.
	 */
	@Override
	public Object[] getLogParameters() {
		Throwable cause = getCause();
		return new Object[]{cause.getMessage(), cause};
	}
}
