/*
 * Asks the MapReduce/HDFS handler to check the Obsavo jar on HDFS as a killable test operation,
 * logging through the connection log service, and maps the outcome onto a test status.
 */
package eu.obsavo.connections.service.test.integration;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.ConnectionException.ErrorType;
import eu.obsavo.exception.OperationKilledException;

/**
 * Checks the Obsavo jar on HDFS. A cancelled upload counts as a warning, not a failure.
 */
public class TestJar extends AbstractObsavoTest {

	private TestJar(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.JAR, context);
	}

	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestJar(context);
	}

	@Override
	public ObsavoTestStatus call() throws ConnectionException {
		try {
            getTestContext().getMapReduceHDFSHandler().checkObsavoJarOnHDFS(createTestOperation(), ConnectionLogService.getLogger());
        } catch (OperationKilledException e) {
            // The cancellation is logged and the status is returned right away, so it never
            // reaches the error path below.
            log(2, "Upload cancelled.");
            return ObsavoTestStatus.WARNING;
        } catch (OperatorException e2) {
            // Any other operator failure becomes an OBSAVO_JAR connection error that carries the
            // cause.
            throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.OBSAVO_JAR, e2);
        }
		return ObsavoTestStatus.SUCCESS;
	}

}
