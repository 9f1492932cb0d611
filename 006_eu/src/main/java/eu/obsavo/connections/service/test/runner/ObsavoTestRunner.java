package eu.obsavo.connections.service.test.runner;

import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.util.List;

/**
 * Interface for test runners, which all have a runTest method with the same functionality, however, the tests have different orderings and execution manner.
 */
public interface ObsavoTestRunner {

    /**
     * Runs the given tests with the context and returns one overall status. Implementations differ
     * in execution order and manner.
     */
    public ObsavoTest.ObsavoTestStatus runTest(List<ObsavoTestType> tests, ObsavoTestContext context) throws ConnectionException;

}
