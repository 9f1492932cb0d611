package eu.obsavo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The value of an ordered attribute list (e.g. Store in Hive's partitioning columns) keeps the
 * order chosen in the dialog and reads back as HiveStore reads it.
 */
class OrderedAttributeListTest {

	@Test
	void valueKeepsOrderAndReadsBackAsHiveStoreReadsIt() {
		List<String> names = Arrays.asList("year", "a\\b", "month");
		String value = ParameterTypeOrderedAttributeList.transformList2String(names);
		assertEquals("year|a\\\\b|month", value);
		assertEquals(names, ParameterTypeOrderedAttributeList.transformString2List(value));
		// HiveStore.doWork: split at '|', unmask each entry, skip empty ones
		List<String> read = new ArrayList<>();
		for (String masked : value.split("\\|")) {
			String name = Tools.unmask('|', masked);
			if (!name.isEmpty()) {
				read.add(name);
			}
		}
		assertEquals(names, read);
	}

	@Test
	void emptyEntriesAndNoValueGiveNoNames() {
		assertEquals(Arrays.asList("a", "b"), ParameterTypeOrderedAttributeList.transformString2List("|a||b|"));
		assertEquals(List.of(), ParameterTypeOrderedAttributeList.transformString2List(null));
		assertEquals(List.of(), ParameterTypeOrderedAttributeList.transformString2List(""));
		assertEquals("", ParameterTypeOrderedAttributeList.transformList2String(List.of()));
	}

	@Test
	void dialogStartsFromTheChosenNamesInOrderDroppingUnknownOnesUnlessKept() {
		List<String> available = Arrays.asList("a", "b", "c");
		List<String> chosen = Arrays.asList("c", "x", "a", "c");
		assertEquals(Arrays.asList("c", "a"), OrderedAttributeDialog.initialSelection(available, chosen, false));
		assertEquals(Arrays.asList("c", "x", "a"), OrderedAttributeDialog.initialSelection(available, chosen, true));
	}
}
