/*
 * Tests check the policy enum from its callers' side. They cover the parameter map each policy
 * gives for a percentage of 45, which connection policies the two pushdown policies override, and
 * the lookups by stored id and by display name with their fallbacks. The loops run over values()
 * or the displayable list, so a new constant is covered without editing the tests.
 */
package eu.obsavo.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The policies' parameters and precedence as SparkHandler reads them when it sizes a job.
 */
class SparkResourceAllocationPolicyTest {

	@Test
	void onlyTheStaticHeuristicCarriesItsPercentageAsText() {
		// SparkHandler parses the percentage with Integer.parseInt((String) ...)
		assertEquals(Map.of("static_heuristic_parm_percentage", "45"),
				SparkResourceAllocationPolicy.STATIC_HEURISTIC.getResourceAllocationPolicyParms(45));
		// Every other constant, given the same percentage, must return an empty map; the policy
		// name is the failure message.
		for (SparkResourceAllocationPolicy policy : SparkResourceAllocationPolicy.values()) {
			if (policy != SparkResourceAllocationPolicy.STATIC_HEURISTIC) {
				assertTrue(policy.getResourceAllocationPolicyParms(45).isEmpty(), policy.name());
			}
		}
	}

	@Test
	void pushdownPoliciesReplaceOnlyTheConnectionsStaticHeuristic() {
		for (SparkResourceAllocationPolicy pushdown : List.of(SparkResourceAllocationPolicy.STATIC_HEURISTIC_MULTI_NODE_PUSHDOWN,
				SparkResourceAllocationPolicy.STATIC_HEURISTIC_SINGLE_NODE_PUSHDOWN)) {
			// For each policy a connection can show, overrides must be true only when that policy
			// is STATIC_HEURISTIC.
			for (SparkResourceAllocationPolicy connectionPolicy : SparkResourceAllocationPolicy.getAllDisplayablePoliciesAsList()) {
				assertEquals(connectionPolicy == SparkResourceAllocationPolicy.STATIC_HEURISTIC, pushdown.overrides(connectionPolicy),
						pushdown + " over " + connectionPolicy);
			}
		}
		// Overriding is not shared among the static policies: STATIC_MANUAL does not replace the
		// heuristic.
		assertFalse(SparkResourceAllocationPolicy.STATIC_MANUAL.overrides(SparkResourceAllocationPolicy.STATIC_HEURISTIC));
	}

	@Test
	void storedIdsAndEditorNamesFindTheirPolicy() {
		for (SparkResourceAllocationPolicy policy : SparkResourceAllocationPolicy.values()) {
			assertEquals(policy, SparkResourceAllocationPolicy.getFromId(policy.getId()));
			assertEquals(policy, SparkResourceAllocationPolicy.getFromDisplayableName(policy.getDisplayableName()));
		}
		// An unknown id gives null, while an unknown display name falls back to the default
		// policy, so the two lookups signal a miss differently.
		assertNull(SparkResourceAllocationPolicy.getFromId("no_such_policy"));
		assertEquals(SparkResourceAllocationPolicy.getDefaultPolicy(), SparkResourceAllocationPolicy.getFromDisplayableName("No such policy"));
		// The exact order is asserted, and the two pushdown policies are not part of the
		// displayable list.
		assertEquals(List.of(SparkResourceAllocationPolicy.STATIC_DEFAULT, SparkResourceAllocationPolicy.STATIC_MANUAL,
				SparkResourceAllocationPolicy.STATIC_HEURISTIC, SparkResourceAllocationPolicy.DYNAMIC),
				SparkResourceAllocationPolicy.getAllDisplayablePoliciesAsList());
	}
}
