package eu.obsavo.connections;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * How Spark jobs ask YARN for resources (SparkHandler turns the policy and its parameters into
 * Spark settings). The first four can be chosen for a connection; the pushdown policies are set by
 * the pushdown operators for their own jobs, with parameters they compute.
 */
public enum SparkResourceAllocationPolicy {

	STATIC_DEFAULT("static_default", "Static, Default Configuration", true),
	STATIC_MANUAL("static_manual", "Static, Manually Specified", true),
	STATIC_HEURISTIC("static_heuristic", "Static, Heuristic Configuration", true),
	DYNAMIC("dynamic", "Dynamic Resource Allocation", true),
	STATIC_HEURISTIC_SINGLE_NODE_PUSHDOWN("static_heuristic_single_node_pushdown", "Static, Heuristic Single Node Pushdown", false),
	STATIC_HEURISTIC_MULTI_NODE_PUSHDOWN("static_heuristic_multi_node_pushdown", "Static, Heuristic Multi Node Pushdown", false);

	/** The parameter of STATIC_HEURISTIC: the share of the cluster's nodes to use, in percent. */
	public static final String STATIC_HEURISTIC_PARM_PERCENTAGE = "static_heuristic_parm_percentage";

	private static final int DEFAULT_HEURISTIC_PERCENTAGE = 30;

	private final String id;
	private final String displayableName;
	private final boolean displayable;

	SparkResourceAllocationPolicy(String id, String displayableName, boolean displayable) {
		this.id = id;
		this.displayableName = displayableName;
		this.displayable = displayable;
	}

	/** The value stored in the connection's XML. */
	public String getId() {
		return id;
	}

	public String getDisplayableName() {
		return displayableName;
	}

	/**
	 * Whether this policy, asked for by an operator, replaces the connection's policy: the
	 * pushdown heuristics replace the connection's static heuristic (the operators compute their
	 * parameters only then), any other combination keeps the connection's policy.
	 */
	public boolean overrides(SparkResourceAllocationPolicy connectionPolicy) {
		return !displayable && connectionPolicy == STATIC_HEURISTIC;
	}

	/**
	 * The parameters SparkHandler reads for this policy when it is the connection's: the
	 * percentage for STATIC_HEURISTIC (as a String), none for the others.
	 */
	public Map<String, Object> getResourceAllocationPolicyParms(int heuristicPercentage) {
		Map<String, Object> parms = new HashMap<>();
		if (this == STATIC_HEURISTIC) {
			parms.put(STATIC_HEURISTIC_PARM_PERCENTAGE, String.valueOf(heuristicPercentage));
		}
		return parms;
	}

	/** The policy with this id, or null if there is none. */
	public static SparkResourceAllocationPolicy getFromId(String id) {
		return Arrays.stream(values()).filter(p -> p.id.equals(id)).findFirst().orElse(null);
	}

	/**
	 * The policy with this displayable name (or id, as the editor's category may hand over either);
	 * the default policy for anything else.
	 */
	public static SparkResourceAllocationPolicy getFromDisplayableName(String name) {
		return Arrays.stream(values()).filter(p -> p.displayableName.equals(name) || p.id.equals(name)).findFirst()
				.orElse(getDefaultPolicy());
	}

	/** The policies a connection can use, in the order the editor offers them. */
	public static List<SparkResourceAllocationPolicy> getAllDisplayablePoliciesAsList() {
		return Arrays.stream(values()).filter(p -> p.displayable).collect(Collectors.toList());
	}

	public static SparkResourceAllocationPolicy getDefaultPolicy() {
		return DYNAMIC;
	}

	public static int getDefaultHeuristicPercentage() {
		return DEFAULT_HEURISTIC_PERCENTAGE;
	}
}
