// Stand-in for the host application: the main window: a vldocking DockingDesktop with the host's panels (the
// current process, the repositories), perspectives ("design" at the start) and the menus File, View (perspectives,
// panels) and Connections.
package com.solrevex.gui;

import com.solrevex.Process;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.ProcessPanel;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.ws.WSDesktop;
import com.vlsolutions.swing.docking.ws.WSDockKey;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class MainFrame extends ApplicationFrame {

	private static final long serialVersionUID = 1L;

	public static final String DESIGN_PERSPECTIVE = "design";
	private static final String REPOSITORY_DOCK_KEY = "repository_browser";

	// named as the desktops of the perspectives' workspaces (WSDesktop's default name)
	private final DockingDesktop dockingDesktop = new DockingDesktop("default");
	private final PerspectiveController perspectiveController = new PerspectiveController(dockingDesktop);
	private final Actions actions = new Actions();
	private final ProcessPanel processPanel = new ProcessPanel(actions);
	private final JMenu connectionsMenu = new JMenu(label("connections", "Connections"));
	private Process process;

	/** A panel around a component. */
	private static final class SimpleDockable implements Dockable {

		private final DockKey key;
		private final Component component;

		SimpleDockable(String key, Component component) {
			this.key = new ResourceDockKey(key);
			this.key.setCloseEnabled(false);
			this.component = component;
		}

		@Override
		public DockKey getDockKey() {
			return key;
		}

		@Override
		public Component getComponent() {
			return component;
		}
	}

	MainFrame() {
		super("SolreVex");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		getContentPane().add(dockingDesktop, BorderLayout.CENTER);

		registerDockable(processPanel);
		Component repositories;
		try {
			repositories = new ExtendedJScrollPane(new RepositoryTree());
		} catch (RuntimeException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot show the repositories", e);
			repositories = new JLabel(e.toString());
		}
		registerDockable(new SimpleDockable(REPOSITORY_DOCK_KEY, repositories));
		WSDesktop design = perspectiveController.getModel().addPerspective(DESIGN_PERSPECTIVE, false).getWorkspace().getDesktop(0);
		design.addDockable(new WSDockKey(ProcessPanel.PROCESS_PANEL_DOCK_KEY));
		design.split(new WSDockKey(ProcessPanel.PROCESS_PANEL_DOCK_KEY), new WSDockKey(REPOSITORY_DOCK_KEY), DockingConstants.SPLIT_RIGHT, 0.7);

		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu(label("file", "File"));
		file.add(label("exit", "Exit")).addActionListener(e -> dispose());
		menuBar.add(file);
		JMenu view = new JMenu(label("view", "View"));
		JMenu perspectives = new JMenu(label("perspectives", "Perspectives"));
		perspectives.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				perspectives.removeAll();
				ButtonGroup group = new ButtonGroup();
				for (Perspective perspective : perspectiveController.getModel().getAllPerspectives()) {
					JRadioButtonMenuItem item = new JRadioButtonMenuItem(
							I18N.getMessage(I18N.getGUIBundle(), "gui.action.workspace_" + perspective.getName() + ".label"),
							perspective == perspectiveController.getModel().getSelectedPerspective());
					item.addActionListener(a -> perspectiveController.showPerspective(perspective.getName()));
					group.add(item);
					perspectives.add(item);
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {}

			@Override
			public void menuCanceled(MenuEvent e) {}
		});
		view.add(perspectives);
		view.add(new DockableMenu(dockingDesktop));
		menuBar.add(view);
		menuBar.add(connectionsMenu);
		setJMenuBar(menuBar);
		((JComponent) getContentPane()).setPreferredSize(new Dimension(1200, 800));
		pack();
		setLocationRelativeTo(null);
	}

	private static String label(String key, String fallback) {
		String text = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.menu." + key + ".label");
		return text != null ? text : fallback;
	}

	/** Shows the perspective chosen before (the design perspective at the start). */
	void showPerspective() {
		Perspective selected = perspectiveController.getModel().getSelectedPerspective();
		perspectiveController.showPerspective(selected != null ? selected.getName() : DESIGN_PERSPECTIVE);
	}

	public DockingDesktop getDockingDesktop() {
		return dockingDesktop;
	}

	public PerspectiveController getPerspectiveController() {
		return perspectiveController;
	}

	/** Makes the dockable known to the desktop, so that perspectives can show it. */
	public void registerDockable(Dockable dockable) {
		dockingDesktop.registerDockable(dockable);
	}

	public JMenu getConnectionsMenu() {
		return connectionsMenu;
	}

	public Actions getActions() {
		return actions;
	}

	public ProcessPanel getProcessPanel() {
		return processPanel;
	}

	/** Shows the process as the current one. */
	public void setProcess(Process process, boolean newProcess, boolean addToUndoList) {
		this.process = process;
		setTitle(process == null ? "SolreVex" : "SolreVex - " + (newProcess ? "new process" : process));
		processPanel.getProcessRenderer().showProcess(process);
		validateProcess(false);
	}

	/** Checks the current process (its meta data) and redraws it. */
	public void validateProcess(boolean force) {
		if (process != null) {
			try {
				process.checkProcess();
			} catch (RuntimeException e) {
				LogService.getRoot().log(Level.WARNING, "Cannot check the process", e);
			}
		}
		processPanel.getProcessRenderer().getModel().fireDisplayedChainChanged();
	}

	/** Closes the current process, asking first (when asked to) if it has operators; false when the user declines. */
	public boolean close(boolean askForConfirmation) {
		if (process != null && askForConfirmation && !process.getRootOperator().getAllInnerOperators().isEmpty()
				&& SwingTools.showConfirmDialog("close_process", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}
		setProcess(null, false, false);
		return true;
	}
}
