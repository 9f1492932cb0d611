// Stand-in for the host application: a button for a main action with an arrow opening a menu of further actions.
package com.solrevex.gui.tools.components.composite;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class SplitButton extends JComponent {

	private static final long serialVersionUID = 1L;

	private final JButton mainButton;
	private final JButton arrowButton;

	public SplitButton(Action mainAction, Action... menuActions) {
		setLayout(new BorderLayout());
		mainButton = new JButton(mainAction);
		arrowButton = new JButton("\u25be");
		JPopupMenu menu = new JPopupMenu();
		for (Action action : menuActions) {
			menu.add(action);
		}
		arrowButton.addActionListener(e -> menu.show(arrowButton, 0, arrowButton.getHeight()));
		add(mainButton, BorderLayout.CENTER);
		add(arrowButton, BorderLayout.EAST);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mainButton.setEnabled(enabled);
		arrowButton.setEnabled(enabled);
	}
}
