/*
 * Builds the filter row of the connection editor. Horizontal glue pushes a label and a search
 * field to the right edge. The search field wraps a plain text field together with a clear action
 * and a hover icon. Typing and clearing are both wired to the same controller and dialog through
 * FilterEventDecoractor. The menu shortcut plus F moves focus into the field from anywhere in the
 * window.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.tools.I18N;

import eu.obsavo.connections.editor.ConnectionEditorController;
import eu.obsavo.connections.editor.event.FilterEventDecoractor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.prompt.PromptSupport;

public class ConnectionEditorFilterPanel extends JPanel {

	private static final long serialVersionUID = -1694201567652470661L;

	private static final String ACTION_NAME_SEARCH = "focusSearchField";

	private static final int SEARCH_FIELD_WIDTH = 140;

	/**
	 * Instance field rather than static, so each panel loads its own icon; it is shown on hover of
	 * the clear action.
	 */
	private final ImageIcon CLEAR_FILTER_HOVERED_ICON = SwingTools.createIcon("16/x-mark_orange.png");

	private final ConnectionEditorController controller;

	private final ConnectionEditorDialog connectionEditorDialog;
	private JTextField filterInputField;

	public ConnectionEditorFilterPanel(final ConnectionEditorController controller, ConnectionEditorDialog connectionEditorDialog) {
		super(new GridBagLayout());
		Objects.requireNonNull(controller);
		Objects.requireNonNull(connectionEditorDialog);
		this.controller = controller;
		this.connectionEditorDialog = connectionEditorDialog;
		initPanel();
	}

	private void initPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.insets = Styles.INPUT_LABEL_INSET;
		// The glue takes all extra width (weightx 1.0), which keeps the label and field flush
		// right; weightx is reset to 0 so later cells get none of it.
		add(Box.createHorizontalGlue(), gbc);
		gbc.gridx++;
		gbc.weightx = 0.0;

		JLabel filterLabel = new JLabel(I18N.getGUILabel("settings.filter"));
		add(filterLabel, gbc);
		// Must run before the next line, which reads filterInputField; otherwise the wrapper and
		// clear action would receive null.
		addFilterInputField();
		TextFieldWithAction searchField = new TextFieldWithAction(filterInputField, new FilterEventDecoractor.ClearFilterAction(filterInputField, controller, connectionEditorDialog), CLEAR_FILTER_HOVERED_ICON);
		// Using the same size as minimum and preferred stops GridBagLayout from shrinking the
		// field to almost nothing when the panel is narrow.
		Dimension searchFieldSize = new Dimension(SEARCH_FIELD_WIDTH, 23);
		searchField.setMinimumSize(searchFieldSize);
		searchField.setPreferredSize(searchFieldSize);
		gbc.gridx++;
		this.add(searchField, gbc);
	}

	private void addFilterInputField() {
		filterInputField = new JTextField();
		FilterEventDecoractor.addFilterEventAction(filterInputField, controller, connectionEditorDialog);
		filterInputField.setToolTipText(I18N.getMessage(I18N.getGUIBundle(), "gui.label.settings.filter_field.tip"));
		// WHEN_IN_FOCUSED_WINDOW makes the menu shortcut plus F (Ctrl+F, or Cmd+F on macOS) fire
		// even while another component in the window has focus.
		filterInputField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				ACTION_NAME_SEARCH);
		filterInputField.getActionMap().put(ACTION_NAME_SEARCH, new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				filterInputField.requestFocusInWindow();
			}
		});
		// The prompt text is drawn in italics inside the empty field.
		PromptSupport.setPrompt(I18N.getMessage(I18N.getGUIBundle(), "gui.label.settings.filter_field.prompt"), filterInputField);
		PromptSupport.setFontStyle(Font.ITALIC, filterInputField);
	}

}
