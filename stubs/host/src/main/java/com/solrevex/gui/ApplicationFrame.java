// Stand-in for the host application: the application's main window as the owner of dialogs.
package com.solrevex.gui;

import javax.swing.JFrame;

public abstract class ApplicationFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private static volatile ApplicationFrame applicationFrame;

	protected ApplicationFrame(String title) {
		super(title);
		applicationFrame = this;
	}

	/** The main window, or null when there is none (no GUI). */
	public static ApplicationFrame getApplicationFrame() {
		return applicationFrame;
	}
}
