package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.io.IOException;

/**
 * Simple test to check the Hadoop MapReduce parts.
 *
 */
public class TestMapReduce extends AbstractObsavoTest {

	private TestMapReduce(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.MAPREDUCE, context);
	}

	/**
	 * Returns a {@link TestMapReduce} instance for the current context.
	 *
	 * @param context
	 * 		the test context
	 * @return the instance
	 * @throws ConnectionException
	 * 		if the context was not correct
	 */
	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestMapReduce(context);
	}

	/**
	 * Success means only that testMR returned. Any failure reaches the caller as an exception,
	 * never as an ERROR status.
	 */
	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		getTestContext().getMapReduceHDFSHandler().testMR();
		return ObsavoTestStatus.SUCCESS;
	}

}
