/*
 * Connection test that logs the configured Hive version and server host and port, then lists
 * tables through the Hive handler to show the connection works. Success only means the listing
 * call returned; the table list itself is discarded. Any OperatorException or IOException
 * propagates as the failure.
 */
package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.io.IOException;

public class TestHiveConnection extends AbstractObsavoTest {

	private TestHiveConnection(ObsavoTestContext testContext) throws ConnectionException {
		super(ObsavoTestType.HIVE_CONNECTION, testContext);
	}

	public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
		return new TestHiveConnection(testContext);
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		ObsavoConnectionEntry obsavoEntry = getTestContext().getConnection();
		log(2, obsavoEntry.getHiveVersion() + " connection (" + obsavoEntry.getHiveServerHostAndPort() + ") test started.");
		getTestContext().getHiveHandler().getTableList(false, true);
		return ObsavoTestStatus.SUCCESS;
	}

}
