/*
 * Groups Hadoop connection nodes into one named, non-leaf branch directly under the tree's root
 * node. Children live in a list that sortChildren replaces on the Swing event thread, while
 * refresh, filtering and name lookup walk that list and delegate to each connection node. Equality
 * and hashing use only the list's name, and LEGACY_LAST_COMPARATOR orders lists against each
 * other.
 */
package eu.obsavo.gui;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryTools;

import eu.obsavo.datahandler.HadoopContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hive tree model node to represent a list of Hadoop connection.
 *
 */
public class HiveConnectionListNode implements HiveTreeNode {

	protected List<HiveConnectionNode> connections;
	private HiveRootNode parent;
	private boolean expanded = true;
	private String name;
	/**
	 * Legacy lists sort after all others; two repository lists compare by repository with null
	 * repositories last; any other pair compares names case-insensitively with null names last.
	 */
	public static final Comparator<HiveConnectionListNode> LEGACY_LAST_COMPARATOR = (a, b) -> {
		if (a instanceof LegacyConnectionListNode != b instanceof LegacyConnectionListNode)
			return a instanceof LegacyConnectionListNode ? 1 : -1;
		else if (a instanceof RepositoryConnectionListNode && b instanceof RepositoryConnectionListNode)
			return Comparator.nullsLast(RepositoryTools.REPOSITORY_COMPARATOR).compare(((RepositoryConnectionListNode) a).getRepository(),
					((RepositoryConnectionListNode) b).getRepository());
		else
			return Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(a.getName(), b.getName());
	};

	public HiveConnectionListNode(HiveRootNode parent, String name) {
		this.parent = parent;
		this.connections = new ArrayList<>();
		this.name = name;
	}

	@Override
	public HiveTreeNode getParent() {
		return parent;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getChildCount() {
		return connections == null ? 0 : connections.size();
	}

	@Override
	public HiveConnectionNode getChild(int index) {
		return connections == null ? null : connections.get(index);
	}

	@Override
	public int getIndexOfChild(HiveTreeNode child) {
		// Returns -1 for a null child or absent list; otherwise indexOf relies on the connection
		// node's equals.
		return connections == null || child == null ? -1 : connections.indexOf(child);
	}

	@Override
	public HiveRootNode getRoot() {
		// The parent is the root node itself, so getParent and getRoot return the same object.
		return parent;
	}

	@Override
	public void sortChildren() {
		// A copy is sorted and then the field is swapped inside invokeAndWait, so the event thread
		// never sees a half-sorted list and the method returns only after the swap.
		List<HiveConnectionNode> newConnections = new ArrayList<>();
		newConnections.addAll(connections);
		Collections.sort(newConnections);
		SwingTools.invokeAndWait(() -> this.connections = newConnections);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	/**
	 * Refresh connection list
	 */
	public void refreshConnectionList() {
		// do nothing
	}

	/**
	 * Refresh all connected connections
	 */
	public void refreshActiveConnections() {
		if (connections != null) {
			for (HiveConnectionNode c : connections) {
				// Disconnected nodes are skipped, so only live connections reload their contents.
				if (c.isConnected()) {
					c.refresh();
				}
			}
		}
	}

	@Override
	public void refresh() {
		refreshActiveConnections();
	}

	@Override
	public void renameChild(HiveTreeNode child, String newName) {
		throw new UnsupportedOperationException("Cannot rename connections in the Object Browser");
	}

	@Override
	public HiveConnectionNode getChildByName(String name) {
		for (HiveConnectionNode c : connections) {
			// Exact, case-sensitive match; the first matching connection wins and null is returned
			// if none matches.
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HiveConnectionListNode other = (HiveConnectionListNode) obj;
		// Two lists are equal only when they are of the same class and share a name.
		return this.name.equals(other.name);
	}

	public void applyFilter(String filter) {
		for (HiveConnectionNode c : connections) {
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
		// Always throws UnsupportedOperationException for any connection list node.
		throw new UnsupportedOperationException();
	}
}
