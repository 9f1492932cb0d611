/*
 * Pairs each partition sizing choice with a label, lists the labels in declaration order, maps a
 * label back to its constant and uses FIXED as default.
 */
package eu.obsavo.transfer.parameter;

import java.util.ArrayList;
import java.util.List;

public enum PartitionSizing {
	FIXED("Fixed number of partitions"),
	ABSOLUTE("Absolute sized partitions");

	String name;

	private PartitionSizing(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static String[] getNames() {
		List<String> nameList = new ArrayList<>(values().length);
		for (PartitionSizing e : values()) {
			nameList.add(e.name);
		}
		return nameList.toArray(new String[nameList.size()]);
	}

	public static PartitionSizing getDefault() {
		return FIXED;
	}

	public static PartitionSizing getByName(String name) {
		if (name == null) {
			return null;
		}
		for (PartitionSizing e : values()) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		// Any non-null string matching no full label ends here; for example "Fixed" fails because
		// only "Fixed number of partitions" matches.
		throw new IllegalArgumentException("Unknown partition sizing mode: " + name);
	}

}
