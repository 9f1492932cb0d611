package eu.obsavo.connections;

import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.gui.actions.HiveOperation;

/**
 * Abstract bean that tests a Obsavo Connection and keeps track of the test state.
 *
 */
public abstract class ObsavoConnectionBean {

	/**
	 * connection that was set during the previous check
	 */
	private ObsavoConnectionEntry previousConnection = null;

	/**
	 * true if the connection is ok
	 */
	private boolean connectionOk = false;

	/**
	 * true if the connection test is running
	 */
	private boolean connectionTestRunning = false;

	/**
	 * Flag accessors are synchronized because test threads write them while other threads read
	 * them.
	 */
	public synchronized boolean isConnectionTestRunning() {
		return connectionTestRunning;
	}

	private synchronized void setConnectionTestRunning(boolean connectionTestRunning) {
		this.connectionTestRunning = connectionTestRunning;
	}

	/**
	 * checks if the connection is ok
	 *
	 * @return true if the connection is ok, false otherwise
	 */
	public synchronized boolean isConnectionOk() {
		return connectionOk;
	}

	private synchronized void setConnectionOk(boolean connectionOk) {
		this.connectionOk = connectionOk;
	}

	/**
	 * adds a warning to the explicit bean, to notify the GUI of the current
	 * connection problem
	 *
	 * @param connectionName
	 */
	protected abstract void addConnectionWarning(String connectionName);

	/**
	 * this method is called after the connection test is finished
	 * @param connectionTestContext
	 */
	protected abstract void testFinished(HadoopContext connectionTestContext);

	/**
	 * test the connection in a separate thread
	 *
	 * @param hadoopContext
	 * @param obsavoConnectionName
	 * @return true if a new test was started, false otherwise
	 */
	public boolean setAndTestConnection(HadoopContext hadoopContext, String obsavoConnectionName) {
		// Without a context no test starts: the result becomes false and the warning names the
		// unsupported entry, or null if none is known.
		if (hadoopContext == null) {
			setConnectionOk(false);
			final ObsavoConnectionEntry unsupportedConnectionEntry = ObsavoConnectionService.getInstance().getUnsupportedConnectionEntry(
					obsavoConnectionName);
			if (unsupportedConnectionEntry == null) {
				addConnectionWarning(null);
			} else {
				addConnectionWarning(unsupportedConnectionEntry.getName());
			}
			return false;
		}

		boolean newConnection = false;
		// Comparing and replacing previousConnection happen under one lock, so only one of two
		// concurrent calls for a new entry starts a test.
		synchronized (this) {
			if (!hadoopContext.getConnectionEntry().isTheSameAs(previousConnection)) {
				newConnection = true;
				previousConnection = hadoopContext.getConnectionEntry();
			}
		}

		if (newConnection) {
			setConnectionTestRunning(true);
			ProgressThread t = new ObsavoTestContext.ObsavoTestProgressThread() {

				@Override
				public void run() {
					// The test runs on its own context built from the entry; it and its proxy
					// channel are closed when run ends.
					try (HadoopContext testContext = new HadoopContext(hadoopContext.getConnectionEntry());
							ObsavoProxyChannel.ProxyHandle proxy = testContext.startProxyChannel()) {
						boolean connOk;
						// Progress is counted out of 100, with 10 shown as soon as the test
						// begins.
						getProgressListener().setTotal(100);
						getProgressListener().setCompleted(10);
						try {
							// Only an ERROR status fails the connection; any other status counts
							// as OK.
							connOk = !ObsavoTest.ObsavoTestStatus.ERROR.equals(ObsavoConnectionService.testConnection(null, testContext, false, getProgressListener()));
						} catch (ConnectionException e) {
							connOk = false;
							// The most specific text available is logged: the cause, then the
							// message, then the exception itself.
							if (e.getCause() != null) {
								LogService.getRoot().severe(e.getCause().toString());
							} else if (e.getMessage() != null) {
								LogService.getRoot().severe(e.getMessage());
							} else {
								LogService.getRoot().severe(e.toString());
							}
						}

						setConnectionOk(connOk);
						getProgressListener().complete();
						setConnectionTestRunning(false);
						testFinished(testContext);
					} catch (InvalidConnectionException | ConnectionException e) {
						LogService.getRoot().severe(e.getMessage());
						ObsavoConnectionBean.this.resetPreviousConnection();
						setConnectionOk(false);
						getProgressListener().complete();
						setConnectionTestRunning(false);
						testFinished(hadoopContext);
					}
				}
			};
			t.start();
			return true;
		} else {
			// Same entry as last time: no new test, only the warning is repeated if the stored
			// result is not OK.
			if (!isConnectionOk()) {
				addConnectionWarning(hadoopContext.getConnectionEntry().getName());
			}
			return false;
		}
	}

	/**
	 * test the connection in a separate thread
	 * @param hadoopContext
	 * @return true if a new test was started, false otherwise
	 */
	public boolean testConnection(final HadoopContext hadoopContext) {
		// Unlike setAndTestConnection, this always starts a test and neither reads nor updates
		// previousConnection.
		if (hadoopContext == null) {
			setConnectionOk(false);
			return false;
		}
		setConnectionTestRunning(true);
		HiveOperation<Boolean, Void> testWorker = new HiveOperation<Boolean, Void>(hadoopContext, "test_connection", new Object[] { hadoopContext.getConnectionEntry().getName() }) {

			@Override
			final public Boolean doWork() {
				boolean connOk;
				ConnectionException connectionException = null;
				try {
					connOk = !ObsavoTest.ObsavoTestStatus.ERROR.equals(ObsavoConnectionService.testConnection(hadoopContext));
				} catch (ConnectionException e) {
					connOk = false;
					connectionException = e;
				} catch (UserError e) {
					connOk = false;
					LogService.getRoot().severe(e.getMessage());
				}
				setConnectionOk(connOk);
				if (!connOk) {
					// A ConnectionException's own message key is preferred; a UserError or an
					// ERROR status falls back to the generic connection_error key.
					if (connectionException != null) {
						setError(true, connectionException.getI18nKey(), connectionException.getI18nArgs());
					} else {
						setError("connection_error", new Object[] { hadoopContext.getConnectionEntry().getName() });
					}
				}
				setConnectionTestRunning(false);
				testFinished(hadoopContext);
				return connOk;
			}

			// Cancellation still calls testFinished, but leaves the running flag and the result
			// unchanged.
			@Override
			protected void cancelled() {
				testFinished(hadoopContext);
			}
		};
		testWorker.execute();
		return true;
	}

	/**
	 * reset the currently cached connection
	 */
	public synchronized void resetPreviousConnection() {
		// With the cache cleared, the next setAndTestConnection call has no earlier entry to
		// compare against.
		previousConnection = null;
	}
}
