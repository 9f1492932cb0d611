// Stand-in for the host application: a resource action with an on/off state, shown as a toggle button.
package com.solrevex.gui.actions;

import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

public abstract class ToggleAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public ToggleAction(boolean smallIcon, String i18nKey, Object... i18nArgs) {
		super(smallIcon, i18nKey, i18nArgs);
		setSelected(false);
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		// a toggle button or check box item has already passed its new state to the action
		if (!(e != null && e.getSource() instanceof AbstractButton
				&& ((AbstractButton) e.getSource()).getModel() instanceof JToggleButton.ToggleButtonModel)) {
			setSelected(!isSelected());
		}
		actionToggled(e);
	}

	public abstract void actionToggled(ActionEvent e);

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	/** A toggle button for the action (its state follows the action's). */
	public JToggleButton createToggleButton() {
		return new JToggleButton(this);
	}
}
