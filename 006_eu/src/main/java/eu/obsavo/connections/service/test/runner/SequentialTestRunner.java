package eu.obsavo.connections.service.test.runner;

import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.util.List;

/**
 * An implementation of ObsavoTestRunner that runs the test held by the given context.
 */
public class SequentialTestRunner implements ObsavoTestRunner {

    /**
     * Runs the test of the context and returns its status. The list of tests is not used.
     */
    @Override
    public ObsavoTest.ObsavoTestStatus runTest(List<ObsavoTestType> tests, ObsavoTestContext context) throws ConnectionException {
        // The result depends only on the context, so a null or empty list gives the same status as
        // any other list.
        return context.runTest().getStatus();
    }

}
