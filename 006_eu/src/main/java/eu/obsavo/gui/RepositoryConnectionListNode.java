/*
 * Shows one repository's connections as child nodes in a tree, keeping only the entries whose type
 * matches the Obsavo connection handler. The constructor stores the repository and fills the list
 * at once. refreshConnectionList clears the inherited connections list, reads the repository's
 * connection entries, turns each usable one into an ObsavoConnectionEntry wrapped in a
 * HiveConnectionNode, and sorts the children. A failing entry is logged and skipped; a
 * repository-level failure is logged and keeps whatever was already added. Equality and hashing
 * use the node name and the repository name.
 */
package eu.obsavo.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.ConnectionRepository;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryTools;
import com.solrevex.tools.LogService;

import eu.obsavo.connection.ObsavoConnectionHandler;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.exception.ObsavoConnectionEntryCreationException;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Node which contains Obsavo connections from a repository.
 * 
 */
public class RepositoryConnectionListNode extends HiveConnectionListNode {

	private Repository repo;

	public RepositoryConnectionListNode(HiveRootNode parent, Repository repo) {
		super(parent, repo.getName());
		// Must be assigned before the refresh below, because refreshConnectionList reads repo.
		this.repo = repo;
		refreshConnectionList();
	}

	/**
	 * Returns the repository.
	 */
	public Repository getRepository() {
		return repo;
	}

	/**
	 * Refreshes this connection list. The current connection list is cleared and
	 * all connection objects are reread from the Repository.
	 * 
	 * NOTE: The list should be (re)sorted after (re)populating.
	 */
	@Override
	public void refreshConnectionList() {
		try {
			// Clearing first means a refresh that fails part-way leaves an empty or partial list,
			// never stale nodes from an earlier read.
			connections.clear();

			// Connection repositories are only read once they are connected
			if (repo.supportsConnections() && (!(repo instanceof ConnectionRepository) || ((ConnectionRepository) repo).isConnected())) {
				// Only entries whose connection type equals the Obsavo handler's type are kept.
				List<ConnectionEntry> connectionEntries = RepositoryTools.getConnections(repo).stream()
						.filter(c -> c.getConnectionType().equals(ObsavoConnectionHandler.INSTANCE.getType()))
						.collect(Collectors.toList());
				for (ConnectionEntry connectionEntry : connectionEntries) {
					IOObject ioobject = connectionEntry.retrieveData(null);
					// Entries whose data is not a connection information container are passed over
					// without any log message.
					if (ioobject instanceof ConnectionInformationContainerIOObject) {
						ConnectionInformation ci = ((ConnectionInformationContainerIOObject) ioobject)
								.getConnectionInformation();
						try {
							// When the repository is a versioned server repository whose status is
							// not connected, and the connection's configuration uses a value
							// provider of the type checked here, the entry is logged and skipped
							// instead of being converted.
							if (repo instanceof VersionedServerRepository && !((VersionedServerRepository) repo).getStatus().isConnected()
									&& ci.getConfiguration().getValueProviders().stream().anyMatch(vp -> "remote_repository:solrevex_vault".equals(vp.getType()))) {
								LogService.getRoot().warning("Could not load connection " + connectionEntry.getLocation() + ": uses not connected value provider");
								continue;
							}
							ObsavoConnectionEntry rce = ObsavoConnectionHandler.getObsavoConnectionEntry(ci);
							connections.add(new HiveConnectionNode(this, rce));
						} catch (ObsavoConnectionEntryCreationException | InvalidConnectionException e) {
							LogService.getRoot().warning("Could not load connection " + connectionEntry.getLocation() + ": " + e.getMessage());
						}
					}
				}
			}
		} catch (RepositoryException e) {
			// A RepositoryException ends the whole loop, but nodes added before it stay in the
			// list.
			LogService.getRoot().warning("Could not load connections from " + getName() + ": " + e.getMessage());
		}
		// Runs after both success and failure, so the list is always sorted when this method
		// returns.
		sortChildren();
	}

	@Override
	public int hashCode() {
		// Uses the same two values as equals, so equal nodes get equal hash codes.
		return Objects.hash(getName(), getRepository().getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means an instance of a subclass is never equal to an instance of
		// this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RepositoryConnectionListNode other = (RepositoryConnectionListNode) obj;
		return getName().equals(other.getName()) && getRepository().getName().equals(other.getRepository().getName());
	}

}
