// Stand-in for the host application: the GUI start. openMainFrame builds the main window on the event dispatch
// thread, lets the caller initialise it (e.g. run a plug-in's initGui(MainFrame)), then shows it.
package com.solrevex.gui;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

public final class SolreVexGUI {

	/** Initialises the main window before it is shown. */
	@FunctionalInterface
	public interface MainFrameInitializer {
		void init(MainFrame mainFrame) throws Exception;
	}

	private static volatile MainFrame mainFrame;

	private SolreVexGUI() {}

	/** The main window, or null before openMainFrame (and when running without GUI). */
	public static MainFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * Builds the main window (it is getMainFrame() from then on), runs the initializer on it and shows it, all on
	 * the event dispatch thread. An exception of the initializer is thrown here; the window is shown anyway.
	 */
	public static MainFrame openMainFrame(MainFrameInitializer initializer) throws Exception {
		AtomicReference<Exception> failure = new AtomicReference<>();
		try {
			EventQueue.invokeAndWait(() -> {
				mainFrame = new MainFrame();
				try {
					initializer.init(mainFrame);
				} catch (Exception e) {
					failure.set(e);
				}
				mainFrame.showPerspective();
				mainFrame.setVisible(true);
			});
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		if (failure.get() != null) {
			throw failure.get();
		}
		return mainFrame;
	}
}
