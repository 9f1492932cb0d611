package eu.obsavo;

import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;

/**
 * Operation that can be killed, holding its name and its Hive and MapReduce/HDFS handlers.
 *
 */
public abstract class SimpleKillableOperation implements KillableOperation {

	private HiveHandler hiveHandler;
	private MapReduceHDFSHandler mrHdfsHandler;
	private String name;
	/**
	 * This flag only ever changes from false to true; once set, it stays set.
	 */
	private boolean cancelled;


	public SimpleKillableOperation(String name, HiveHandler hiveHandler, MapReduceHDFSHandler mrHdfsHandler) {
		this.name = name;
		this.hiveHandler = hiveHandler;
		this.mrHdfsHandler = mrHdfsHandler;
		cancelled = false;
	}

	/* (non-Javadoc)
	 * @see eu.obsavo.KillableOperation#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see eu.obsavo.KillableOperation#getHiveHandler()
	 */
	@Override
	public HiveHandler getHiveHandler() {
		return hiveHandler;
	}

	/* (non-Javadoc)
	 * @see eu.obsavo.KillableOperation#getMapReduceHDFSHandler()
	 */
	@Override
	public MapReduceHDFSHandler getMapReduceHDFSHandler() {
		return mrHdfsHandler;
	}

	/* (non-Javadoc)
	 * @see eu.obsavo.KillableOperation#isFinished()
	 */
	@Override
	public abstract boolean isFinished();

	/* (non-Javadoc)
	 * @see eu.obsavo.KillableOperation#isCancelled()
	 */
	@Override
	public boolean isCancelled() {
		// This check has a side effect: it runs the subclass stop check, and a thrown
		// OperationKilledException is recorded as cancellation.
		try {
			checkForOperationStop();
		} catch (OperationKilledException e) {
			cancelled = true;
		}
		// The flag is sticky, so later calls return true even if the stop check no longer throws.
		return cancelled;
	}

	/* (non-Javadoc)
	 * @see eu.obsavo.KillableOperation#checkForOperationStop()
	 */
	@Override
	public abstract void checkForOperationStop() throws OperationKilledException;

	/* (non-Javadoc)
	 * @see eu.obsavo.KillableOperation#finishedRemote()
	 */
	@Override
	public void finishedRemote() {
		/* no-op */
	}

	/**
	 * By default no progress is published, and publishProgress and logNote discard their input.
	 * Subclasses that publish progress override these together.
	 */
	@Override
	public boolean shouldPublishProgress() {
		return false;
	}

	@Override
	public void publishProgress(double fraction) {
		/* no-op */
	}

	@Override
	public void logNote(String note) {
		/* no-op */
	}
}
