package eu.obsavo.connections.service;

import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.ProgressListener;

import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.ConnectionException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service class for initializing and retrieving Obsavo connection datas.
 */
public class ObsavoConnectionService {

	/**
	 * These levels are passed to the connection log unchanged.
	 */
	public static final int LEVEL_NOTE = 2;
	public static final int LEVEL_INFO = 4;
	public static final int LEVEL_WARNING = 5;
	public static final int LEVEL_ERROR = 8;

	/**
	 * Known cause types get their fully qualified class name shortened in dialog messages.
	 */
	public static final Set<Class<? extends Throwable>> LOG_KNOWN_EXCEPTION_CLASSES;

	/**
	 * volatile is needed so the double-checked lock in getInstance never publishes a partly
	 * constructed instance.
	 */
	private static volatile ObsavoOnSiteConnectionService instance = null;
	static {
		List<Class<? extends Throwable>> knownViewClasses = Arrays.asList(
				ConnectionException.class,
				OperatorException.class
		);
		LOG_KNOWN_EXCEPTION_CLASSES = Collections.unmodifiableSet(new HashSet<>(knownViewClasses));
	}
	/**
	 * Return the currently deployed Obsavo connection service.
	 *
	 * @return the connection service
	 */
	public static ObsavoOnSiteConnectionService getInstance() {
		if (instance == null) {
			synchronized (ObsavoConnectionService.class) {
				if (instance == null) {
					instance = new ObsavoOnSiteConnectionService();
				}
			}
		}
		return instance;
	}

	/**
	 * Log the given exception with high priority (error) along with standard error message.
	 *
	 * @param connectionException data connection error exception
	 */
	public static void logException(boolean logToDialog, ConnectionException connectionException) {
		if (logToDialog) {
			Throwable cause = connectionException.getCause();
			if (cause != null) {
				String causeString = cause.toString();
				// isAssignableFrom also matches subclasses, but only the exact known class name is
				// replaced. For example, "com.solrevex.operator.OperatorException: x" becomes
				// "OperatorException: x".
				for (Class<? extends Throwable> c : LOG_KNOWN_EXCEPTION_CLASSES) {
					if (c.isAssignableFrom(cause.getClass())) {
						causeString = causeString.replaceFirst(c.getName() + ": ",
								c.getSimpleName() + ": ");
					}
				}

				log(logToDialog, LEVEL_ERROR, causeString);
			}
			// Skips the wrapper message when it only repeats the cause message, so the dialog does
			// not show it twice.
			if (cause == null || cause.getMessage() == null || !cause.getMessage().equals(connectionException.getMessage())) {
				log(logToDialog, LEVEL_ERROR, connectionException.getMessage());
			}
		}
	}

	/**
	 * Log the given message with the given level to the connection log.
	 *
	 * @param level log level
	 * @param message data connection message
	 */
	public static void log(boolean logToDialog, int level, String message) {
		if (logToDialog) {
			ConnectionLogService.getConnectionLog().log(message, level);
		}
	}

	/**
	 * Logs the stack trace of the throwable with log level LEVEL_NOTE.
	 *
	 * @param throwable
	 */
	public static void logStackTrace(boolean logToDialog, Throwable throwable) {
		if (logToDialog) {
			StringWriter errors = new StringWriter();
			throwable.printStackTrace(new PrintWriter(errors));
			ConnectionLogService.getConnectionLog().log(errors.toString(), LEVEL_NOTE);
		}
	}

	/**
	 * Non-gui version of test.
	 */
	public static ObsavoTest.ObsavoTestStatus testConnection(HadoopContext hadoopContext) throws ConnectionException, UserError {
		// Runs with no progress thread or listener and not as a dialog.
		return testConnection(null, hadoopContext, false, null);
	}

	/**
	 * Tests the connection of the given hadoop context, running in the provided context.
	 *
	 * @param progressThread
	 * 		the ProgressThread running this test, may be null
	 * @param hadoopContext
	 * 		the Hadoop context
	 * @param dialog
	 *      if this method was triggered by interactive dialog
	 *
	 * @return the status of the test
	 *
	 * @throws ConnectionException
	 *             if the test fails and provides the reason within the exception
	 */
	public static ObsavoTest.ObsavoTestStatus testConnection(ProgressThread progressThread, HadoopContext hadoopContext,
															 boolean dialog, ProgressListener progressListener) throws ConnectionException {
		// The test context gets its own copy, so CONNECTION_TESTS itself is never changed.
		final Set<ObsavoTestType> connectionTests = EnumSet.copyOf(ObsavoTestType.CONNECTION_TESTS);

		try (ObsavoTestContext context = new ObsavoTestContext(
				hadoopContext, progressThread, progressListener, connectionTests, dialog)) {
			return context.runTest().getStatus();
		} catch (IOException e) {
			// Any IOException from creating, running or closing the test context is reported as a
			// SECURITY_KDC error.
			throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.SECURITY_KDC, e);
		}
	}
}
