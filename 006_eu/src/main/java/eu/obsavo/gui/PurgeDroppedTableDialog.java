/*
 * Asks the user to confirm dropping a table and adds a purge checkbox, which layoutDefault places
 * where the given center component would go. shouldPurge reads that checkbox, so it must only be
 * called after layoutDefault has run.
 */
package eu.obsavo.gui;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ResourceActionAdapter;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;

import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class PurgeDroppedTableDialog extends ConfirmDialog {

	private static final long serialVersionUID = -9106389259108086516L;

	private JCheckBox purgeCheckBox;
	
	public PurgeDroppedTableDialog(String key, int mode, Object... keyArguments) {
		super(ApplicationFrame.getApplicationFrame(), key, mode, false, keyArguments);
	}
	
	@Override
	protected void layoutDefault(JComponent centerComponent, Collection<AbstractButton> buttons) {
		purgeCheckBox = new JCheckBox(new ResourceActionAdapter("hive.purge_dropped_table"));
		layoutDefault(purgeCheckBox, 8, buttons.toArray(new AbstractButton[buttons.size()]));
	}
	
	public boolean shouldPurge() {
		return purgeCheckBox.isSelected();
	}
}
