/*
 * Drops the Hive objects selected in the tree after the user confirms, then refreshes the tree.
 * loggedActionPerformed sorts the selection into connection, object and attribute nodes and acts
 * only when no connection is selected and at least one object is. It picks a confirmation dialog
 * by how many objects are selected and whether a single one is a view, and reads the purge choice
 * from it. The drops then run one after another in a background HiveOperation. Its workDone
 * refreshes the tree when at least one drop succeeded.
 */
package eu.obsavo.gui.actions;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.container.Pair;

import eu.obsavo.gui.HiveAttributeNode;
import eu.obsavo.gui.HiveConnectionNode;
import eu.obsavo.gui.HiveLogService;
import eu.obsavo.gui.HiveObjectNode;
import eu.obsavo.gui.HiveTreePanel;
import eu.obsavo.gui.PurgeDroppedTableDialog;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

/**
 * Action for dropping Hive objects from a node of the tree. If the selected node is a hive object
 * then it is deleted.
 */
public class DropNodeAction extends HiveManagamentAction {

	private static final long serialVersionUID = 4872898711228406664L;

	public DropNodeAction(HiveTreePanel hiveTreePanel, final String i18nKey) {
		super(hiveTreePanel, i18nKey);
		// The tooltip is set on the tree panel itself, from the key "gui.action.<i18nKey>.tip".
		hiveTreePanel.setToolTipText(I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action." + i18nKey + ".tip"));
	}

	/**
	 * Builds and shows the dialog through invokeAndWaitWithResult, so the calling thread waits
	 * until it closes. The pair holds the dialog's return option, which callers treat as confirmed
	 * when it is 0, and the state of its purge choice.
	 */
	private Pair<Integer, Boolean> showPurgeDroppedTableDialog(final String key, final Object... keyArguments) {
		Pair<Integer, Boolean> response = SwingTools.invokeAndWaitWithResult(new SwingTools.ResultRunnable<Pair<Integer, Boolean>>() {

			@Override
			public Pair<Integer, Boolean> run() {
				PurgeDroppedTableDialog dialog = new PurgeDroppedTableDialog(key, 0, keyArguments);
				dialog.setVisible(true);
				boolean shouldPurge = dialog.shouldPurge();
				return new Pair<Integer, Boolean>(dialog.getReturnOption(), shouldPurge);
			}
		});
		return response;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		List<HiveConnectionNode> selectedConnections = new ArrayList<HiveConnectionNode>();
		List<HiveObjectNode> selectedObjects = new ArrayList<HiveObjectNode>();
		List<HiveAttributeNode> selectedAttributes = new ArrayList<HiveAttributeNode>();
		// Fills the three lists from the current tree selection.
		hiveTreePanel.getSelectedNodes(null, selectedConnections, selectedObjects, selectedAttributes);
		// A selection with any connection node does nothing, and so does one holding only
		// attributes or nothing at all; only pure object selections reach the drop below.
		if (selectedConnections.isEmpty()) {
			if (selectedObjects.isEmpty()) {
				if (!selectedAttributes.isEmpty()) {
					return;
				} else {
					return;
				}
			} else {
				// object node
				boolean moreThanOne = selectedObjects.size() > 1;
				boolean confirmed;
				boolean purge;
				if (!moreThanOne) {
					HiveObjectNode selectedNode = selectedObjects.get(0);
					// A single view gets a plain confirmation with no purge choice, so purge is
					// always false for views.
					if (selectedNode.isView() == MetaDataInfo.YES) {
						confirmed = SwingTools.showConfirmDialog("hive.really_drop_view", 0,
								selectedNode.getName()) == 0;
						purge = false;
					} else {
						// For a single non-view the key depends on isTable: a table gives
						// "hive.really_drop_table", anything else gives "hive.really_drop_object".
						Pair<Integer, Boolean> response = showPurgeDroppedTableDialog("hive."
								+ (selectedNode.isTable() == MetaDataInfo.YES ? "really_drop_table" : "really_drop_object"),
								selectedNode.getName());
						confirmed = response.getFirst() == 0;
						purge = response.getSecond();
					}
				} else {
					// With several objects the count is the message argument; for example three
					// selected objects show "hive.really_drop_selected" with 3.
					Pair<Integer, Boolean> response = showPurgeDroppedTableDialog("hive.really_drop_selected",
							selectedObjects.size());
					confirmed = response.getFirst() == 0;
					purge = response.getSecond();
				}
				if (!confirmed) {
					return;
				}
				// The Hadoop context of the first selected object is used for the whole batch.
				HiveOperation<Boolean, Void> dropWorker = new HiveOperation<Boolean, Void>(selectedObjects.get(0)
						.getHadoopContext(), "drop") {

					@Override
					public Boolean doWork() throws UserError {
						// A UserError ends the batch at once and reaches workDone as an
						// ExecutionException. Any other OperatorException is logged and counted,
						// and the loop moves on to the next object.
						int failedCount = 0;
						for (HiveObjectNode selectedObject : selectedObjects) {
							setCurrentSubtask("drop_object", selectedObject.getName());
							try {
								hiveTreePanel.getModel().dropHiveObject(selectedObject, purge);
							} catch (UserError e) {
								throw e; // just forward
							} catch (OperatorException e) {
								String errorText = "";
								Throwable cause = e.getCause();
								// Only an SQLException cause adds its message to the log entry;
								// otherwise the detail text stays empty.
								if (cause != null && cause instanceof SQLException) {
									errorText = ((SQLException) cause).getMessage();
								}
								HiveLogService.getHiveLog()
										.log(Level.SEVERE,
												I18N.getGUILabel("operation.hive.error.drop_error_detailed",
														selectedObject.getName(), errorText));
								LogService.getRoot().fine("Failed to drop Hive object " + selectedObject.getName() + ".");
								++failedCount;
							}
							// Cancellation is checked after each object, so objects already
							// dropped stay dropped and the rest are skipped.
							if (isCancelled()) {
								return true;
							}
						}
						// For example, with 3 objects and 1 failure the error is set but true is
						// returned, so the tree still refreshes; if all 3 fail the result is false
						// and nothing refreshes.
						if (failedCount > 0) {
							setError("drop_n_error", failedCount);
							if (failedCount == selectedObjects.size()) {
								return false;
							}
						}
						clearCurrentSubtask();
						return true;
					}

					@Override
					public void workDone() {
						try {
							// get() yields doWork's result: true unless every drop failed.
							boolean droppedAny = get();
							if (droppedAny) {
								hiveTreePanel.fireRefreshed();
							}
						} catch (InterruptedException e) {
						} catch (ExecutionException e) {
							// The message comes from the cause, then from the exception itself,
							// and finally from toString when both are null.
							String why = null;
							Throwable cause = e.getCause();
							if (cause != null) {
								why = cause.getMessage();
							} else {
								why = e.getMessage();
							}
							if (why == null) {
								why = e.toString();
							}
							setError("drop_error", why);
						}
					}

					@Override
					protected void cancelled() {
						// The tree is refreshed on cancel because some objects may already have
						// been dropped.
						hiveTreePanel.fireRefreshed();
					};
				};
				dropWorker.execute();
			}
		}
	}
}
