// Stand-in for the host application: the dockable "results" of the main window: a tab per result of the last run,
// each the result's view as ResultDisplayTools builds it (the renderers registered for its type).
package com.solrevex.gui.processeditor.results;

import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObject;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ResultDisplay extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;

	public static final String RESULT_DOCK_KEY = "results";

	private final DockKey dockKey = new ResourceDockKey(RESULT_DOCK_KEY);
	private final JTabbedPane tabs = new JTabbedPane();

	public ResultDisplay() {
		super(new BorderLayout());
		dockKey.setCloseEnabled(false);
		add(tabs, BorderLayout.CENTER);
	}

	/** Removes the results shown. */
	public void clear() {
		tabs.removeAll();
	}

	/** Adds a tab for the result (named by its result port) and shows it. */
	public void addResult(String name, IOObject result, IOContainer results) {
		tabs.addTab(name, result instanceof ResultObject ? ResultDisplayTools.createVisualizationComponent((ResultObject) result, results, name)
				: new JLabel(String.valueOf(result)));
		showView();
	}

	/** Adds a tab with the message of a failed run. */
	public void addError(String message) {
		tabs.addTab("Error", ResultDisplayTools.createErrorComponent(message));
		showView();
	}

	/** Selects the last tab and brings the view to the front of the panels it shares a place with. */
	private void showView() {
		tabs.setSelectedIndex(tabs.getTabCount() - 1);
		TabbedDockableContainer container = DockingUtilities.findTabbedDockableContainer(this);
		if (container != null) {
			container.setSelectedDockable(this);
		}
	}

	public JTabbedPane getTabs() {
		return tabs;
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
