/*
 * Keeps the child list connections in step with the entries of ObsavoConnectionService, and fills
 * it once on construction. Each refresh reinitializes the service and drops nodes whose entry is
 * gone or whose update throws. It then adds a node for every entry not yet present and re-sorts.
 * Equality and hash code depend only on class and name.
 */
package eu.obsavo.gui;

import com.solrevex.tools.LogService;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.service.ObsavoConnectionService;

import java.util.Iterator;

public class LegacyConnectionListNode extends HiveConnectionListNode {

	public LegacyConnectionListNode(HiveRootNode parent, String name) {
		super(parent, name);
		refreshConnectionList();
	}

	@Override
	public void refreshConnectionList() {
		ObsavoConnectionService.getInstance().init();
		
		// Existing nodes are looked up by getName, while the new-entry check below compares
		// getConnectionEntryString with the entry name.
		if (!connections.isEmpty()) {
			connIter:
			for (Iterator<HiveConnectionNode> connIter = connections.iterator(); connIter.hasNext();) {
				HiveConnectionNode conn = connIter.next();
				
				ObsavoConnectionEntry e = ObsavoConnectionService.getInstance().getConnectionEntry(conn.getName());
				
				if (e == null) {
					connIter.remove();
					continue connIter;
				}
				
				try {
					conn.refreshConnectionEntryWith(e);
				} catch (Throwable t) {
					LogService.getRoot().warning(String.format("Connection failed for '%s', " +
							"omitting it from the connection list: %s", conn.getName(), t.toString()));
					connIter.remove();
					continue connIter;
				}
			}
		}
			
		for (ObsavoConnectionEntry entry : ObsavoConnectionService.getInstance().getConnectionEntries()) {
			boolean newConnection = true;
			// An entry that matches no node gets a new one. If building that node throws, the
			// entry stays absent and is tried again on the next refresh.
			for (HiveConnectionNode connectionNode : connections) {
				if (connectionNode.getConnectionEntryString().equals(entry.getName())) {
					newConnection = false;
					break;
				}
			}
			if (newConnection) {
				try {
					connections.add(new HiveConnectionNode(this, entry));
				} catch (Throwable t) {
					LogService.getRoot().warning(String.format("Connection failed for '%s', " +
							"omitting it from the connection list: %s", entry.getName(), t.toString()));
				}
			}
		}
		sortChildren();
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LegacyConnectionListNode other = (LegacyConnectionListNode) obj;
		return this.getName().equals(other.getName());
	}
	
}
