// Stand-in for the host application: a text field with a small button for an action (e.g. clearing it).
package com.solrevex.gui.tools;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithAction extends JPanel {

	private static final long serialVersionUID = 1L;

	public TextFieldWithAction(JTextField field, Action action) {
		this(field, action, null);
	}

	public TextFieldWithAction(JTextField field, Action action, Icon icon) {
		super(new BorderLayout());
		add(field, BorderLayout.CENTER);
		JButton button = new JButton(action);
		if (icon != null) {
			button.setIcon(icon);
		}
		if (button.getIcon() != null) {
			button.setHideActionText(true);
		}
		add(button, BorderLayout.EAST);
	}
}
