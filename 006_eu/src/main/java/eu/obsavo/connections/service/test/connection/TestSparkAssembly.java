/*
 * Checks that the Spark assembly jar configured for the connection exists, but only when it lives
 * on a file system that can be checked remotely. A connection without a Spark version returns
 * WARNING. A jar with a local or file scheme, or with no recognised scheme, is skipped and returns
 * SUCCESS. Otherwise the MapReduce/HDFS handler checks for the jar, and a false result gives
 * ERROR.
 */
package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.FileSystemSpec;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.spark.SparkVersion;

import java.io.IOException;

/**
 * Test specifically for the Spark Assembly JAR when Spark is enabled.
 *
 */
public class TestSparkAssembly extends AbstractObsavoTest {

	private TestSparkAssembly(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.SPARK_ASSEMBLY, context);
	}

	/**
	 * Returns a {@link TestSparkAssembly} instance for the current context
	 *
	 * @param context
	 * 		the test context
	 * @return the instance
	 * @throws ConnectionException
	 * 		if the connection was not a Obsavo connection
	 */
	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestSparkAssembly(context);
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		if (SparkVersion.NONE.equals(getTestContext().getConnection().getSparkVersion())) {
			log(5, "Please note that Spark operators cannot be executed unless Spark is configured for this connection.");
			return ObsavoTestStatus.WARNING;
		} else {
			String asmJar = getTestContext().getConnection().getSparkAssemblyJarToTest();
			// A null spec is handled like a local path, so the jar is not looked up on the
			// cluster.
			FileSystemSpec jarSpec = FileSystemSpec.getFileSystemSpecOrNull(asmJar);
			if (jarSpec == null
					|| jarSpec.equals(FileSystemSpec.LOCAL)
					|| jarSpec.equals(FileSystemSpec.FILE)) {
				// Only LOCAL prints its URL scheme in the skip message; FILE and an unrecognised
				// scheme both print "specified".
				String fileSystem =
						(FileSystemSpec.LOCAL.equals(jarSpec) ? FileSystemSpec.LOCAL.urlScheme() : "specified");
				log(2, "Spark assembly jar existence in the " + fileSystem + " file system cannot be checked. Test skipped.");
				return ObsavoTestStatus.SUCCESS;
			} else {
				// A false result returns ERROR without logging here.
				boolean result = getTestContext().getMapReduceHDFSHandler().testSparkJars(isLogToDialog(), asmJar);
				if (result) {
					log(2, "Spark assembly jar exists.");
					return ObsavoTestStatus.SUCCESS;
				}
				return ObsavoTestStatus.ERROR;
			}
		}
	}

}
