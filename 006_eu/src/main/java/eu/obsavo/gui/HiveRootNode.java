/*
 * Top node of the Hive object tree, holding one list node for legacy connections plus one per
 * repository that currently has Hive connections. The constructor starts a background load that
 * builds these list nodes, then swaps them in, sorts them and notifies the tree panel, so the list
 * stays empty until that load finishes. Every later replacement or change of the list is routed
 * through the Swing helper's invokeAndWait, except the background load's own swap. Refresh, filter
 * and lookup requests are forwarded to the list nodes by name.
 */
package eu.obsavo.gui;

import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.ConnectionRepository;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.LogService;

import eu.obsavo.datahandler.HadoopContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

/**
 * Root of the {@link HiveTreePanel}.</br>
 * Contains a List of {@link HiveConnectionListNode}.
 *
 */
public class HiveRootNode implements Comparable<HiveRootNode>, HiveTreeNode {
	
	private HiveTreePanel hiveObjectTreePanel;
	/**
	 * Replaced wholesale by sortChildren and the background load, and edited in place by add and
	 * remove.
	 */
	private List<HiveConnectionListNode> listNodes;
	private boolean expanded = true;
	
	public HiveRootNode(HiveTreePanel hiveObjectTreePanel) {
		this.hiveObjectTreePanel = hiveObjectTreePanel;
		this.listNodes = new ArrayList<HiveConnectionListNode>();
		// Starts asynchronously, so the root has no children when the constructor returns.
		refreshConnectionList();
	}
	
	public HiveTreePanel getHiveObjectTreePanel() {
		return hiveObjectTreePanel;
	}

	@Override
	public HiveTreeNode getParent() {
		return null;
	}

	@Override
	public String getName() {
		return "Hive Object Tree";
	}

	@Override
	public int getChildCount() {
		// Null-safe child accessors; an empty list gives a count of 0.
		return (listNodes == null)? 0: listNodes.size();
	}

	@Override
	public HiveConnectionListNode getChild(int i) {
		return (listNodes == null)? null: listNodes.get(i);
	}

	@Override
	public int getIndexOfChild(HiveTreeNode i) {
		return (listNodes == null || i == null)? -1: listNodes.indexOf(i);
	}

	@Override
	public HiveTreeNode getRoot() {
		// The root has no root or parent above it; both accessors return null.
		return null;
	}
	

	@Override
	public void sortChildren() {
		// Sorts a copy and then swaps the reference in one step via invokeAndWait, so the tree
		// never reads a half-sorted list.
		final List<HiveConnectionListNode> newConnections = new ArrayList<>();
		newConnections.addAll(listNodes);
		Collections.sort(newConnections, HiveConnectionListNode.LEGACY_LAST_COMPARATOR);
		SwingTools.invokeAndWait(() -> HiveRootNode.this.listNodes = newConnections);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}
	
	
	public void refreshConnectionList() {			
		new MultiSwingWorker<List<HiveConnectionListNode>, Void>() {

			@Override
			protected List<HiveConnectionListNode> doInBackground() throws Exception {
				List<HiveConnectionListNode> nodes = new ArrayList<>();
				// The legacy list node is always added, ahead of the repository nodes, before
				// sorting.
				nodes.add(new LegacyConnectionListNode(HiveRootNode.this, "Legacy connections"));
				for (Repository repo : RepositoryManager.getInstance(null).getRepositories()) {
					RepositoryConnectionListNode node = getRepositoryConnectionListNode(repo);
					// Repositories that yield no usable list node are skipped.
					if (node != null) {
						nodes.add(node);						
					}
				}
				return nodes;
			}
			
			@Override
			protected void done() {
				try {
					// get throws if doInBackground failed; the warning is logged and the old list,
					// sort order and tree stay unchanged.
					HiveRootNode.this.listNodes = get();
					HiveRootNode.this.sortChildren();
					HiveTreePanel.getInstance().fireRefreshed();
				} catch (InterruptedException | ExecutionException e) {
					LogService.getRoot().log(Level.WARNING, "Could not refresh Hadoop Data View", e);
				}
			}
		}.start();
	}



	public RepositoryConnectionListNode getRepositoryConnectionListNode(Repository repo) {
		if (repo.supportsConnections()) {
			// A connection repository that is not connected gives null without building a node.
			if (repo instanceof ConnectionRepository && !((ConnectionRepository) repo).isConnected()) {
				return null;
			}
			RepositoryConnectionListNode listNode = new RepositoryConnectionListNode(HiveRootNode.this, repo);
			// A node is returned only when it has at least one connection, and it starts expanded;
			// empty repositories give null.
			if (listNode.getChildCount() > 0) {
				listNode.setExpanded(true);
				return listNode;
			}			
		}
		return null;
	}

	public void removeRepositoryConnectionListNode(Repository repo) {
		// Looks the node up by repository name; if none matches, remove receives null and the list
		// is left unchanged.
		SwingTools.invokeAndWait(() -> listNodes.remove(getChildByName(repo.getName())));
	}

	public void refreshActiveConnections() {
		if (listNodes != null) {
			for (HiveConnectionListNode c: listNodes) {
				c.refresh();
			}
		}
	}

	
	@Override
	public void refresh() {
		refreshActiveConnections();
	}

	
	@Override
	public void renameChild(HiveTreeNode i, String newName) {
		// Connections cannot be renamed from this tree, so any rename request fails at once.
		throw new UnsupportedOperationException("Cannot rename connections in the Object Browser");
	}

	
	@Override
	public HiveConnectionListNode getChildByName(String name) {
		for (HiveConnectionListNode c: listNodes) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}
	
	
	@Override
	public int compareTo(HiveRootNode o) {
		return 0;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Every root node hashes to 31, which agrees with equals treating most root nodes as
		// equal.
		int result = prime;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HiveRootNode other = (HiveRootNode) obj;
		if (listNodes == null && other.listNodes != null){
			return false;
		}
		return true;
	}
	

	public void applyFilter(String filter) {
		for (HiveConnectionListNode c: listNodes) {
			// Passes the filter down to each list node; the root itself is never filtered.
			c.applyFilter(filter);
		}		
	}

	@Override
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public String getDetails() {
		return "";
	}

	@Override
	public HadoopContext getHadoopContext() {
		throw new UnsupportedOperationException();
	}


	public void refreshOrAddNode(final HiveConnectionListNode node) {
		// Matches by name: an existing list node is refreshed later on the event thread, otherwise
		// the new node is appended unsorted.
		HiveConnectionListNode toRefresh = getChildByName(node.getName());
		if (toRefresh != null) {
			SwingTools.invokeLater(() -> toRefresh.refreshConnectionList());
		} else {
			SwingTools.invokeAndWait(() -> listNodes.add(node));
		}
	}

}
