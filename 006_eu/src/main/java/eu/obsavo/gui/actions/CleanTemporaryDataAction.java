package eu.obsavo.gui.actions;

import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import eu.obsavo.gui.CleanTemporaryDataDialog;
import eu.obsavo.gui.HiveConnectionNode;
import eu.obsavo.gui.HiveTreePanel;

import java.awt.event.ActionEvent;

/**
 * Shows Clean Temporary data dialog on Hive Management Panel for a given Hive Connection
 * 
 */
public class CleanTemporaryDataAction extends HiveManagamentAction {

	private static final long serialVersionUID = 1L;

	private final HiveConnectionNode hiveConnection;

	/**
	 * Creates a new object with the given hiveTreePanel.
	 * 
	 * @param hiveTreePanel
	 * @param hiveConnection
	 */
	public CleanTemporaryDataAction(HiveTreePanel hiveTreePanel, HiveConnectionNode hiveConnection) {
		super(hiveTreePanel, "hive.clean_temporary_data");
		this.hiveConnection = hiveConnection;
	}

	/**
	 * Fired when the clean temporary data action is triggered.
	 */
	@Override
	public void loggedActionPerformed(ActionEvent e) {
		try {
			CleanTemporaryDataDialog dialog = new CleanTemporaryDataDialog(hiveTreePanel, hiveConnection);
			// The connection test is started before the dialog is shown, so it runs while the
			// dialog is open.
			HiveTreePanel.startConnectionTestThread(hiveConnection.getMapReduceHDFSHandler(), dialog);
			dialog.setVisible(true);
		} catch (OperatorException ex) {
			LogService.getRoot().warning(ex.getMessage());
		}
	}

}
