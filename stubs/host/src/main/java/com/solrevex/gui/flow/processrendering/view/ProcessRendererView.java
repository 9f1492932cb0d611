// Stand-in for the host application: the process view, here a tree: the displayed chain (by default the
// process's root operator), its subprocesses and their operators. Selecting operators selects them in the model
// and in the main window's actions.
package com.solrevex.gui.flow.processrendering.view;

import com.solrevex.Process;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ProcessRendererView extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ProcessRendererModel model = new ProcessRendererModel();
	private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("No process")));

	public ProcessRendererView(Actions actions) {
		super(new BorderLayout());
		add(tree, BorderLayout.CENTER);
		model.addDisplayedChainListener(this::refresh);
		tree.addTreeSelectionListener(e -> {
			model.getSelectedOperators().clear();
			actions.getSelectedOperators().clear();
			TreePath[] paths = tree.getSelectionPaths();
			if (paths != null) {
				for (TreePath path : paths) {
					Object node = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
					if (node instanceof Operator) {
						model.addOperatorToSelection((Operator) node);
						actions.getSelectedOperators().add((Operator) node);
					}
				}
			}
		});
	}

	public ProcessRendererModel getModel() {
		return model;
	}

	/** Shows the process from its root operator. */
	public void showProcess(Process process) {
		model.getSelectedOperators().clear();
		model.setDisplayedChain(process == null ? null : process.getRootOperator());
		model.fireDisplayedChainChanged();
	}

	private void refresh() {
		OperatorChain chain = model.getDisplayedChain();
		tree.setModel(new DefaultTreeModel(chain == null ? new DefaultMutableTreeNode("No process") : node(chain)));
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	private static DefaultMutableTreeNode node(Operator operator) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(operator) {

			private static final long serialVersionUID = 1L;

			@Override
			public String toString() {
				return operator.getName();
			}
		};
		if (operator instanceof OperatorChain) {
			for (ExecutionUnit unit : ((OperatorChain) operator).getSubprocesses()) {
				DefaultMutableTreeNode unitNode = new DefaultMutableTreeNode(unit.getName());
				for (Operator inner : unit.getOperators()) {
					unitNode.add(node(inner));
				}
				node.add(unitNode);
			}
		}
		return node;
	}
}
