// Stand-in for the host application: the main window: a vldocking DockingDesktop with the host's panels (the
// current process, the repositories, its problems with their quick fixes, the results of its last run),
// perspectives ("design" at the start) and the menus File (open a process file, run the process), View
// (perspectives, panels) and Connections.
package com.solrevex.gui;

import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.ProcessPanel;
import com.solrevex.gui.processeditor.ProblemsView;
import com.solrevex.gui.processeditor.results.ResultDisplay;
import com.solrevex.gui.renderer.AnnotationsRenderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.renderer.data.ExampleSetDataRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.launcher.ProcessFileRunner;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;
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
import java.io.File;
import java.util.List;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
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
	private final ProblemsView problemsView = new ProblemsView(() -> validateProcess(true));
	private final ResultDisplay resultDisplay = new ResultDisplay();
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
		registerDockable(problemsView);
		registerDockable(resultDisplay);
		// the host's own view of example sets; plug-ins register theirs for their result types
		RendererService.registerRenderers("Data Table", ExampleSet.class.getName(), false, null,
				List.of(ExampleSetDataRenderer.class.getName(), AnnotationsRenderer.class.getName()), MainFrame.class.getClassLoader());
		WSDesktop design = perspectiveController.getModel().addPerspective(DESIGN_PERSPECTIVE, false).getWorkspace().getDesktop(0);
		design.addDockable(new WSDockKey(ProcessPanel.PROCESS_PANEL_DOCK_KEY));
		design.split(new WSDockKey(ProcessPanel.PROCESS_PANEL_DOCK_KEY), new WSDockKey(REPOSITORY_DOCK_KEY), DockingConstants.SPLIT_RIGHT, 0.7);
		design.split(new WSDockKey(ProcessPanel.PROCESS_PANEL_DOCK_KEY), new WSDockKey(ProblemsView.PROBLEMS_DOCK_KEY), DockingConstants.SPLIT_BOTTOM, 0.4);
		design.createTab(new WSDockKey(ProblemsView.PROBLEMS_DOCK_KEY), new WSDockKey(ResultDisplay.RESULT_DOCK_KEY), 1);

		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu(label("file", "File"));
		file.add(label("open", "Open process...")).addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(new File("."));
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				openProcessFile(chooser.getSelectedFile());
			}
		});
		file.add(label("run", "Run process")).addActionListener(e -> runProcess());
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

	public ProblemsView getProblemsView() {
		return problemsView;
	}

	public ResultDisplay getResultDisplay() {
		return resultDisplay;
	}

	/** Opens a process file (the launcher's format) as the current process; an error message when it can't be built. */
	public void openProcessFile(File processFile) {
		try {
			setProcess(ProcessFileRunner.load(processFile), false, false);
		} catch (Exception e) {
			SwingTools.showSimpleErrorMessage("cannot_open_process", e);
		}
	}

	/**
	 * Runs the current process in a thread of its own and shows what arrives at its result ports in the result
	 * view (or why the run failed).
	 */
	public void runProcess() {
		Process running = process;
		if (running == null) {
			return;
		}
		resultDisplay.clear();
		Thread thread = new Thread(() -> {
			try {
				IOContainer results = running.run();
				SwingUtilities.invokeLater(() -> {
					for (InputPort result : running.getRootOperator().getSubprocess(0).getInnerSinks().getAllPorts()) {
						IOObject data = result.getAnyDataOrNull();
						if (data != null) {
							resultDisplay.addResult(result.getName(), data, results);
						}
					}
					problemsView.showErrors(running);
				});
			} catch (Exception | LinkageError e) {
				LogService.getRoot().log(Level.WARNING, "Process failed", e);
				SwingUtilities.invokeLater(() -> resultDisplay.addError("Process failed: " + e));
			}
		}, "process " + running);
		thread.start();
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
		Process checked = process;
		SwingUtilities.invokeLater(() -> problemsView.showErrors(checked));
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
