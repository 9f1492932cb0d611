/*
 * Runs INVALIDATE METADATA as a killable script in a background HiveOperation on the node's
 * connection, then refreshes the node's objects in the tree. A failure is recorded as the
 * operation's error, with the message of its cause.
 */
package eu.obsavo.gui.actions;

import eu.obsavo.gui.HiveConnectionNode;
import eu.obsavo.gui.HiveTreePanel;

import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;

/**
 * Impala only: makes Impala reload the meta data of all tables (INVALIDATE METADATA), then
 * refreshes the connection's objects in the tree.
 */
public class InvalidateMetadataAction extends HiveManagamentAction {

	private static final long serialVersionUID = 1L;

	private final HiveConnectionNode connection;

	public InvalidateMetadataAction(HiveTreePanel hiveTreePanel, HiveConnectionNode connection) {
		super(hiveTreePanel, "hive.invalidate_metadata");
		this.connection = connection;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		new HiveOperation<Void, Void>(connection.getHadoopContext(), "invalidate_metadata") {

			@Override
			protected Void doWork() throws Exception {
				setCurrentSubtask("invalidate_metadata", connection.getName());
				getHiveHandler().runScriptKillable(null, null, this, "INVALIDATE METADATA");
				return null;
			}

			@Override
			protected void workDone() {
				// get() rethrows a failure of doWork wrapped in an ExecutionException, whose cause
				// carries the message. String.valueOf turns a null message into text.
				try {
					get();
				} catch (InterruptedException | ExecutionException ex) {
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					setError("invalidate_metadata", String.valueOf(cause.getMessage()));
				}
			}

			@Override
			protected void completed() {
				connection.refresh();
			}
		}.execute();
	}
}
