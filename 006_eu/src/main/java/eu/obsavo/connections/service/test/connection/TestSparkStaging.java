package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.io.IOException;

/**
 * Tests if the user has permission to write the Spark staging directory.
 *
 */
public class TestSparkStaging extends AbstractObsavoTest {

	private TestSparkStaging(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.SPARK_STAGING, context);
	}

	/**
	 * Returns a {@link TestSparkStaging} instance for the current context.
	 *
	 * @param context
	 * 		the test context
	 * @return the instance
	 * @throws ConnectionException
	 * 		if the connection was not a Obsavo connection
	 */
	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestSparkStaging(context);
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		String homeDir = getTestContext().getHadoopContext().getDfsUserHomeDirPrefix();
		// Without a home directory prefix the test is skipped and still reported as SUCCESS.
		if (homeDir == null) {
			log(2, "User home dir property not set, skipping test.");
			return ObsavoTestStatus.SUCCESS;
		}
		// A missing write permission surfaces as an exception. Reaching the next line always means
		// SUCCESS.
		getTestContext().getMapReduceHDFSHandler().testSparkStagingPermission(isLogToDialog());
		return ObsavoTestStatus.SUCCESS;
	}

}
