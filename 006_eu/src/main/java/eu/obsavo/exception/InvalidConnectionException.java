package eu.obsavo.exception;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.UserError;

import eu.obsavo.connections.ObsavoConnectionEntry;

/**
 * The fields of a connection entry have errors, so no connection can be made with it. Unrelated to
 * ConnectionException (a failed connection) and ObsavoConnectionEntryCreationException (an entry that could not be
 * read).
 */
public class InvalidConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String ERROR_KEY = "obsavo.invalid_connection";

	private final String connectionName;

	/** With the reasons the connection's fields are wrong (none: empty). */
	public InvalidConnectionException(ObsavoConnectionEntry entry, String reasons) {
		super("Invalid connection: " + (entry == null ? null : entry.getName()) + (reasons.isEmpty() ? "" : ": " + reasons));
		this.connectionName = entry == null ? null : entry.getName();
	}

	public String getConnectionName() {
		return connectionName;
	}

	/** Tells the user in a dialog that the connection has errors. */
	public void showErrorPopup() {
		SwingTools.showVerySimpleErrorMessage(ERROR_KEY, connectionName);
	}

	/** Ends the running operator with a user error naming the connection. */
	public void throwUserError() throws UserError {
		throw new UserError(null, this, ERROR_KEY, connectionName);
	}
}
