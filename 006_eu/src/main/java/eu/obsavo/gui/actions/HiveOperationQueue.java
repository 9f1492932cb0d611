package eu.obsavo.gui.actions;

import eu.obsavo.gui.HiveManagementListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton list of operations that are running. The last one started is displayed; once all have
 * finished, the last one to finish stays displayed. The lock guards the list and the displayed
 * operation, and listeners are called outside it.
 */
public class HiveOperationQueue {

	private static final HiveOperationQueue queue = new HiveOperationQueue();

	private Object lock = new Object();

	private List<HiveOperation<?, ?>> hiveOperations = new LinkedList<>();

	private HiveOperation<?, ?> displayedLastOperation;

	private List<HiveManagementListener> hiveManagementListeners = new ArrayList<>();

	private HiveOperationQueue() {
	}

	public static HiveOperationQueue getInstance() {
		return queue;
	}

	public void addHiveManagerListener(HiveManagementListener listener) {
		hiveManagementListeners.add(listener);
	}

	public void fireUpdated() {
		for (HiveManagementListener l : hiveManagementListeners) {
			l.updated();
		}
	}

	/**
	 * Starts an operation by adding it to the queue.
	 * 
	 * @param hiveOperation
	 * @param fireUpdated
	 */
	public void start(HiveOperation<?, ?> hiveOperation, boolean fireUpdated) {
		synchronized (lock) {
			hiveOperations.add(hiveOperation);
		}
		if (fireUpdated) {
			fireUpdated();
		}
	}

	/**
	 * Removes a finished operation from the queue.
	 * 
	 * @param hiveOperation
	 * @param fireUpdated
	 * @param logState
	 */
	public void finish(HiveOperation<?, ?> hiveOperation, boolean fireUpdated, boolean logState) {
		// Logs before removal, outside the lock.
		if (logState) {
			hiveOperation.logState();
		}
		synchronized (lock) {
			hiveOperations.remove(hiveOperation);
			updateDisplayedLastOperation(hiveOperation);
		}
		if (fireUpdated) {
			fireUpdated();
		}
	}

	/**
	 * Returns true if there are hive operations in progress.
	 */
	public boolean isRunning() {
		synchronized (lock) {
			return !hiveOperations.isEmpty();
		}
	}

	/**
	 * @return the display: elapsed time, text, state icon, state log level, whether there are pending operations.
	 */
	private Object[] getDisplayNow() {
		// The newest operation still in the list is displayed, and the last element of the array
		// is then true.
		if (hiveOperations.size() > 0) {
			return new Object[] { hiveOperations.get(hiveOperations.size() - 1).getElapsedText(), hiveOperations.get(hiveOperations.size() - 1).getText(),
					hiveOperations.get(hiveOperations.size() - 1).getStateIcon(), hiveOperations.get(hiveOperations.size() - 1).getStateLogLevel(), !hiveOperations.isEmpty() };
		} else if (displayedLastOperation != null) {
			return new Object[] { displayedLastOperation.getElapsedText(), displayedLastOperation.getText(),
					displayedLastOperation.getStateIcon(), displayedLastOperation.getStateLogLevel(), false };
		} else {
			return null;
		}
	}

	/**
	 * Only the operation whose removal empties the list becomes the displayed last one.
	 */
	private void updateDisplayedLastOperation(HiveOperation<?, ?> hiveOperation) {
		if (hiveOperations.size() == 0) {
			displayedLastOperation = hiveOperation;
		}
	}

	/**
	 * 
	 * @return the display: elapsed time, text, state icon, state log level, whether there are pending operations.
	 */
	public Object[] getDisplay() {
		synchronized (lock) {
			return getDisplayNow();
		}
	}

	/**
	 * Cancels all operations in the list.
	 */
	public void cancelAll() {
		synchronized (lock) {
			Iterator<HiveOperation<?, ?>> iter = hiveOperations.iterator();
			List<HiveOperation<?, ?>> hiveOperationsToRemove = new ArrayList<HiveOperation<?, ?>>();
			while (iter.hasNext()) {
				HiveOperation<?, ?> hiveOperation = iter.next();
				// cancel(true) interrupts the worker thread. Operations that are already done or
				// cancelled stay in the list until their own finish removes them.
				if (!hiveOperation.isCancelled() && !hiveOperation.isDone()) {
					hiveOperation.cancel(true);
					hiveOperationsToRemove.add(hiveOperation);
				}
			}
			for (HiveOperation<?, ?> hiveOperationToRemove : hiveOperationsToRemove) {
				hiveOperations.remove(hiveOperationToRemove);
				updateDisplayedLastOperation(hiveOperationToRemove);
			}
		}
		fireUpdated();
	}

	/**
	 * Cancels operations with the given queryId in the list.
	 */
	public void cancelQuery(int queryId) {
		synchronized (lock) {
			Iterator<HiveOperation<?, ?>> iter = hiveOperations.iterator();
			List<HiveOperation<?, ?>> hiveOperationsToRemove = new ArrayList<HiveOperation<?, ?>>();
			while (iter.hasNext()) {
				HiveOperation<?, ?> hiveOperation = iter.next();
				// Operations without a query match only when NO_QUERYID itself is passed.
				if (hiveOperation.getQueryId() == queryId && !hiveOperation.isCancelled() && !hiveOperation.isDone()) {
					hiveOperation.cancel(true);
					hiveOperationsToRemove.add(hiveOperation);
				}
			}
			for (HiveOperation<?, ?> hiveOperationToRemove : hiveOperationsToRemove) {
				hiveOperations.remove(hiveOperationToRemove);
				updateDisplayedLastOperation(hiveOperationToRemove);
			}
		}
		fireUpdated();
	}

}
