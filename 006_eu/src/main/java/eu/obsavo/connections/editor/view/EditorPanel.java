/*
 * Lays out the editing UI for one tab in a vertical GridBag column: a properties panel, then an
 * advanced settings panel if the tab has an advanced key, then a separator and quick test panel if
 * the tab has tests, then a filler. Filtering is delegated to the properties and advanced panels.
 * A private constructor backs an empty variant that only shows a "nothing found" label and ignores
 * filters. A shared static wheel listener passes scrolling on to the parent once an inner scroll
 * pane reaches either end.
 */
package eu.obsavo.connections.editor.view;

import eu.obsavo.connections.editor.ConnectionEditorController;
import eu.obsavo.connections.editor.event.FilterUtils;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * A panel of the dialog containing the editing UI elements for a single tab.
 */
public class EditorPanel extends JPanel {

	private static final String NOTHING_FOUND_LABEL = "nothing_found";

	private static final long serialVersionUID = -3698097527342246557L;

	private final ConnectionEditorModel editorModel;

	private final ConnectionEditorTabModel tabModel;

	private final ConnectionEditorController controller;

	private PropertyEditorPanel propertiesPanel;

	private AdvancedSettingsPanel advancedSettingsPanel;

	private JPanel quickTestPanel;

	public EditorPanel(ConnectionEditorModel model, ConnectionEditorController controller) {
		Objects.requireNonNull(model);
		Objects.requireNonNull(controller);
		this.editorModel = model;
		this.controller = controller;
		// The tab is captured once, so this panel always shows the tab that was active at
		// construction.
		this.tabModel = model.getActiveTab();

		createEditorPanel();
	}

	/**
	 * Only used by EmptyEditorPanel; all fields stay null and no layout is built.
	 */
	private EditorPanel() {
		this.editorModel = null;
		this.tabModel = null;
		this.controller = null;
	}

	/**
	 * Helper function to apply a filter to the UI.
	 */
	public void applyFilter(FilterUtils.FilterParameter filterParameter) {
		getPropertiesPanel().applyFilter(filterParameter);
		// The advanced panel exists only for tabs with a non-empty advanced parameters key.
		if (getAdvancedStettingsPanel() != null) {
			getAdvancedStettingsPanel().applyFilter(filterParameter);
		}
	}

	public static EditorPanel createEmptyEditorPanel() {
		return new EditorPanel.EmptyEditorPanel();
	}

	/**
	 * Overrides applyFilter with a no-op because its null propertiesPanel would make the base
	 * method fail.
	 */
	private static class EmptyEditorPanel extends EditorPanel {

		private static final long serialVersionUID = 6994278837655402069L;

		protected EmptyEditorPanel() {
			super();
			createEmptyPanel();
		}

		private void createEmptyPanel() {
			GridBagLayout layout = new GridBagLayout();
			this.setLayout(layout);

			// Resolves to the key "gui.dialog.connection_settings.nothing_found.label".
			this.add(new JLabel(ConnectionEditorI18nUtil.getI18nLabel(NOTHING_FOUND_LABEL)));
		}

		@Override
		public void applyFilter(FilterUtils.FilterParameter parameter) {
			// do nothing
		}

	}

	private final void createEditorPanel() {
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);

		propertiesPanel = new PropertyEditorPanel(editorModel, editorModel.getCurrentFilter());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// The same constraints are reused for every row; only gridy and insets change, so all rows
		// fill horizontally and anchor top-left.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weightx = 1.0;

		this.add(propertiesPanel, gbc);

		String advancedParametersKey = tabModel.getAdvancedParametersKey();
		if (!advancedParametersKey.isEmpty()) {
			// second add advanced settings panel
			advancedSettingsPanel = new AdvancedSettingsPanel(tabModel);
			gbc.gridy++;
			this.add(advancedSettingsPanel, gbc);
		}

		if (!tabModel.getTests().isEmpty()) {
			// third add quick test panel
			// separator
			JSeparator separator = new JSeparator();
			gbc.gridy++;
			// Vertical space of 10 pixels above and below the separator; the insets are reset to
			// zero for the quick test row.
			gbc.insets = new Insets(10, 0, 10, 0);
			this.add(separator, gbc);

			// quick test
			quickTestPanel = new QuickTestPanel(editorModel, tabModel, controller);
			gbc.gridy++;
			gbc.insets = new Insets(0, 0, 0, 0);
			this.add(quickTestPanel, gbc);
		}

		gbc.gridy++;
		// The empty filler is the only row with a vertical weight, so it absorbs extra height and
		// keeps the content at the top.
		gbc.weighty = 1.0;
		this.add(new JPanel(true), gbc);
	}

	public PropertyEditorPanel getPropertiesPanel() {
		return propertiesPanel;
	}

	public AdvancedSettingsPanel getAdvancedStettingsPanel() {
		return advancedSettingsPanel;
	}

	public static final MouseWheelListener delegatingMouseWhellScrollListener = new MouseWheelListener() {

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Assumes the listener is registered on a JScrollPane; any other source fails the
			// cast.
			JScrollPane scrollPane = (JScrollPane) e.getSource();
			JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
			int extent = scrollBar.getModel().getExtent();
			int max = scrollBar.getMaximum();
			int min = scrollBar.getMinimum();
			int value = scrollBar.getValue();

			// Delegates at either end of the range, whatever the wheel direction. Example: min 0,
			// max 500, extent 200 and value 300 give 500 >= 500, so the event goes to the parent.
			boolean delegate = (value + extent) >= max || (value <= min);
			if (delegate) {
				if (scrollPane.getParent() != null) {
					// The event is converted into the parent's coordinates so that an enclosing
					// scroll pane can scroll.
					scrollPane.getParent().dispatchEvent(SwingUtilities.convertMouseEvent(scrollPane, e, scrollPane.getParent()));
				}
			}
		}
	};
}
