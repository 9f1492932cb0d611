/*
 * Connection test that runs the Hive handler's UDAF integration test on the table that
 * TestHiveLoad stored in the test context. checkPreconditions must run first: it fetches the table
 * name into a field and requires a non-empty name and a MapReduce/HDFS handler. call passes that
 * name and a new test operation to runUDAFIntegrationTest and maps the returned message to success
 * or a connection error.
 */
package eu.obsavo.connections.service.test.integration;

import com.google.common.base.Strings;
import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.ConnectionException.ErrorType;

import java.io.IOException;

/**
 * Runs the Hive handler's UDAF integration test against the table loaded by TestHiveLoad.
 */
public class TestUdafQuery extends AbstractObsavoTest {

	/**
	 * Set by checkPreconditions; call reads it and does not fetch it again.
	 */
	private String tableName;

	private TestUdafQuery(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.UDAF_QUERY, context);
	}

	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestUdafQuery(context);
	}

	@Override
	public boolean checkPreconditions() {
		// TestHiveLoad stores the table name as a String under this key, hence the cast.
		tableName = (String) getContextProperty(TestHiveLoad.Property.IMPORT_TABLE);
		return !Strings.isNullOrEmpty(tableName) && getTestContext().getMapReduceHDFSHandler() != null;
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		// createTestOperation() supplies the operation under which the handler runs its queries.
		String errorMessage = getTestContext().getHiveHandler().runUDAFIntegrationTest(createTestOperation(), tableName);

		// A null message means success. Any message becomes a HIVE_UDAF_QUERY connection error.
		if (errorMessage == null) {
			return ObsavoTestStatus.SUCCESS;
		} else {
			throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.HIVE_UDAF_QUERY, errorMessage);
		}
	}

}
