/*
 * Builds the header editor for one attribute and finds its check box, text field and combo box by
 * type among the panel's direct children. It then checks that reading the editor value writes the
 * widgets' state back into that same attribute object.
 */
package eu.obsavo.io.wizard.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoDataType;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The header of a column in the import wizard's attribute step edits the column's attribute: a
 * column not imported is of type SKIP, and importing it again gives it the type shown.
 */
class ObsavoAttributeTableHeaderCellEditorTest {

	@Test
	void unselectedColumnIsSkippedAndReselectedGetsTheShownType() {
		ObsavoAttribute attribute = new ObsavoAttribute();
		attribute.setName("price");
		attribute.setType(ObsavoDataType.DOUBLE);
		ObsavoAttributeTableHeaderCellEditor editor = new ObsavoAttributeTableHeaderCellEditor();
		// The editor is called with a null table, row -1 and column 0, and the returned component
		// is cast so its children can be searched.
		Container panel = (Container) editor.getTableCellEditorComponent(null, attribute, true, -1, 0);
		JCheckBox select = find(panel, JCheckBox.class);
		JTextField name = find(panel, JTextField.class);

		select.setSelected(false);
		name.setText("unit_price");
		// Reading the value applies the edits and hands back the very instance it was given.
		assertSame(attribute, editor.getCellEditorValue());
		assertEquals(ObsavoDataType.SKIP, attribute.getType());
		assertEquals("unit_price", attribute.getName());
		assertEquals("attribute", attribute.getRole());

		// The widgets found in the first panel are used again here, so the test relies on the
		// editor showing the same panel each time.
		editor.getTableCellEditorComponent(null, attribute, true, -1, 0);
		select.setSelected(true);
		find(panel, JComboBox.class).setSelectedItem(ObsavoDataType.BIGINT);
		editor.getCellEditorValue();
		assertEquals(ObsavoDataType.BIGINT, attribute.getType());
	}

	/**
	 * Returns the first direct child of the given type without searching nested containers, and
	 * fails the test if none is found.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
