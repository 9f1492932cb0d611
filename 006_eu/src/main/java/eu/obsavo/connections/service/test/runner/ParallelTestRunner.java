/*
 * Placeholder runner whose only method throws UnsupportedOperationException, so choosing it makes
 * every test run fail.
 */
package eu.obsavo.connections.service.test.runner;

import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.util.List;

/**
 * Parallel implementation of ObsavoTestRunner. Currently not supported.
 */
public class ParallelTestRunner implements ObsavoTestRunner {

    @Override
    public ObsavoTest.ObsavoTestStatus runTest(List<ObsavoTestType> tests, ObsavoTestContext context) throws ConnectionException {
        // Thrown before the test list or context is read.
        throw new UnsupportedOperationException();
    }

}
