/*
 * Connection test that runs the HDFS handler's MapReduce staging permission check, passing along
 * whether output goes to the dialog. It returns SUCCESS once the check returns. OperatorException
 * or IOException escapes as the failure, so it never reports WARNING or ERROR itself.
 */
package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.io.IOException;

public class TestHdfsMrStaging extends AbstractObsavoTest {

	private TestHdfsMrStaging(ObsavoTestContext testContext) throws ConnectionException {
		super(ObsavoTestType.HDFS_MR_STAGING, testContext);
	}

	public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
		return new TestHdfsMrStaging(testContext);
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		getTestContext().getMapReduceHDFSHandler().testMrHdfsStagingPermission(isLogToDialog());
		return ObsavoTestStatus.SUCCESS;
	}

}
