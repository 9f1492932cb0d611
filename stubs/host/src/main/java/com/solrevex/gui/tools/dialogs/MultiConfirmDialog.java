// Stand-in for the host application: a confirm dialog asked once per item, with "apply to all" to answer
// the remaining items the same way.
package com.solrevex.gui.tools.dialogs;

import com.solrevex.gui.tools.ResourceActionAdapter;

import java.awt.Window;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MultiConfirmDialog extends ConfirmDialog {

	private static final long serialVersionUID = 1L;

	private JCheckBox applyToAllBox;

	public MultiConfirmDialog(Window owner, String key, int mode, Object... arguments) {
		super(owner, key, mode, false, arguments);
	}

	@Override
	protected void layoutDefault(JComponent centerComponent, Collection<AbstractButton> buttons) {
		applyToAllBox = new JCheckBox(new ResourceActionAdapter("apply_to_all"));
		super.layoutDefault(applyToAllBox, buttons);
	}

	public boolean applyToAll() {
		return applyToAllBox.isSelected();
	}
}
