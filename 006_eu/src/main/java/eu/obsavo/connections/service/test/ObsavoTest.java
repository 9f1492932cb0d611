package eu.obsavo.connections.service.test;

import eu.obsavo.exception.ConnectionException;

import java.util.concurrent.Callable;

/**
 * Calling a test yields its final status.
 */
public interface ObsavoTest extends Callable<ObsavoTest.ObsavoTestStatus> {

    /**
     * Identifies the test; AbstractObsavoTest bases equality, hashing and timeouts on it.
     */
    ObsavoTestType getType();


    /**
     * Checks test precondition
     *
     * @return
     * true if precondition are met, false otherwise
     */
    boolean checkPreconditions();

    /**
     * Optional clean up operations after the test is finished.
     */
    boolean cleanUp();

    /**
     * Optional clean up operations when the test is after a timeout (this is executed aside of a normal cleanup).
     */
    boolean timeoutCleanUp();

    /**
     * Test timeout in seconds
     *
     * @return
     * timeout in seconds
     */
    int getTimeout();

    /**
     * Context of the test
     *
     * @return
     * Test context
     */
    ObsavoTestContext getTestContext();

    /**
     * Error type in case of test error
     *
     * @return
     *  Error type for error notification
     */
    ConnectionException.ErrorType getErrorType();

    /**
     * Error type in case of test timeout
     *
     * @return
     *  Error type for error notification
     */
    ConnectionException.ErrorType getTimeoutErrorType();

    /**
     * The status of the test.
     */
    enum ObsavoTestStatus {
        /**
         * DISABLED also stands for tests with no entry in an aggregated result.
         */
        SUCCESS, WARNING, ERROR, DISABLED, STARTED, STOPPED, DID_NOT_START
    }

}
