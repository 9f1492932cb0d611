package eu.obsavo.connections.service.test;

import com.solrevex.gui.tools.ProgressThread;

import eu.obsavo.SimpleKillableOperation;
import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;

import java.util.Objects;

/**
 * An operation that stops when its progress thread is cancelled or its deadline passes.
 */
public class KillableIntegrationTest extends SimpleKillableOperation {

	private final ObsavoTestContext context;

	private final ObsavoTestType testType;

	private final ProgressThread progressThread;

	/**
	 * Absolute deadline fixed at construction, so the timeout counts from creation, not from when
	 * the operation starts running.
	 */
	private final long endTimeInMillis;

	private boolean killed = false;

	/**
	 * Instantiates a new KillableIntegrationTest.
	 *
	 * @param context
	 *            Test context
	 * @param testType
	 *            Test type
	 * @param progressThread
	 *            Progress thread to monitor the test's progress
	 * @param name
	 *            Name of the test
	 * @param hiveHandler
	 *            Hive connection handler
	 * @param mrhdfsHandler
	 *            MapReduce/HDFS connection handler
	 * @param timeout
	 *            Timeout time in seconds
	 */
	public KillableIntegrationTest(final ObsavoTestContext context, final ObsavoTestType testType, final ProgressThread progressThread, final String name,
			final HiveHandler hiveHandler, final MapReduceHDFSHandler mrhdfsHandler, final int timeout) {
		super(name, hiveHandler, mrhdfsHandler);

		// Fail at construction, because the stop check and forceKill dereference the progress
		// thread.
		Objects.requireNonNull(progressThread);

		this.context = context;
		this.testType = testType;
		this.progressThread = progressThread;
		// The long literal keeps the multiplication from overflowing int; for example, a timeout
		// of 600 gives a deadline 600000 ms after now.
		this.endTimeInMillis = System.currentTimeMillis() + timeout * 1000L;
	}

	@Override
	public boolean isFinished() {
		return killed || isTimeout();
	}

	@Override
	public boolean isTimeout() {
		return System.currentTimeMillis() > endTimeInMillis;
	}

	@Override
	public void checkForOperationStop() throws OperationKilledException {
		// The killed flag makes only the first check after cancellation throw; later checks return
		// normally.
		if (progressThread.isCancelled() && !killed) {
			killed = true;
			throw new OperationKilledException(getName());
		}
	}

	@Override
	public void logNote(String message) {
		// Written to the connection log at fine level as well as through the inherited handling.
		ConnectionLogService.getLogger().fine(message);
		super.logNote(message);
	}

	/**
	 * Forces kill of this operation.
	 * <p>
	 * Uses the progress thread to do this so the main operation does not need to process the
	 * "STOP" command in its command queue.
	 */
	public void forceKill() {
		progressThread.cancel();
	}

	/**
	 * Gets the Obsavo test context.
	 *
	 * @return Obsavo test context
	 */
	public ObsavoTestContext getContext() {
		return context;
	}

	/**
	 * Gets the Obsavo test type.
	 *
	 * @return Obsavo test type
	 */
	public ObsavoTestType getTestType() {
		return testType;
	}

	/**
	 * Gets the progress thread.
	 *
	 * @return Progress thread
	 */
	public ProgressThread getProgressThread() {
		return progressThread;
	}

}
