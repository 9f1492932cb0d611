// Stand-in for the host application: the tree of repositories, folders and entries, with a context menu of the
// repository actions registered for the selected entries.
package com.solrevex.repository.gui;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryActionCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.tools.LogService;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class RepositoryTree extends JTree {

	private static final long serialVersionUID = 1L;

	private static final class Registration {
		final Class<? extends AbstractRepositoryAction<?>> actionClass;
		final RepositoryActionCondition condition;
		final boolean separatorBefore;
		final boolean separatorAfter;

		Registration(Class<? extends AbstractRepositoryAction<?>> actionClass, RepositoryActionCondition condition,
				boolean separatorBefore, boolean separatorAfter) {
			this.actionClass = actionClass;
			this.condition = condition;
			this.separatorBefore = separatorBefore;
			this.separatorAfter = separatorAfter;
		}
	}

	private static final List<Registration> ACTIONS = new CopyOnWriteArrayList<>();

	public RepositoryTree() {
		super(new DefaultTreeModel(new DefaultMutableTreeNode("Repositories")));
		setRootVisible(false);
		refresh();
		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				showMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showMenu(e);
			}
		});
	}

	/**
	 * Adds an action to the context menu of every tree, after the action of the class insertAfter
	 * (at the end if that is not in the menu), shown when the condition holds for the selection. The
	 * action class needs a constructor taking the tree.
	 */
	public static void addRepositoryAction(Class<? extends AbstractRepositoryAction<?>> actionClass, RepositoryActionCondition condition,
			Class<? extends Action> insertAfter, boolean separatorBefore, boolean separatorAfter) {
		Registration registration = new Registration(actionClass, condition, separatorBefore, separatorAfter);
		for (int i = 0; i < ACTIONS.size(); i++) {
			if (ACTIONS.get(i).actionClass.equals(insertAfter)) {
				ACTIONS.add(i + 1, registration);
				return;
			}
		}
		ACTIONS.add(registration);
	}

	/** Re-reads all repositories into the tree. */
	public void refresh() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Repositories");
		for (Repository repository : RepositoryManager.getInstance(null).getRepositories()) {
			root.add(node(repository));
		}
		setModel(new DefaultTreeModel(root));
	}

	public List<Entry> getSelectedEntries() {
		List<Entry> entries = new ArrayList<>();
		TreePath[] paths = getSelectionPaths();
		if (paths != null) {
			for (TreePath path : paths) {
				Object entry = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				if (entry instanceof Entry) {
					entries.add((Entry) entry);
				}
			}
		}
		return entries;
	}

	private static DefaultMutableTreeNode node(Folder folder) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(folder);
		try {
			for (Folder subfolder : folder.getSubfolders()) {
				node.add(node(subfolder));
			}
			for (DataEntry entry : folder.getDataEntries()) {
				node.add(new DefaultMutableTreeNode(entry, false));
			}
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot read " + folder.getLocation(), e);
		}
		return node;
	}

	private void showMenu(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path != null && !isPathSelected(path)) {
			setSelectionPath(path);
		}
		List<Entry> selection = getSelectedEntries();
		JPopupMenu menu = new JPopupMenu();
		for (Registration registration : ACTIONS) {
			if (registration.condition != null && !registration.condition.evaluateCondition(selection)) {
				continue;
			}
			try {
				Action action = registration.actionClass.getConstructor(RepositoryTree.class).newInstance(this);
				if (registration.separatorBefore) {
					menu.addSeparator();
				}
				menu.add(action);
				if (registration.separatorAfter) {
					menu.addSeparator();
				}
			} catch (ReflectiveOperationException ex) {
				LogService.getRoot().log(Level.WARNING, "Cannot create " + registration.actionClass.getName(), ex);
			}
		}
		if (menu.getComponentCount() > 0) {
			menu.show(this, e.getX(), e.getY());
		}
	}
}
