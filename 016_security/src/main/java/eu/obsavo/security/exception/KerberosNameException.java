/*
 * Unchecked error raised when a client principal cannot be mapped to a Hadoop user name.
 */
package eu.obsavo.security.exception;

public class KerberosNameException extends RuntimeException {
    private static final long serialVersionUID = -5804405038830387908L;

    private static String MESSAGE = "Could not translate client principal to Hadoop username";

    public KerberosNameException() {
        super(MESSAGE);
    }

    public KerberosNameException(Throwable cause) {
        // A null cause leaves the plain message; otherwise the cause's message is appended after a
        // colon.
        super(MESSAGE + (cause == null ? "" : ": " + cause.getMessage()), cause);
    }
}
