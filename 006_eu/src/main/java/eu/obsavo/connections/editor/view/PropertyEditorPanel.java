/*
 * Builds the connection editor's parameter form: each parameter row is a label, an editor, a help
 * icon and a message line below. Rows are limited to the active tab's parameter types. Each row is
 * stored in fieldMap by parameter key, and that map is what filtering, issue messages and styling
 * work from. A committed edit is written back only when its string form changes. Issues already on
 * a field are shown when its row is built. A floating tooltip shows the full text of any message
 * label that holds a non-blank message.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.gui.properties.GenericParameterPanel;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.ToolTipWindow;
import com.solrevex.parameter.ParameterType;

import eu.obsavo.connections.editor.event.FilterUtils;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.ConnectionFieldModel;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.model.issues.UndoableConnectionFieldIssue;
import eu.obsavo.connections.editor.model.types.parameters.ProxyConnectionCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

public class PropertyEditorPanel extends GenericParameterPanel {

	private static final long serialVersionUID = -3513849923797886224L;
	private static final String SINGLE_SPACE = " ";
	private static final String TOOLTIP_WINDOW_ENABLED = "TOOLTIP_WINDOW_ENABLED";

	/**
	 * One entry per parameter key, filled as rows are built; a second row with the same key
	 * replaces the first entry.
	 */
	private HashMap<String, PropertyField> fieldMap = new HashMap<>();
	private final ConnectionEditorModel model;
	private final FilterUtils.FilterParameter filterParameter;

	/**
	 * Keeps the Swing parts of one row together so messages, styles and filtering can reach them
	 * later by key.
	 */
	public static class PropertyField {


		public final String key;
		public final ParameterType type;
		public final PropertyValueCellEditor editor;
		public final Component editorComponent;
		public final JPanel jpanel;
		public final JLabel errorLabel;

		public final JPanel errorPanel;

		/**
		 * Label and help text joined when the row is built; the current value is added on each
		 * call to getFilterText.
		 */
		private final String filterText;

		public PropertyField(String key, ParameterType type, PropertyValueCellEditor editor,
				Component editorComponent, JPanel jpanel, JLabel errorLabel, JPanel errorPanel, String filterText) {
			this.key = key;
			this.type = type;
			this.editor = editor;
			this.editorComponent = editorComponent;
			this.jpanel = jpanel;
			this.errorLabel = errorLabel;
			this.errorPanel = errorPanel;
			this.filterText = filterText;
		}

		/**
		 * Builds the text to search on from the stored label and help text plus the parameter's
		 * current value. If reading the value throws, the value stays "", so the row can still
		 * match on its label or help text.
		 */
		public String getFilterText(ConnectionEditorModel model) {
			String value = "";
			try {
				value = model.getParameterHandler().getParameter(key);
			} catch (Exception e) {
				// invalid setting, simply ignore
			}
			return FilterUtils.constructFilterText(filterText, value);
		}

	}

	public PropertyEditorPanel(ConnectionEditorModel model, FilterUtils.FilterParameter filterParameter) {
		super();
		this.model = Objects.requireNonNull(model);
		this.filterParameter = filterParameter;
		// The model must be set before this call, because getProperties and createParameterPanel
		// both read it.
		this.setParameters(model.getParameterHandler().getParameters());
		ToolTipWindow ttw = new ToolTipWindow(new ToolTipWindow.TipProvider() {

			// Returns text only for a JLabel flagged with TOOLTIP_WINDOW_ENABLED whose text is not
			// blank. Message labels start as a single space, which trims to length 0, so no tip
			// shows until a real message is set.
			private String getToolTipText(Object comp) {
				if (comp instanceof JLabel && ((JLabel) comp).getClientProperty(TOOLTIP_WINDOW_ENABLED) != null) {
					String text = ((JLabel) comp).getText();
					if (text == null || text.trim().length() == 0) {
						return null;
					} else {
						return text;
					}
				} else {
					return null;
				}
			}

			@Override
			public String getTip(Object o) {
				return getToolTipText(o);
			}

			@Override
			public Object getIdUnder(Point point) {
				// Gives back the component under the mouse only when it has a tip; otherwise null,
				// so no tooltip appears there.
				Component comp = findComponentAt(point);
				if (getToolTipText(comp) != null) {
					return comp;
				} else {
					return null;
				}
			}

			@Override
			public Component getCustomComponent(Object id) {
				return null;
			}
		}, this, ToolTipWindow.TooltipLocation.RIGHT);
		// The tooltip also opens on a mouse press and works even when the panel has no focus.
		ttw.setReactOnMousePressed(true);
		ttw.setOnlyWhenFocussed(false);

	}

	@Override
	protected Collection<ParameterType> getProperties() {
		// Keeps only the types that the model's active tab lists, so other tabs' parameters get no
		// row here.
		Collection<ParameterType> types = super.getProperties().stream()
				.filter(t -> (model.getActiveTab().getParameterTypes().contains(t))).collect(Collectors.toList());
		return types;
	}



	/**
	 * Builds one row for a parameter and records it in fieldMap. It hooks the editor so committed
	 * values go back to the parameter, and it shows the field's most severe existing issue. It
	 * also applies the current filter, if one is set, to the new row.
	 */
	@Override
	protected JPanel createParameterPanel(ParameterType type, PropertyValueCellEditor editor,
			Component editorComponent) {
		String labelTxt = ConnectionEditorI18nUtil.getI18nLabel(type.getKey());
		String helpText = ConnectionEditorI18nUtil.getI18nTooltip(type.getKey());

		JPanel parameterPanel = null;

		JLabel errorLabel = new JLabel();
		errorLabel.setVisible(true);
		errorLabel.setOpaque(true);
		errorLabel.setFont(Styles.validationMessageLabelFont);
		// A single space, not an empty string, so the label keeps one line of height while it has
		// no message.
		errorLabel.setText(SINGLE_SPACE);
		errorLabel.setLabelFor(editorComponent);
		// This flag is what lets the ToolTipWindow set up in the constructor show this label's
		// text.
		errorLabel.putClientProperty(TOOLTIP_WINDOW_ENABLED, true);
		GridBagConstraints errorLayout = new GridBagConstraints();
		errorLayout.gridy = 0;
		errorLayout.weightx = 0.5;
		errorLayout.gridx = 0;
		errorLayout.anchor = GridBagConstraints.WEST;
		JPanel errorPanel = new JPanel(new GridBagLayout());
		errorPanel.setOpaque(true);
		errorPanel.setVisible(true);
		errorPanel.add(errorLabel, errorLayout);

		editorComponent.addKeyListener(new TabAction());


		// A checkbox holds its own label text. Row 0 is the checkbox with the help icon on the
		// east side, and row 1 is the message line across the full width.
		if (editorComponent instanceof JCheckBox) {
			parameterPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.gridx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;

			((JCheckBox) editorComponent).setText(labelTxt + SINGLE_SPACE);
			// Required parameters are shown in bold, both here and for the separate label in the
			// other branch.
			if (!type.isOptional()) {
				((JCheckBox) editorComponent).setFont(((JCheckBox) editorComponent).getFont().deriveFont(Font.BOLD));
			}
			parameterPanel.add(editorComponent, c);
			c.anchor = GridBagConstraints.EAST;
			c.gridx++;
			c.insets = new Insets(0,0,0,10);
			c.gridwidth = GridBagConstraints.REMAINDER;
			parameterPanel.add(createTooltipComponent(type), c);
			c.gridy++;
			c.gridx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			parameterPanel.add(errorPanel, c);
		} else {
			// Other editors use three columns: a fixed 240x20 label, the editor that takes the
			// extra width, and the help icon. The message line goes at gridy 2 in the editor's
			// column, so it sits under the editor and not under the label.
			parameterPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.weightx = 0.0;
			c.gridx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;

			JLabel label = new JLabel(labelTxt);
			if (!type.isOptional()) {
				label.setFont(label.getFont().deriveFont(Font.BOLD));
			}
			label.setLabelFor(editorComponent);
			label.setPreferredSize(new Dimension(240, 20));
			c.insets = new Insets(5, 0, 0, 10);
			parameterPanel.add(label, c);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 1;
			c.weightx = 1.0;
			parameterPanel.add(editorComponent, c);
			c.insets = new Insets(0, 0, 0, 0);
			c.weightx = 0.0;
			c.gridx = 2;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(0, 0, 0, 10);
			c.fill = GridBagConstraints.NONE;
			parameterPanel.add(createTooltipComponent(type), c);
			c.gridx = 1;
			c.gridy = 2;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 1;
			parameterPanel.add(errorPanel, c);

		}

		if (editorComponent instanceof JPasswordField) {
			((JPasswordField) editorComponent).setColumns(10);
		}

		// The lookup is by exact class, so a subclass missing from the map gets 24. Example: a
		// JCheckBox gets 22.
		Integer height = Styles.preferredHeightMap.get(editorComponent.getClass());
		if (height == null) {
			height = 24;
		}
		// Proxy connection editors keep their own preferred size. Every other editor keeps its
		// preferred width and gets only the height changed.
		if (!(editor instanceof ProxyConnectionCellEditor)) {
			editorComponent.setPreferredSize(
					new Dimension((int) editorComponent.getPreferredSize().width, height));
		}

		if ("hadoopVersion".equals(type.getKey()) && editorComponent instanceof JComboBox) {
			JComboBox<?> comboBox = (JComboBox<?>) editorComponent;
			// The row count is set to the number of items, so the popup lists every version
			// without a scrollbar.
			comboBox.setMaximumRowCount(comboBox.getItemCount());
		}


		editor.addCellEditorListener(new CellEditorListener() {


			@Override
			public void editingCanceled(ChangeEvent e) {
				// Do nothing
			}

			@Override
			public void editingStopped(ChangeEvent e) {
				// When an edit is committed, the value is turned into its string form and compared
				// with the stored string. It is written only when the two differ, so a commit that
				// changes nothing does not set the value again.
				Object valueObj = editor.getCellEditorValue();

				String value = type.toString(valueObj);
				String last = getValue(type);

				if (!Objects.equals(last, value)) {
					setValue(null, type, value);
				}

			}
		});


		final String key = type.getKey();

		String filterText = FilterUtils.constructFilterText(labelTxt, helpText);
		PropertyField pf = new PropertyField(key, type, editor, editorComponent, parameterPanel, errorLabel, errorPanel, filterText);
		fieldMap.put(key, pf);

		ConnectionFieldModel fieldModel = model.getField(key);
		// Only the most severe issue is shown; it picks the style and the message text.
		ConnectionFieldIssue issue = fieldModel.getMostSevereIssue();

		if (issue != null) {
			switch (issue.getLevel()) {
			case WARNING:
				showWarning(key, issue.getMessage());
				break;
			case ERROR:
				showError(key, issue.getMessage());
				break;
			case OVERRIDE:
				showOverride(key, issue.getMessage());
				break;
			default:
				// Any level other than WARNING, ERROR or OVERRIDE stops row building with this
				// exception.
				throw new IllegalStateException(String.format("Unkwown issue level (%s) for field %s", issue.getLevel(), key));
			}
			if(issue instanceof UndoableConnectionFieldIssue) {
				((UndoableConnectionFieldIssue)issue).decorateErrorLabelForUndo(fieldMap.get(key), model);
			}
		}

		// A row is hidden at creation only when a filter exists and reports itself as ready to
		// compare; otherwise it starts visible.
		if(filterParameter != null && filterParameter.validToCompare()) {
			parameterPanel.setVisible(filterParameter.textMatch(pf.getFilterText(model)));
		}

		return parameterPanel;
	}

	/**
	 * applies search filter to the parameters
	 */
	public void applyFilter(FilterUtils.FilterParameter parameter) {
		// A null filter leaves every row as it is. Otherwise each recorded row is shown or hidden
		// by a match on its filter text, which includes the current value.
		if (parameter != null) {
			for (PropertyField pf : fieldMap.values()) {
				pf.jpanel.setVisible(parameter.textMatch(pf.getFilterText(model)));
			}
		}
	}


	private Component createTooltipComponent(ParameterType type) {
		return createTooltipComponent(ConnectionEditorI18nUtil.getI18nTooltip(type.getKey()));
	}

	public void showError(String key, String msg) {
		showMessageForField(key, msg, Styles.FieldStyle.ERROR);
	}

	public void showWarning(String key, String msg) {
		showMessageForField(key, msg, Styles.FieldStyle.WARNING);
	}

	public void showOverride(String key, String msg) {
		showMessageForField(key, msg, Styles.FieldStyle.OVERRIDE);
	}

	/**
	 * A key with no row in this panel is ignored.
	 */
	private void showMessageForField(String key, String msg, Styles.FieldStyle fieldStyle) {
		PropertyField ed = fieldMap.get(key);
		if (ed != null) {
			applyStyle(ed, fieldStyle);
			ed.errorLabel.setText(msg);
		}
	}

	private void applyStyle(PropertyField f, Styles.FieldStyle style) {
		// A checkbox row's message line spans the whole width, so it gets 480 + 250 = 730 px. The
		// height is kept from the label's current preferred size.
		int magicErrorSize = 480;
		if (f.editorComponent instanceof JCheckBox) {
			((JCheckBox) f.editorComponent).setBorderPainted(true);
			magicErrorSize += 250;
		}
		((JComponent) f.editorComponent).setBorder(style.border);
		Dimension originalPreferredSize = f.errorLabel.getPreferredSize();
		f.errorLabel.setPreferredSize(new Dimension(magicErrorSize, (int)originalPreferredSize.getHeight()));
		f.errorLabel.setForeground(style.color);
		f.errorLabel.setFont(style.font);
		f.errorLabel.setVisible(true);
	}

	private Component createTooltipComponent(String tooltipKey) {
		JPanel iconPanel = new JPanel(new BorderLayout());
		iconPanel.setOpaque(true);
		SwingTools.addTooltipHelpIconToLabel(tooltipKey, iconPanel, null);
		return iconPanel;
	}

	/**
	 * Moves focus itself on Tab and consumes the event, so the editor never receives the key.
	 * Shift+Tab moves focus backward.
	 */
	private static class TabAction extends KeyAdapter {

		public TabAction() {

		}

		@Override
		public void keyPressed(KeyEvent e) {
			if ( e.getKeyCode() == KeyEvent.VK_TAB ) {
				if (e.isShiftDown()) {
					e.getComponent().transferFocusBackward();
				} else {
					e.getComponent().transferFocus();
				}
				e.consume();
			}
		}

	}

	/**
	 * Package-private lookup by parameter key; returns null when the key has no row.
	 */
	PropertyField getPropertyField(String key) {
		return fieldMap.get(key);
	}


}
