package eu.obsavo.connections.service.test;

import com.google.common.base.Objects;
import com.solrevex.tools.LogService;

import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.OperationKilledException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Queue;

/**
 * Skeleton implementation base for {@link ObsavoTest} interface implementations.
 * <p>
 * This class stores the {@link ObsavoTestType} and the {@link ObsavoTestContext} the test
 * runs on, provides default implementations and logging shortcuts, and implements the
 * {@link Object#equals}, {@link Object#hashCode}, and {@link Object#toString} methods based on the
 * test's type.
 *
 */
public abstract class AbstractObsavoTest implements ObsavoTest {

	/**
	 * The type decides the timeout, both error types, the default operation name, equality, hash
	 * code and string form, so two tests of the same type count as the same test.
	 */
	private final ObsavoTestType type;

	private final ObsavoTestContext context;


	/**
	 * Constructor.
	 *
	 * @param type
     *            The test's type
	 * @param context
	 *            Test context
	 * @throws ConnectionException
	 */
	protected AbstractObsavoTest(final ObsavoTestType type, final ObsavoTestContext context) throws ConnectionException {
		this.type = type;
		this.context = context;
	}

	/**
	 * By default a test is always runnable; subclasses override this to report unmet
	 * preconditions.
	 */
	@Override
	public boolean checkPreconditions() {
		return true;
	}

	@Override
	public boolean cleanUp() {
		return true;
	}

	@Override
	public boolean timeoutCleanUp() {
		return true;
	}

	/**
	 * Comes from the type and is in seconds; it becomes the deadline of operations made by
	 * createTestOperation.
	 */
	@Override
	public int getTimeout() {
		return type.getTimeout();
	}

	@Override
	public ObsavoTestType getType() {
		return type;
	}

	@Override
	public ObsavoTestContext getTestContext() {
		return context;
	}

	@Override
	public ConnectionException.ErrorType getTimeoutErrorType() {
		return type.getTimeoutErrorType();
	}

	@Override
	public ConnectionException.ErrorType getErrorType() {
		return type.getErrorType();
	}

	/**
	 * Sets a context property.
	 * <p>
	 * This is a shortcut method, which calls {@code TestContext#setProperty(ObsavoTestContextProperty, Object)}.
	 *
	 * @param name
	 *            The name of the property
	 * @param value
	 *            The value of the property
	 */
	public void setTestContextProperty(final ObsavoTestContextProperty name, final Object value) {
		getTestContext().setProperty(name, value);
	}

	/**
	 * Gets a context property.
	 * <p>
	 * This is a shortcut method, which calls {@code TestContext#getProperty(ObsavoTestContextProperty)}.
	 *
	 * @param name
	 *            The name of the property
	 * @return Value of the property
	 */
	public Object getContextProperty(final ObsavoTestContextProperty name) {
		return getTestContext().getProperty(name);
	}

	/**
	 * Returns whether the test should log to dialog/process log or to console/file log.
	 * <p>
	 * If true, test should log to dialog/process log; log to console/file otherwise.
	 * <p>
	 * This is a shortcut method, which calls {@code TestContext#isLogToDialog()}.
	 *
	 * @return Whether the test should log to dialog/process log
	 */
	public boolean isLogToDialog() {
		return getTestContext().isLogToDialog();
	}


	/**
	 * Log the given message with the given level to the appropriate place (dialog/process log, or
	 * console/file log).
	 * <p>
	 * This is a shortcut method, which calls {@code TestContext#log(boolean, int, String)}. To decide where to log,
	 * {@link #isLogToDialog()} is called.
	 *
	 * @param level
	 *            The log level
	 * @param message
	 *            The message to be logged
	 */
	public void log(final int level, final String message) {
		getTestContext().log(isLogToDialog(), level, message);
	}

	/**
	 * Logs the given {@link Throwable}'s stack trace.
	 * <p>
	 * This is a shortcut method, which calls {@code TestContext#logStackTrace(boolean, Throwable)}. To decide where to log,
	 * {@link #isLogToDialog()} is called.
	 *
	 * @param throwable
	 *            Unexpected exception
	 */
	public void logStackTrace(final Throwable throwable) {
		getTestContext().logStackTrace(isLogToDialog(), throwable);
	}

