/*
 * Adapts the Hive node hierarchy to Swing's TreeModel, with every structural query cast to
 * HiveTreeNode and forwarded to the node. It owns the root node and the current name filter, and
 * it notifies its listeners with structure-change events. Drops and renames first run the change
 * on the server through the connection's Hive handler, then update the affected nodes, so a server
 * failure leaves the tree untouched.
 */
package eu.obsavo.gui;

import com.solrevex.operator.OperatorException;
import com.solrevex.repository.ConnectionEntry;

import eu.obsavo.exception.HiveTableException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Swing {@link TreeModel} used by the HiveTree, backed by a {@link HiveRootNode}.
 *
 */
public class HiveTreeModel implements TreeModel {

	private HiveRootNode hiveRootNode;
	private String filter;
	
	/**
	 * Listeners get only treeStructureChanged events, never insert or remove events.
	 */
	private final List<TreeModelListener> treeModelListeners = new ArrayList<TreeModelListener>();
	
	
	public HiveTreeModel(HiveTreePanel hiveObjectTree) {
		hiveRootNode = new HiveRootNode(hiveObjectTree);
		// Listeners can register only after construction, so this first notification reaches no
		// one.
		fireCompleteTreeChanged(this);
	}

	
	public String getFilter() {
		return filter;
	}
	
	
	public void setFilter(String filter) {
		this.filter = filter;
		// Filtering is applied inside the nodes, and the whole tree is then reported as changed.
		hiveRootNode.applyFilter(this.filter);
		fireCompleteTreeChanged(this);
	}
	

	public void refresh(TreePath[] treePaths) {
		TreePath[] paths = treePaths;
		if (paths == null || paths.length == 0) {
			// With no selection, the whole tree is refreshed starting from the root.
			paths = new TreePath[] { new TreePath(getRoot()) };
		}
		for (TreePath path: paths) {
			((HiveTreeNode) path.getLastPathComponent()).refresh();
		}
	}

	
	public void dropHiveObject(HiveObjectNode hiveObject, boolean purge) throws OperatorException {
		// The server drop runs first; if it throws, the node stays in its parent's list.
		hiveObject.getParent().getHiveHandler().dropIfExists(hiveObject.getName(), purge);
		hiveObject.getParent().dropObjectFromList(hiveObject);
	}

	
	/* (non-Javadoc)
	 * Notifies listeners that the whole tree structure changed.
	 */
	public void fireRefreshed() {
		fireCompleteTreeChanged(this);
	}
	
	
	/* (non-Javadoc)
	 * Notifies listeners that the structure below the given path changed.
	 */
	public void fireRefreshed(TreePath path) {
		fireTreeChanged(this, path);
	}
	
	
	/**
	 * Depth-first
	 */
	public boolean contains(Object o) {
		return contains(getRoot(), o);
	}
	
	
	/**
	 * Depth-first
	 */
	private boolean contains(Object start, Object o) {
		// o must not be null, because equals is called on it and the search returns true at the
		// first node it matches.
		if (o.equals(start)) {
			return true;
		}
		for (int i = 0; i < this.getChildCount(start); i++) {
			if (contains(getChild(start, i), o)) {
				return true;
			}
		}
		return false;
	}

	
	@Override
	public void addTreeModelListener(TreeModelListener l) {
		treeModelListeners.add(l);
	}
	

	@Override
	public Object getChild(Object o, int i) {
		return ((HiveTreeNode) o).getChild(i);
	}


	@Override
	public int getChildCount(Object o) {
		return ((HiveTreeNode) o).getChildCount();
	}

	
	@Override
	public int getIndexOfChild(Object o, Object i) {
		return ((HiveTreeNode) o).getIndexOfChild((HiveTreeNode) i);
	}


	@Override
	public HiveRootNode getRoot() {
		return hiveRootNode;
	}

	
	@Override
	public boolean isLeaf(Object o) {
		return ((HiveTreeNode) o).isLeaf();
	}


	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		treeModelListeners.remove(l);
	}


	@Override
	public void valueForPathChanged(TreePath arg0, Object arg1) {}

		
	
	// --- Listener stuff ----------------------------------------------------
	
	private void fireTreeChanged(Object source, TreePath path) {
		final Iterator<TreeModelListener> i = treeModelListeners.iterator();
		while (i.hasNext()) {
			// A new event is built for each listener, all carrying the same source and path.
			i.next().treeStructureChanged(new TreeModelEvent(source, path));
		}
	}

	
	private void fireCompleteTreeChanged(Object source) {
		fireTreeChanged(source, new TreePath(getRoot()));
	}



	public void renameObject(HiveObjectNode hiveObjectNode, String newName) throws OperatorException {
		hiveObjectNode.getParent().getHiveHandler().rename(null, hiveObjectNode.getName(), newName);
		hiveObjectNode.getParent().renameChild(hiveObjectNode, newName);
	}


	public void renameAttribute(HiveAttributeNode hiveAttributeNode, String newName) throws HiveTableException, OperatorException {
		// The table name comes from the attribute's parent object, and the handler comes from that
		// object's connection node.
		hiveAttributeNode.getParent().getParent().getHiveHandler().renameColumn(hiveAttributeNode.getParent().getName(), hiveAttributeNode.getName(), newName);	
		hiveAttributeNode.getParent().renameChild(hiveAttributeNode, newName);
	}
	
	
	/**
	 * Returns the tree path or null.
	 */
	public static TreePath getPathOrNull(ConnectionEntry entry) {
		HiveTreeNode root = HiveTreePanel.getInstance().getModel().getRoot();
		try {
			// Walks from the root to a repository list node and then to a connection, both by
			// name; any exception during the lookup yields null.
			HiveTreeNode repo = root.getChildByName(entry.getLocation().getRepositoryName());
			HiveTreeNode connection = repo.getChildByName(entry.getName());
			return new TreePath(new Object[]{root, repo, connection});
		} catch (Exception e) {
			return null;
		} 
	}
}
