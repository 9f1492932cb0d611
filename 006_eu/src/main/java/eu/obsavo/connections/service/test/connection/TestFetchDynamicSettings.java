/*
 * Connection test that fetches the cluster's dynamic Hadoop settings into the shared Hadoop
 * context. When output goes to the dialog, it also registers a runtime log4j root appender named
 * "Log4jAppenderTests" that writes to the test log file. cleanUp removes the appender under the
 * same name, so the names in call and cleanUp must match. Failures while fetching propagate as
 * exceptions rather than as a status.
 */
package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.tools.Log4jPropertiesProvider;

import java.io.IOException;
import java.util.Properties;

public class TestFetchDynamicSettings extends AbstractObsavoTest {

	private TestFetchDynamicSettings(ObsavoTestContext testContext) throws ConnectionException {
		super(ObsavoTestType.FETCH_DYNAMIC, testContext);
	}

	public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
		return new TestFetchDynamicSettings(testContext);
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		ObsavoTestContext testContext = getTestContext();
		HadoopContext hadoopContext = testContext.getHadoopContext();
		// The settings are fetched before the configuration is requested from the same context.
		hadoopContext.fetchDynamicHadoopSettings(ConnectionLogService.getLogger());

		hadoopContext.getHadoopConfiguration();

		if (isLogToDialog()) {
			Properties prop = Log4jPropertiesProvider.setupAppenderForRoot(
					"Log4jAppenderTests",
					ObsavoTestContext.getTestLog4jFile().getAbsolutePath(),
					15, 1);
			Log4jPropertiesProvider.getInstance().addRuntimeLog4jProperties(prop);
		}

		return ObsavoTestStatus.SUCCESS;
	}

	@Override
	public boolean cleanUp() {
		// Returns true in every case, including when no appender was registered.
		if (isLogToDialog()) {
			Log4jPropertiesProvider.getInstance().removeRuntimeLog4jProperties("Log4jAppenderTests");
		}
		return true;
	}

}
