/*
 * Checked I/O exception type that carries only a message, with no wrapped cause.
 */
package eu.obsavo;

import java.io.IOException;

public class ObsavoProxyConfigurationIOException extends IOException {
	private static final long serialVersionUID = 1L;

	public ObsavoProxyConfigurationIOException(String message) {
		super(message);
	}
}
