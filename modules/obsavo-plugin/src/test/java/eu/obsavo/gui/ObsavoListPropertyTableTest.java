package eu.obsavo.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The key-value list dialog (e.g. the SerDe properties of the import wizard) writes back the rows
 * of its table, with the cell being typed: rows without a key are left out, the caller's list is
 * replaced.
 */
class ObsavoListPropertyTableTest {

	@Test
	void storesRowsWithAKeyReplacingTheList() {
		List<String[]> list = new ArrayList<>();
		list.add(new String[] { "field.delim", "," });
		ObsavoListPropertyTable table = new ObsavoListPropertyTable(new String[] { "name", "value" }, list);
		// a new row opens its key for typing; what is typed is kept when the next row is added
		table.addRow();
		((JTextField) table.getEditorComponent()).setText("serialization.null.format");
		table.addRow();
		table.stopEditing();

		table.storeParameterList(list);

		assertEquals(2, list.size());
		assertArrayEquals(new String[] { "field.delim", "," }, list.get(0));
		assertArrayEquals(new String[] { "serialization.null.format", "" }, list.get(1));
	}

	@Test
	void removingAllRowsEmptiesTheList() {
		List<String[]> list = new ArrayList<>();
		list.add(new String[] { "k", "v" });
		ObsavoListPropertyTable table = new ObsavoListPropertyTable(new String[] { "name", "value" }, list);
		table.selectAll();
		table.removeSelected();

		table.storeParameterList(list);

		assertTrue(table.isEmpty());
		assertTrue(list.isEmpty());
	}
}
