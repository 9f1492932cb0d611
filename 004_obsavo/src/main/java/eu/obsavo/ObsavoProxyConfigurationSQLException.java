/*
 * SQLException subtype that carries only a message, with no SQL state, vendor code or cause.
 */
package eu.obsavo;

import java.sql.SQLException;

public class ObsavoProxyConfigurationSQLException extends SQLException {
	private static final long serialVersionUID = 1L;

	public ObsavoProxyConfigurationSQLException(String message) {
		super(message);
	}
}
