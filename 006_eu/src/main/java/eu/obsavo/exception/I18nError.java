package eu.obsavo.exception;

/**
 * An error whose user-facing text comes from the error bundle: an identifier and the arguments the text is
 * filled with.
 */
public interface I18nError {

	/** The identifier of the error text, as used by UserError. */
	String getErrorId();

	/** The arguments of the error text. */
	default Object[] getLogParameters() {
		return new Object[0];
	}

	/** The full key of the error text in the user error bundle. */
	default String getLongErrorId() {
		return "error." + getErrorId() + ".message";
	}
}
