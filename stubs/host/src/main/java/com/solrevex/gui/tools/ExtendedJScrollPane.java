// Stand-in for the host application: a scroll pane with the host's scrolling speed.
package com.solrevex.gui.tools;

import java.awt.Component;

import javax.swing.JScrollPane;

public class ExtendedJScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	public ExtendedJScrollPane() {
		this(null);
	}

	public ExtendedJScrollPane(Component view) {
		super(view);
		getVerticalScrollBar().setUnitIncrement(10);
		getHorizontalScrollBar().setUnitIncrement(10);
	}
}
