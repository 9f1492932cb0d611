/*
 * Defines three partitioning modes with lowercase names. getNames returns {"random", "linear",
 * "attribute"} in that order, getByName reverses the mapping, and LINEAR is the default.
 */
package eu.obsavo.transfer.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The modes of the Partition of the process push down operator.
 * 
 */
public enum PartitioningMode {
	RANDOM("random"),
	LINEAR("linear"),
	ATTRIBUTE("attribute");

	private String name;
	
	private PartitioningMode(String name) {
		this.name = name;
	}
	
	
	public String getName() {
		return this.name;
	}
	
	
	public static String[] getNames() {
		List<String> nameList = new ArrayList<String>(values().length);
		for (PartitioningMode e: PartitioningMode.values()) {
			nameList.add(e.name);
		}
		return nameList.toArray(new String[nameList.size()]);
	}
	
	
	public static PartitioningMode getDefault() {
		return LINEAR;
	}
	
	
	public static PartitioningMode getByName(String name) {
		// Without this check a null name would match no constant, because equals(null) is false,
		// and so would throw; here it yields null, not LINEAR.
		if (name == null) { return null; }
		for (PartitioningMode e: PartitioningMode.values()) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown partitioning mode: " + name);
	}
	
}
