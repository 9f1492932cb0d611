/*
 * Explores a data set by handing its stored object node and view flag to the tree panel's
 * exploreDataSet, with no row count.
 */
package eu.obsavo.gui.actions;

import eu.obsavo.gui.HiveObjectNode;
import eu.obsavo.gui.HiveTreePanel;

import java.awt.event.ActionEvent;

public class ExploreObjectAction extends HiveManagamentAction {

	private static final long serialVersionUID = 3949449559294905187L;

	private HiveObjectNode hiveObject;

	private boolean forceViewExplore;

	public ExploreObjectAction(HiveTreePanel hiveTreePanel, final String i18nKey) {
		// Stores a null object and false view flag; what exploreDataSet does with them is up to
		// the panel.
		this(hiveTreePanel, null, false, i18nKey);
	}

	public ExploreObjectAction(HiveTreePanel hiveTreePanel, HiveObjectNode hiveObject, boolean forceViewExplore, final String i18nKey) {
		super(hiveTreePanel, i18nKey);
		this.hiveObject = hiveObject;
		this.forceViewExplore = forceViewExplore;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		hiveTreePanel.exploreDataSet(hiveObject, forceViewExplore);
	}

}
