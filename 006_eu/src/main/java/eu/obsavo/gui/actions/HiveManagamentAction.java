/*
 * Base class for the tree actions: it passes the key and arguments to ResourceAction and keeps the
 * panel that subclasses act on.
 */
package eu.obsavo.gui.actions;

import com.solrevex.gui.tools.ResourceAction;

import eu.obsavo.gui.HiveTreePanel;

public abstract class HiveManagamentAction extends ResourceAction {

	private static final long serialVersionUID = 1028274569538034113L;

	protected final HiveTreePanel hiveTreePanel;

	public HiveManagamentAction(HiveTreePanel hiveTreePanel, String i18nKey, Object... i18nArgs) {
		super(true, i18nKey, i18nArgs);
		this.hiveTreePanel = hiveTreePanel;
	}
}
