// Stand-in for the host application: the repositories known to the host.
// At first use it holds one repository on disk, "Local Repository", in the folder named by the setting
// "solrevex.repository.local.folder" (ParameterService; default: <host config dir>/repositories/Local Repository).
package com.solrevex.repository;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.versioned.NewFilesystemRepository;
import com.solrevex.tools.ParameterService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RepositoryManager {

	public static final String PROPERTY_LOCAL_REPOSITORY_FOLDER = "solrevex.repository.local.folder";
	public static final String LOCAL_REPOSITORY_NAME = "Local Repository";

	private static RepositoryManager instance;

	private final List<Repository> repositories = new CopyOnWriteArrayList<>();
	private final List<RepositoryManagerListener> listeners = new CopyOnWriteArrayList<>();

	private RepositoryManager() {
	}

	/**
	 * The accessor (a process's access context) restricts nothing here: every caller sees all
	 * repositories.
	 */
	public static synchronized RepositoryManager getInstance(Object accessor) {
		if (instance == null) {
			instance = new RepositoryManager();
			String folder = ParameterService.getParameterValue(PROPERTY_LOCAL_REPOSITORY_FOLDER);
			File root = folder == null || folder.isEmpty()
					? new File(new File(ParameterService.getUserConfigDir(), "repositories"), LOCAL_REPOSITORY_NAME)
					: new File(folder);
			instance.repositories.add(new NewFilesystemRepository(LOCAL_REPOSITORY_NAME, root.toPath()));
		}
		return instance;
	}

	public List<Repository> getRepositories() {
		return new ArrayList<>(repositories);
	}

	public Repository getRepository(String name) throws RepositoryException {
		for (Repository repository : repositories) {
			if (repository.getName().equals(name)) {
				return repository;
			}
		}
		throw new RepositoryException("Requested repository " + name + " does not exist");
	}

	/** Adds a repository (replacing one of the same name) and tells the listeners. */
	public void addRepository(Repository repository) {
		repositories.stream().filter(r -> r.getName().equals(repository.getName())).forEach(this::removeRepository);
		repositories.add(repository);
		listeners.forEach(l -> l.repositoryWasAdded(repository));
	}

	public void removeRepository(Repository repository) {
		if (repositories.remove(repository)) {
			listeners.forEach(l -> l.repositoryWasRemoved(repository));
		}
	}

	public void addRepositoryManagerListener(RepositoryManagerListener listener) {
		listeners.add(listener);
	}

	public BinaryEntry getOrCreateBinaryEntry(RepositoryLocation location) throws RepositoryException {
		return location.getRepository().getOrCreateBinaryEntry(location.getPath());
	}

	/**
	 * The data entry at the path, null if there is none; an entry that is not of the given type is
	 * an error. The two flags are kept for the callers' form: a repository on disk has neither
	 * blocked entries nor several entries of one name.
	 */
	public <T extends DataEntry> T locateData(Repository repository, String path, Class<T> type,
			boolean failIfBlocked, boolean failIfDuplicate) throws RepositoryException {
		Entry entry = repository.locate(path);
		if (entry == null) {
			return null;
		}
		if (!type.isInstance(entry)) {
			RepositoryLocation location;
			try {
				location = new RepositoryLocationBuilder().buildFromAbsoluteLocation(RepositoryLocation.REPOSITORY_PREFIX + repository.getName() + path);
			} catch (MalformedRepositoryLocationException e) {
				throw new RepositoryException(e.getMessage());
			}
			throw new RepositoryEntryWrongTypeException(location, type.getSimpleName(), entry.getClass().getSimpleName());
		}
		return type.cast(entry);
	}

	/** Stores an object at the location; the repositories here store connections. */
	public void store(IOObject data, RepositoryLocation location) throws RepositoryException {
		if (!(data instanceof ConnectionInformationContainerIOObject)) {
			throw new RepositoryException("Only connections can be stored in " + location.getRepositoryName());
		}
		location.getRepository().storeConnection(location.getPath(),
				((ConnectionInformationContainerIOObject) data).getConnectionInformation());
	}
}
