/*
 * Connection test that runs the HDFS handler's HDFS check and reports SUCCESS if it returns
 * normally. A ConnectionException is logged with its text and rethrown unchanged, so the caller
 * still sees the original failure.
 */
package eu.obsavo.connections.service.test.connection;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

public class TestHdfs extends AbstractObsavoTest {

	private TestHdfs(ObsavoTestContext testContext) throws ConnectionException {
		super(ObsavoTestType.HDFS, testContext);
	}

	public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
		return new TestHdfs(testContext);
	}

	@Override
	public ObsavoTestStatus call() throws ConnectionException {
		try {
			getTestContext().getMapReduceHDFSHandler().testHDFS();
		} catch (ConnectionException e) {
			log(8, "HDFS connection test failed: " + e);
			throw e;
		}
		return ObsavoTestStatus.SUCCESS;
	}

}
