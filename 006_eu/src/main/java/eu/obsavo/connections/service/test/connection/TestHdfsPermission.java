/*
 * Connection test that runs the HDFS handler's temporary-directory permission check, passing along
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

public class TestHdfsPermission extends AbstractObsavoTest {

	private TestHdfsPermission(ObsavoTestContext testContext) throws ConnectionException {
		super(ObsavoTestType.HDFS_PERMISSION, testContext);
	}

	public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
		return new TestHdfsPermission(testContext);
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		getTestContext().getMapReduceHDFSHandler().testTempPermission(isLogToDialog());
		return ObsavoTestStatus.SUCCESS;
	}

}
