/*
 * Counts a table's rows with a COUNT(*) query on a background worker and shows the number in a
 * dialog with a copy button. doWork runs the query; workDone reads the count into the result field
 * or records an error; completed shows the dialog only when a non-negative count was stored. When
 * the table's parent connection has no entry, no worker is created.
 */
package eu.obsavo.gui.actions;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.gui.HiveObjectNode;
import eu.obsavo.gui.HiveTreePanel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Counts rows of a table in background.
 * 
 */
public class CountRowsAction extends HiveManagamentAction {

	private static final long serialVersionUID = 510856172090173560L;

	private final HiveObjectNode hiveObject;

	/**
	 * Creates a new object with the given hiveTreePanel.
	 * 
	 * @param hiveTreePanel
	 * @param hiveObject
	 */
	public CountRowsAction(HiveTreePanel hiveTreePanel, HiveObjectNode hiveObject) {
		super(hiveTreePanel, "hive.count_rows");
		this.hiveObject = hiveObject;
	}

	/**
	 * Fired when the count rows action is triggered.
	 */
	@Override
	public void loggedActionPerformed(ActionEvent e) {
		ObsavoConnectionEntry entry = hiveObject.getParent().getConnectionEntry();
		if (entry != null) {
			HiveOperation<HadoopExampleSet, Void> countWorker = new HiveOperation<HadoopExampleSet, Void>(
					hiveObject.getParent().getHadoopContext(), "count") {

				// -1 marks "no count"; a failed or cancelled query leaves it there, so completed
				// shows no dialog.
				long result = -1;

				@Override
				public HadoopExampleSet doWork() throws Exception {
					HadoopExampleSet hes = null;
					setCurrentSubtask("count_table", hiveObject.getName());
					hiveObject.getParent().getHadoopContext().updateClusterResources();
					// The table name is concatenated directly, e.g. table sales gives "SELECT
					// COUNT(*) AS cnt from sales"; the alias cnt is the attribute workDone looks
					// up.
					hes = HadoopExampleSet.runQuery(this, getHiveHandler(), "SELECT COUNT(*) AS cnt from " + hiveObject.getName(),
							0, false, null, null);

					// Returning null here is treated by workDone as a cancellation.
					if (isCancelled()) {
						return null;
					}

					return hes;
				}

				@Override
				public void workDone() {
					String errorText;
					try {
						// get() returns what doWork returned, or throws ExecutionException
						// wrapping what doWork threw.
						HadoopExampleSet hes = get();
						if (hes == null || isCancelled()) {
							throw new CancellationException();
						}

						// Reads the single row's cnt value as a double and rounds it to a long,
						// e.g. 1234.0 becomes 1234.
						result = Math.round(hes.getExampleTable().getDataRow(0).get(hes.getAttributes().get("cnt")));
					} catch (InterruptedException ignore) {
						throw new CancellationException();
					} catch (ExecutionException e1) {
						errorText = "";
						setError("count", hiveObject.getName());
						// For an OperatorException the text comes from its cause only when that
						// cause is an SQLException, otherwise it stays empty; any other cause
						// gives its own message, and a null message falls back to e1.toString().
						Throwable cause = e1.getCause();
						if (cause != null) {
							if ((cause instanceof OperatorException)) {
								cause = cause.getCause();
								if ((cause != null) && (cause instanceof SQLException)) {
									errorText = ((SQLException) cause).getMessage();
								}
							} else {
								errorText = cause.getMessage();
							}
						}
						if (errorText == null) {
							errorText = e1.toString();
						}
						LogService.getRoot().fine("Error executing query: " + errorText);
					}
				}

				@Override
				public void completed() {
					if (!isCancelled() && result >= 0) {
						ButtonDialog openPanelIdentDlg = new ButtonDialog("message.count_rows", true, hiveObject.getName(),
								ObsavoTools.formatOutputInteger(result)) {

							private static final long serialVersionUID = 6706034939197512014L;

							{
								Collection<AbstractButton> buttons = new ArrayList<>();
								buttons.add(new JButton(new ResourceAction("hive.copy_count") {

									private static final long serialVersionUID = 1352840107178751989L;

									@Override
									public void loggedActionPerformed(ActionEvent e) {
										Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
										// Copies String.valueOf(result), the plain digits, while
										// the dialog shows the value formatted by
										// formatOutputInteger.
										StringSelection ss = new StringSelection(String.valueOf(result));
										clipboard.setContents(ss, null);
									};
								}));

								buttons.add(makeOkButton());

								layoutDefault(null, buttons);
							}
						};
						openPanelIdentDlg.setVisible(true);

					}
				}

			};
			// Starts the worker; this method returns at once and the dialog appears later from
			// completed.
			countWorker.execute();
		}
	}
}
