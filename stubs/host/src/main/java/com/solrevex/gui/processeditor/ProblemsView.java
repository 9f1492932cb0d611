// Stand-in for the host application: the dockable "problems" of the main window: the setup errors of the current
// process (severity, operator, message) and the quick fixes of the selected one; applying a quick fix (double click
// or the button) changes the process, which is then checked again.
package com.solrevex.gui.processeditor;

import com.solrevex.Process;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class ProblemsView extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;

	public static final String PROBLEMS_DOCK_KEY = "problems";

	private final DockKey dockKey = new ResourceDockKey(PROBLEMS_DOCK_KEY);
	private final DefaultTableModel errorTableModel = new DefaultTableModel(new Object[] { "Severity", "Operator", "Message" }, 0) {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable errorTable = new JTable(errorTableModel);
	private final List<ProcessSetupError> errors = new ArrayList<>();
	private final DefaultListModel<QuickFix> quickFixes = new DefaultListModel<>();
	private final JList<QuickFix> quickFixList = new JList<>(quickFixes);
	private final Runnable afterQuickFix;

	/** afterQuickFix runs after a quick fix was applied (the main window checks the process again). */
	public ProblemsView(Runnable afterQuickFix) {
		super(new BorderLayout());
		this.afterQuickFix = afterQuickFix;
		dockKey.setCloseEnabled(false);
		errorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		errorTable.getSelectionModel().addListSelectionListener(e -> {
			quickFixes.clear();
			int row = errorTable.getSelectedRow();
			if (row >= 0) {
				List<QuickFix> fixes = new ArrayList<>(errors.get(row).getQuickFixes());
				fixes.sort(null);
				fixes.forEach(quickFixes::addElement);
			}
		});
		quickFixList.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					applySelectedQuickFix();
				}
			}
		});
		JButton apply = new JButton("Apply quick fix");
		apply.addActionListener(e -> applySelectedQuickFix());
		JPanel quickFixPanel = new JPanel(new BorderLayout());
		quickFixPanel.add(new ExtendedJScrollPane(quickFixList), BorderLayout.CENTER);
		quickFixPanel.add(apply, BorderLayout.SOUTH);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new ExtendedJScrollPane(errorTable), quickFixPanel);
		split.setResizeWeight(0.7);
		add(split, BorderLayout.CENTER);
	}

	/** Lists the setup errors the operators of the process hold (none without a process). */
	public void showErrors(Process process) {
		errors.clear();
		errorTableModel.setRowCount(0);
		quickFixes.clear();
		if (process != null) {
			for (Operator operator : process.getAllOperators()) {
				for (ProcessSetupError error : operator.getErrorList()) {
					errors.add(error);
					errorTableModel.addRow(new Object[] { error.getSeverity(), operator.getName(), error.getMessage() });
				}
			}
		}
	}

	private void applySelectedQuickFix() {
		QuickFix quickFix = quickFixList.getSelectedValue();
		if (quickFix != null) {
			quickFix.apply();
			afterQuickFix.run();
		}
	}

	public JTable getErrorTable() {
		return errorTable;
	}

	public JList<QuickFix> getQuickFixList() {
		return quickFixList;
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
