/*
 * A SwingWorker whose lifecycle is mirrored into the HiveOperationQueue singleton and the hive
 * log. doInBackground holds a proxy channel open while the subclass's doWork runs, and registers
 * the operation as running. done runs workDone on the EDT and then, unless the operation was
 * cancelled, records the elapsed time and removes it from the queue. It logs the state there only
 * when no error or warning was set. setError and cancelAction also freeze the elapsed time and
 * remove the operation. The state, key and time fields feed getText, getStateIcon and
 * getStateLogLevel, which the queue uses for its display.
 */
package eu.obsavo.gui.actions;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import eu.obsavo.KillableOperation;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.gui.HiveLogService;

import java.util.concurrent.CancellationException;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.SwingWorker;

public abstract class HiveOperation<T, V> extends SwingWorker<T, V> implements KillableOperation {

	/**
	 * A startTime of -1 means not running; a lastElapsedTime of -1 means not finished, so getText
	 * adds no completion suffix.
	 */
	private long startTime = -1;
	private long lastElapsedTime = -1;

	public int queryId;
	/**
	 * The default id for operations not tied to a query; cancelQuery matches operations on this
	 * id.
	 */
	public static final int NO_QUERYID = -5;

	private String operationKey;
	private Object[] operationParams;

	private String currentSubtaskKey;
	private Object[] currentSubtaskParams;

	private String errorKey;
	private boolean absoluteKey = false;
	private Object[] errorParams;

	private static final String INACTIVE_ICON_NAME = "24/bullet_ball_glass_grey.png";
	private static final String RUNNING_ICON_NAME = "24/bullet_ball_glass_green.png";
	private static final String STOPPED_ICON_NAME = "24/bullet_ball_glass_red.png";
	private static final String WARNING_ICON_NAME = "24/bullet_ball_glass_yellow.png";
	
	public static final Icon INACTIVE_ICON = SwingTools.createIcon(INACTIVE_ICON_NAME);
	public static final Icon RUNNING_ICON = SwingTools.createIcon(RUNNING_ICON_NAME);
	public static final Icon STOPPED_ICON = SwingTools.createIcon(STOPPED_ICON_NAME);
	public static final Icon WARNING_ICON = SwingTools.createIcon(WARNING_ICON_NAME);

	private enum StateType {
		RUNNING, ERROR, CANCELLED, WARNING, INACTIVE;
	}

	private static final String labelSeparator = " ↳ ";
	public static final String HIVE_OPERATION_KEY = "operation.hive.";

	private StateType state;

	private final HadoopContext hadoopContext;
	private final HiveHandler hiveHandler;
	private final MapReduceHDFSHandler mapReduceHDFSHandler;

	public HiveOperation(HadoopContext hadoopContext, String opKey, Object... opParams) {
		this(hadoopContext, NO_QUERYID, opKey, opParams);
	}

	public HiveOperation(HadoopContext hadoopContext, int queryId, String opKey, Object... opParams) {
		this.hadoopContext = hadoopContext;
		this.hiveHandler = hadoopContext.getHiveHandler();
		this.mapReduceHDFSHandler = hadoopContext.getMapReduceHDFSHandler();
		this.operationKey = opKey;
		this.operationParams = opParams;
		this.state = StateType.INACTIVE;
		this.queryId = queryId;
		clearCurrentSubtask();
	}

	/**
	 * Each subtask change writes the new text to the hive log and notifies the queue's listeners,
	 * even when called from doWork's worker thread.
	 */
	public void setCurrentSubtask(String taskKey, Object... taskParams) {
		this.currentSubtaskKey = taskKey;
		this.currentSubtaskParams = taskParams;
		logState();
		HiveOperationQueue.getInstance().fireUpdated();
	}

	public void clearCurrentSubtask() {
		this.currentSubtaskKey = null;
		this.currentSubtaskParams = null;
	}

	public void setError(String errorKey, Object... errorParams) {
		setError(false, errorKey, errorParams);
	}

	public void setError(boolean absoluteKey, String errorKey, Object... errorParams) {
		this.absoluteKey = absoluteKey;
		// For example, setError("drop_error", why) stores "error.drop_error", which getText
		// resolves as "operation.hive.error.drop_error"; an absolute key is looked up unchanged in
		// the GUI bundle.
		this.errorKey = absoluteKey ? errorKey : "error." + errorKey;
		this.errorParams = errorParams;
		// Setting startTime to -1 below keeps done from overwriting this elapsed time later.
		if (startTime >= 0) {
			lastElapsedTime = System.currentTimeMillis() - startTime;
		}
		startTime = -1;
		this.state = StateType.ERROR;
		// The operation leaves the queue without a log entry. done's later finish call also skips
		// logging because the state is ERROR.
		HiveOperationQueue.getInstance().finish(this, true, false);
	}

	/**
	 * A WARNING state survives done, which demotes only RUNNING, so the final finish call skips
	 * logging.
	 */
	public void showWarning(String warningKey, Object... warningParams) {
		this.state = StateType.WARNING;
		HiveLogService.getHiveLog().log(Level.WARNING, I18N.getGUILabel("operation.hive.warning." + warningKey, warningParams));
	}

	/**
	 * Freezes the elapsed time, marks the operation cancelled, runs the subclass hook, then leaves
	 * the queue with logging.
	 */
	private void cancelAction() {
		if (startTime >= 0) {
			lastElapsedTime = System.currentTimeMillis() - startTime;
		}
		startTime = -1;
		this.state = StateType.CANCELLED;
		cancelled();
		HiveOperationQueue.getInstance().finish(this, true, true);
	}

