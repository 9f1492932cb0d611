/*
 * Connection test that asks the UDF handler to make sure the permanent UDFs exist, and turns the
 * outcome into a status. On Impala it logs a skip and reports SUCCESS without calling the handler.
 * A false result from the handler becomes WARNING, not a failure. An OperatorException is rethrown
 * as a ConnectionException tagged CREATE_PERMANENT_UDFS, carrying the Hadoop context.
 */
package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.exception.ConnectionException;

public class TestCreatePermanentUDFs extends AbstractObsavoTest {

	private TestCreatePermanentUDFs(ObsavoTestContext testContext) throws ConnectionException {
		super(ObsavoTestType.CREATE_UDFS, testContext);
	}

	public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
		return new TestCreatePermanentUDFs(testContext);
	}

	@Override
	public ObsavoTestStatus call() throws Exception {
		if (getTestContext().getMapReduceHDFSHandler().isImpala()) {
			log(4, getType().getName() + " is skipped in Impala (see Impala limitations in documentation)");
			return ObsavoTestStatus.SUCCESS;
		}
		UDFHandler udfHandler = getTestContext().getUDFHandler();
		boolean result;
		try {
			// Passes the RM_LIB_INDEPENDENT variant, null, the connection logger and true; only
			// the boolean it returns is used below.
			result = udfHandler.ensureObsavoUDFs(UDFHandler.ObsavoUdfType.RM_LIB_INDEPENDENT, null, ConnectionLogService.getLogger(), true);
		} catch (OperatorException e) {
			throw new ConnectionException(getTestContext().getHadoopContext(), ConnectionException.ErrorType.CREATE_PERMANENT_UDFS, e);
		}
		return result ? ObsavoTestStatus.SUCCESS : ObsavoTestStatus.WARNING;
	}


}
