package eu.obsavo.transfer.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The handling modes used if attributes are not consistent (metadata/NA/types) between merged ExampleSets.
 *
 *
 */
public enum SchemaConflictResolutionMode {
	CACHE_ON_DISK("Cache on disk"),    // resolve schema conflicts by first caching example set on disk, then append
	CACHE_IN_MEMORY("Cache in memory"); // resolve schema conflicts by first caching example set in memory, then append


	private String name;

	private SchemaConflictResolutionMode(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Labels follow declaration order, so index 0 is "Cache on disk", which is also the default.
	 */
	public static String[] getNames() {
		List<String> nameList = new ArrayList<String>(values().length);
		for (SchemaConflictResolutionMode e: SchemaConflictResolutionMode.values()) {
			nameList.add(e.name);
		}
		return nameList.toArray(new String[nameList.size()]);
	}

	public static SchemaConflictResolutionMode getDefault() {
		return CACHE_ON_DISK;
	}

	/**
	 * Lookup is by the display label, such as "Cache on disk", matched exactly and
	 * case-sensitively. Null yields null, not CACHE_ON_DISK. Any other unmatched label throws
	 * IllegalArgumentException.
	 */
	public static SchemaConflictResolutionMode getByName(String name) {
		if (name == null) { return null; }
		for (SchemaConflictResolutionMode e: SchemaConflictResolutionMode.values()) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown schema conflict resolution mode: " + name);
	}
}
