/*
 * Checks what a HadoopExampleSet built over a Hive table carries along: the operators in view
 * state it stands for, a capped operator cost, attribute roles and deep clones. Operators are
 * registered on a set and taken over from input sets. reload and release then switch all their
 * flags together, and release(true) also forgets them.
 */
package eu.obsavo.datahandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoViewState;
import eu.obsavo.datahandler.hive.HiveExampleTable;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** What a view carries along: roles, cost, and the operators whose work it stands for. */
class HadoopExampleSetTest {

	/**
	 * Records the view-state flag and nothing else, so the test can see what reload and release
	 * set.
	 */
	private static class ViewOperator implements ObsavoViewState {
		boolean inViewState;

		@Override
		public boolean isInViewState() {
			return inViewState;
		}

		@Override
		public void setInViewState(boolean inViewState) {
			this.inViewState = inViewState;
		}
	}

	/**
	 * Two attributes: id with role "id" and x with a null role, which makes x a regular attribute.
	 */
	private static HadoopExampleSet view(String name) {
		Attribute id = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Map<Attribute, String> roles = new LinkedHashMap<>();
		roles.put(id, "id");
		roles.put(x, null);
		return new HiveExampleTable(name, List.of(id, x), false).createExampleSet(null, roles);
	}

	@Test
	void viewStateCostAndRoles() {
		ViewOperator first = new ViewOperator();
		ViewOperator second = new ViewOperator();
		HadoopExampleSet input = view("v1");
		input.registerViewStateOperators(first);
		HadoopExampleSet hes = view("v2");
		// Passing input as well takes over its operators after this set's own, giving the order
		// second, first.
		hes.registerViewStateOperators(second, input);
		assertEquals(List.of(second, first), hes.getViewStateOperators());

		hes.reloadViewStateOperators();
		assertTrue(first.isInViewState() && second.isInViewState());
		// With false only the flags are cleared and both operators stay registered; true empties
		// the list as well.
		hes.releaseViewStateOperators(false);
		assertFalse(first.isInViewState() || second.isInViewState());
		assertEquals(2, hes.getViewStateOperators().size());
		hes.releaseViewStateOperators(true);
		assertTrue(hes.getViewStateOperators().isEmpty());

		// Costs add up, but the total is capped at COST_MAX_VALUE.
		hes.addOperatorCost(60);
		hes.addOperatorCost(60);
		assertEquals(ObsavoOperator.COST_MAX_VALUE, hes.getOperatorCost());

		assertEquals("v2", HadoopExampleSet.getTableName(hes));
		assertNull(HadoopExampleSet.getTableName(null));
		HadoopExampleSetMetaData md = hes.buildHadoopExampleSetMetaData();
		assertEquals("id", md.getAttributeByName("id").getRole());
		// Only attributes with a role go into the special map; x, whose role is null, is left out.
		assertEquals(Map.of("id", "id"), hes.buildSpecialMap());

		// The clone's attributes are copies: renaming x in the clone leaves the original's name
		// unchanged.
		HadoopExampleSet clone = hes.clone();
		clone.getAttributes().get("x").setName("y");
		assertEquals("x", hes.getAttributes().get("x").getName());
	}
}
