package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.exception.ConnectionException;

/**
 * Tests whether the obsavo-hive-jar file are sucessfully uploaded to hdfs
 */
public class TestUdfJarUpload extends AbstractObsavoTest {

	private TestUdfJarUpload(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.UDF_JAR_UPLOAD, context);
	}

	/**
	 * Returns a {@link TestUdfJarUpload} instance for the current context.
	 *
	 * @param context
	 * 		the test context
	 * @return the instance
	 * @throws ConnectionException
	 * 		if the connection was not a Obsavo connection
	 */
	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestUdfJarUpload(context);
	}

	@Override
	public ObsavoTestStatus call() throws Exception {
		// Manually installed UDFs need no upload, so the test passes without touching HDFS.
		if (getTestContext().getConnection().areUDFsInstalledManually()) {
			log(2, getType().getName() + " is skipped (UDFs are manually installed)");
			return ObsavoTestStatus.SUCCESS;
		}

		// This just test if the UDF HIVE Handler can successfully upload the Jar file to hdfs
		// the handler will throw exception in case of uploading failure
		// (so there is no need to check if that actually uploaded correctly)
		UDFHandler udfHandler = getTestContext().getUDFHandler();
		// Only OperatorException is rewrapped as a HIVE_JAR ConnectionException. Other exceptions
		// propagate unchanged.
		try {
			udfHandler.ensureHiveJarOnHDFS(ConnectionLogService.getLogger());
		} catch (final OperatorException e1) {
			throw new ConnectionException(getTestContext().getHadoopContext(), ConnectionException.ErrorType.HIVE_JAR, e1);
		}

		return ObsavoTestStatus.SUCCESS;
	}

}