	/**
	 * Logs the given {@link ConnectionException}'s information.
	 * <p>
	 * This is a shortcut method, which calls {@code TestContext#logException(boolean, ConnectionException)}. To decide where to log,
	 * {@link #isLogToDialog()} is called.
	 *
	 * @param connectionException
	 *            Exception to process
	 */
	public void logException(final ConnectionException connectionException) {
		getTestContext().logException(isLogToDialog(), connectionException);
	}

	/**
	 * Generates a hash code based on the {@link ObsavoTestType}.
	 */
	@Override
	public int hashCode() {
		// Uses only the type, which matches equals, so a hash-based collection holds at most one
		// test per type.
		return Objects.hashCode(type);
	}

	/**
	 * Two tests are equal when both are {@link ObsavoTest} and the type of the tests are the same.
	 */
	@Override
	public boolean equals(Object obj) {
		// Any ObsavoTest can match, not only subclasses of this class; only its getType() is
		// compared.
		if (obj instanceof ObsavoTest) {
			ObsavoTest other = (ObsavoTest) obj;
			return Objects.equal(this.type, other.getType());
		}
		return false;
	}

	/**
	 * The {@link ObsavoTestType#toString()} method is used for {@link ObsavoTest#toString()}.
	 */
	@Override
	public String toString() {
		return type.toString();
	}

    /**
     * Null is ignored. An IOException is logged as a warning and swallowed so cleanup can go on,
     * while unchecked exceptions still propagate.
     */
    public void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogService.getRoot().warning("Exception closing resurce: " + closeable + " : " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Creates a {@link KillableIntegrationTest} for the test operation, with the name set to the
     * {@link ObsavoTestType}'s name. No use of command queue.
     *
     * @return Test operation
     */
    protected KillableIntegrationTest createTestOperation() {
        return createTestOperation(getType().getName());
    }

    /**
     * Creates a {@link KillableIntegrationTest} for the test operation with the specified name. No use of command queue.
     *
     * @param name
     *            Name of the test operation
     * @return Test operation
     */
    protected KillableIntegrationTest createTestOperation(final String name) {
        // A null queue selects the plain operation, whose stop check only throws.
        return createTestOperation(name, null);
    }

    /**
     * Creates a {@link KillableIntegrationTest} for the test operation with the {@link ObsavoTestType}'s name
     * as the name of the test operation.
     * <p>
     * The operation will add an item to the given command queue when the test is cancelled. If the test is run in the UI, it is
     * the responsibility of the main operation which the test is run within, to send a termination command to the
     * operation. This is the signal for stopping the operation.
     *
     * @param commandQueue
     *            Command queue for test communication, should not be null
     * @return Test operation
     */
    protected KillableIntegrationTest createTestOperation(final Queue<String> commandQueue) {
        return createTestOperation(getType().getName(), commandQueue);
    }

    /**
     * Creates a {@link KillableIntegrationTest} for the test operation with the specified name.
     * <p>
     * The operation will add an item to the given command queue when the test is cancelled. If the test is run in the UI, it is
     * the responsibility of the main operation which the test is run within, to send a termination command to the
     * operation. This is the signal for stopping the operation.
     *
     * @param name
     *            The name of the operation
     * @param commandQueue
     *            Command queue for test communication
     * @return Test operation
     */
    protected KillableIntegrationTest createTestOperation(final String name, final Queue<String> commandQueue) {
        // A null name falls back to the type's name.
        final String opName = name != null ? name : getType().getName();

        // Without a queue, the inherited stop check applies and throws only once after
        // cancellation.
        if (commandQueue == null) {
            return new KillableIntegrationTest(getTestContext(), getType(), getTestContext().getProgressThread(), opName,
                    getTestContext().getHiveHandler(), getTestContext().getMapReduceHDFSHandler(), getTimeout());
        } else {
            return new KillableIntegrationTest(getTestContext(), getType(), getTestContext().getProgressThread(), opName,
                    getTestContext().getHiveHandler(), getTestContext().getMapReduceHDFSHandler(), getTimeout()) {

                // This override never sets the inherited killed flag. Each check made while
                // cancelled queues another "STOP" and throws again, and isFinished turns true only
                // at the deadline.
                @Override
                public void checkForOperationStop() throws OperationKilledException {
                    if (getProgressThread().isCancelled()) {
                        // The command is queued before throwing, so the main operation gets its
                        // termination signal even if the exception is caught on the way up.
                        commandQueue.add("STOP");
                        throw new OperationKilledException(getName());
                    }
                }
            };
        }
    }


}