	/**
	 * @return the text describing the operation along with its result
	 */
	public String getText() {
		String text = getI18NLabel(operationKey, operationParams)
				+ (currentSubtaskKey == null ? "" : labelSeparator + I18N.getGUILabel(HIVE_OPERATION_KEY + currentSubtaskKey, currentSubtaskParams));
		// A set error replaces the whole text. Otherwise, once lastElapsedTime is set, "completed"
		// or "cancelled" and the formatted duration are appended.
		return errorKey != null ? (absoluteKey ? I18N.getMessage(I18N.getGUIBundle(), errorKey, errorParams) : getI18NLabel(errorKey,
				errorParams)) : text
				+ (lastElapsedTime >= 0 ? (state == StateType.CANCELLED ? getI18NLabel("operation_cancelled") : getI18NLabel("operation_completed"))
						+ " (" + Tools.formatDuration(Math.max(lastElapsedTime, 0)) + ")" : "");
	}

	/**
	 * Writes the current state of the operation into the hive log.
	 */
	public void logState() {
		HiveLogService.getHiveLog().log(getStateLogLevel(), getText());
	}

	public String getElapsedText() {
		long currentTime = System.currentTimeMillis();
		// Only a running operation, with startTime above 0, shows a duration; a clock earlier than
		// startTime counts as 0.
		return "  " + (startTime > 0 ? Tools.formatDuration(currentTime > startTime ? currentTime - startTime : 0) + "  " : "");
	}

	public Icon getStateIcon() {
		switch (state) {
		case RUNNING:
			return RUNNING_ICON;
		case ERROR:
			return STOPPED_ICON;
		case CANCELLED:
			return STOPPED_ICON;
		case WARNING:
			return WARNING_ICON;
		default:
			return INACTIVE_ICON;
		}
	}
	
	/**
	 * Warnings are logged at INFO; only ERROR is SEVERE and CANCELLED is WARNING.
	 */
	public Level getStateLogLevel() {
		switch (state) {
		case RUNNING:
			return Level.INFO;
		case ERROR:
			return Level.SEVERE;
		case CANCELLED:
			return Level.WARNING;
		case WARNING:
			return Level.INFO;
		default:
			return Level.INFO;
		}
	}

	private static String getI18NLabel(String i18nKey, Object... i18nArgs) {
		return I18N.getGUILabel(HIVE_OPERATION_KEY + i18nKey, i18nArgs);
	}

	/**
	 * Don't use this, override {@link #doWork()} instead.
	 */
	@Override
	protected final T doInBackground() throws Exception {
		// The proxy handle is closed when doWork returns or throws. Exceptions other than the two
		// caught below propagate and later surface from get() as ExecutionException.
		try (ObsavoProxyChannel.ProxyHandle proxy = hadoopContext.startProxyChannel()) {
			this.startTime = System.currentTimeMillis();
			this.state = StateType.RUNNING;
			HiveOperationQueue.getInstance().start(this, true);
			T result = doWork();
			return result;
		} catch (CancellationException e) {
			cancelAction();
			return null;
		} catch (InterruptedException e) {
			// is thrown when the process was interrupted
			cancelAction();
			return null;
		}
	}

	/**
	 * Don't use this, override {@link #workDone()} instead.
	 */
	@Override
	protected final void done() {
		// workDone runs first so that a setError it makes determines the state used in the final
		// finish call.
		try {
			workDone();
			if (!isCancelled() && state != StateType.CANCELLED) {
				if (startTime >= 0) {
					lastElapsedTime = System.currentTimeMillis() - startTime;
				}
				startTime = -1;
				// Only RUNNING is reset, so ERROR and WARNING states stay for the icon and log
				// level.
				if (state == StateType.RUNNING) {
					state = StateType.INACTIVE;
				}
				HiveOperationQueue.getInstance().finish(this, true, state != StateType.ERROR && state != StateType.WARNING);
				completed();
			}
		} catch (CancellationException e) {
			// A CancellationException thrown by get() inside workDone is handled as a
			// cancellation.
			cancelAction();
		}
	}

	/**
	 * Override this method instead of {@link #doInBackground()}, which is final. Runs on another thread.
	 * 
	 * @return result
	 * @throws Exception
	 */
	protected abstract T doWork() throws Exception;

	/**
	 * Override this method instead of {@link #done()}, which is final. Runs on the EDT.
	 */
	protected void workDone() {}

	/**
	 * Override this method if a special operation is necessary if this operation is canceled by the user.
	 */
	protected void cancelled() {}

	/**
	 * Override this method if a special operation is necessary.
	 */
	protected void completed() {}

	public int getQueryId() {
		return queryId;
	}

	@Override
	public String getName() {
		return getI18NLabel(operationKey, operationParams);
	}

	@Override
	public HiveHandler getHiveHandler() {
		return hiveHandler;
	}

	@Override
	public MapReduceHDFSHandler getMapReduceHDFSHandler() {
		return mapReduceHDFSHandler;
	}

	private boolean finishedRemote = false;

	@Override
	public boolean isFinished() {
		// Finished only once the state has left RUNNING and finishedRemote has been called.
		return state != StateType.RUNNING && finishedRemote;
	}

	@Override
	public void checkForOperationStop() throws OperationKilledException {
		// Long-running work can call this to abort with OperationKilledException after cancel.
		if (isCancelled()) {
			throw new OperationKilledException(this);
		}
	}

	@Override
	public boolean shouldPublishProgress() {
		// Progress is never published, and publishProgress ignores its argument.
		return false;
	}

	@Override
	public void publishProgress(double progress) {
	}

	@Override
	public void finishedRemote() {
		finishedRemote = true;
	}

	@Override
	public void logNote(String message) {
		HiveLogService.getHiveLog().logNote(message);
	}

}
