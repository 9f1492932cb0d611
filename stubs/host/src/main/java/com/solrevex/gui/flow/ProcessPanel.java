// Stand-in for the host application: the dockable "process_panel" of the main window showing the current process.
package com.solrevex.gui.flow;

import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceDockKey;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class ProcessPanel extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;

	public static final String PROCESS_PANEL_DOCK_KEY = "process_panel";

	private final DockKey dockKey = new ResourceDockKey(PROCESS_PANEL_DOCK_KEY);
	private final ProcessRendererView renderer;

	public ProcessPanel(Actions actions) {
		super(new BorderLayout());
		renderer = new ProcessRendererView(actions);
		add(new ExtendedJScrollPane(renderer), BorderLayout.CENTER);
		dockKey.setCloseEnabled(false);
	}

	public ProcessRendererView getProcessRenderer() {
		return renderer;
	}

	@Override
	public DockKey getDockKey() {
		return dockKey;
	}

	@Override
	public Component getComponent() {
		return this;
	}
}
