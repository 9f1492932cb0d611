/*
 * Asks the user how many rows to explore and passes that count with the stored object and view
 * flag to the tree panel. The proposed value comes from the parameter
 * "solrevex.obsavo.sample_size.breakpoint". Both that value and the user's answer fall back to
 * 1000 when they don't parse as an integer. A null answer from the dialog leaves the panel
 * untouched.
 */
package eu.obsavo.gui.actions;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.ParameterService;

import eu.obsavo.gui.HiveObjectNode;
import eu.obsavo.gui.HiveTreePanel;

import java.awt.event.ActionEvent;

public class ExploreNObjectAction extends HiveManagamentAction {

	private static final long serialVersionUID = 510856172090173560L;

	private HiveObjectNode hiveObject;

	private boolean forceViewExplore;

	public ExploreNObjectAction(HiveTreePanel hiveTreePanel) {
		this(hiveTreePanel, null, false);
	}

	public ExploreNObjectAction(HiveTreePanel hiveTreePanel, HiveObjectNode hiveObject, boolean forceViewExplore) {
		super(hiveTreePanel, "hive.explore_n");
		this.hiveObject = hiveObject;
		this.forceViewExplore = forceViewExplore;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		int defaultValue;
		String sampleSizeText = ParameterService.getParameterValue("solrevex.obsavo.sample_size.breakpoint");
		try {
			// A missing or non-numeric parameter throws NumberFormatException here, giving the
			// default 1000.
			defaultValue = Integer.parseInt(sampleSizeText);
		} catch (NumberFormatException e1) {
			defaultValue = 1000;
		}
		String rowsStr = SwingTools.showInputDialog("explore_n", String.valueOf(defaultValue),
				"solrevex.obsavo.sample_size.breakpoint");
		// A null result from the input dialog skips exploration.
		if (rowsStr != null) {
			int rows;
			try {
				rows = Integer.parseInt(rowsStr);
			} catch (NumberFormatException e1) {
				// Non-numeric input becomes 1000, not the configured default.
				rows = 1000;
			}
			hiveTreePanel.exploreDataSet(hiveObject, forceViewExplore, rows);
		}
	}
}
