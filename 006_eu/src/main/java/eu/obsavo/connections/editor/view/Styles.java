/*
 * Holds the shared colors, borders, fonts, icons and sizes for the connection editor views.
 * FieldStyle pairs one text color, font and field border for each validation state.
 * PropertyEditorPanel puts the border on the editor and the color and font on the message label.
 * preferredHeightMap gives the fixed editor heights that PropertyEditorPanel looks up by component
 * class.
 */
package eu.obsavo.connections.editor.view;

import com.google.common.collect.ImmutableMap;
import com.solrevex.gui.tools.ExtendedJComboBox;
import com.solrevex.gui.tools.SwingTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class Styles {

	/**
	 * The constants read static fields of Styles, so those fields must be set before the first use
	 * of FieldStyle.
	 */
	public static enum FieldStyle {
		OVERRIDE(Styles.OVERRIDE_BLUE, validationMessageLabelFont, blueUnderlineBorder),
		OK(Color.BLACK, validationMessageLabelFont, noBorder),
		ERROR(Styles.ERROR_RED, validationMessageLabelFont, redRoundedBorder),
		WARNING(Styles.WARNING_ORANGE, validationMessageLabelFont, orangeRoundedBorder);

		Color color;
		Font font;
		Border border;

		FieldStyle(Color color, Font font, Border border) {
			this.color = color;
			this.font = font;
			this.border = border;
		}
	};

	public static final String WARNING_ORANGE_HEX = "#F5A623";
	public static final String ERROR_RED_HEX = "#E75423";
	public static final String OVERRIDE_BLUE_HEX = "#03A9FC";
	public static final Color WARNING_ORANGE = Color.decode(WARNING_ORANGE_HEX);
	public static final Color ERROR_RED = Color.decode(ERROR_RED_HEX);
	public static final Color OVERRIDE_BLUE = Color.decode(OVERRIDE_BLUE_HEX);

	public static final Border noBorder = BorderFactory.createEmptyBorder();
	/**
	 * These 2 px rounded line borders mark a form field with an error or a warning.
	 */
	public static final Border redRoundedBorder = BorderFactory.createLineBorder(ERROR_RED, 2, true);
	public static final Border orangeRoundedBorder = BorderFactory.createLineBorder(WARNING_ORANGE, 2, true);
	/**
	 * Draws only a 2 px line along the bottom edge, so an overridden field is underlined rather
	 * than boxed.
	 */
	public static final Border blueUnderlineBorder = BorderFactory.createMatteBorder(0, 0, 2, 0, OVERRIDE_BLUE);

	/**
	 * Thinner 1 px square versions of the same borders, for table cells.
	 */
	public static final Border redTableCellBorder = BorderFactory.createLineBorder(ERROR_RED, 1, false);
	public static final Border orangeTableCellBorder = BorderFactory.createLineBorder(WARNING_ORANGE, 1, false);
	public static final Border blueTableCellUnderlineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0,  OVERRIDE_BLUE);


	/**
	 * This is 95% of the default label font size: a 12 pt default gives 11.4. It is read when the
	 * class loads, so it follows the look and feel active at that time.
	 */
	public static final float validationMessageLabelFontSize = new JLabel().getFont().getSize() * 0.95f;
	public static final Font validationMessageLabelFont = new JLabel().getFont().deriveFont(validationMessageLabelFontSize);
	public static final ImageIcon warningIcon = SwingTools.createIcon("16/issue_warning.png");
	public static final ImageIcon errorIcon = SwingTools.createIcon("16/issue_error.png");
	public static final ImageIcon overrideIcon = SwingTools.createIcon("16/elements3.png");
	public static final ImageIcon undoIcon = SwingTools.createIcon("16/undo.png");

	/**
	 * Space around the label in front of an input field: a gap of 10 px to the field on its right.
	 */
	public static final Insets INPUT_LABEL_INSET = new Insets(0, 0, 0, 10);

	/**
	 * Guava's ImmutableMap, so it cannot be changed at runtime. Keys are exact classes, so a
	 * lookup with getClass() does not match subclasses.
	 */
	public static final Map<Class<? extends JComponent>, Integer> preferredHeightMap = new ImmutableMap.Builder<Class<? extends JComponent>, Integer> ()
	                .put(JTextField.class, 24)
	                .put(JPasswordField.class, 24)
	                .put(JButton.class, 24)
	                .put(JCheckBox.class, 22)
	                .put(JPanel.class, 24)
	                .put(ExtendedJComboBox.class, 24)
	                .build();

	/**
	 * Turns off the border, focus ring and background fill, so only the button's text and icon are
	 * painted.
	 */
	public static void flattenButton(AbstractButton button) {
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
	}


}
