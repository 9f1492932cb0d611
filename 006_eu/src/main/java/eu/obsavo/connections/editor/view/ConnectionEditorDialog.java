/*
 * A modal Swing dialog for editing one connection entry. It shows a header with the connection
 * name field and a filter panel, a tab list on the left, and a scrollable editor panel on the
 * right that is rebuilt for the active tab and the current filter, plus four buttons. The
 * constructor creates a controller, takes its model, copies the given entry into that model,
 * builds the GUI and registers model listeners. Through those listeners, new issues, missing
 * advanced parameters, tab changes and test start or stop all update the view. OK and full test
 * both first copy the name field into the model and stop on an empty or duplicate name before
 * handing control to the controller.
 */
package eu.obsavo.connections.editor.view;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.composite.SplitButton;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.ObsavoConnectionActionHandlerInterface;
import eu.obsavo.connections.ObsavoConnectionDialog;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.editor.ConnectionEditorController;
import eu.obsavo.connections.editor.event.FilterUtils;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.model.issues.MissingAdvancedParameterIssue;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;
import eu.obsavo.connections.editor.model.tabs.TabKey;
import eu.obsavo.tools.UnconditionalResourceAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for handling Obsavo connections.
 */
public class ConnectionEditorDialog extends ButtonDialogWithoutInfoPanel {

	private static final long serialVersionUID = 8360129435827524893L;

	/**
	 * Serves both as the dialog's resource key passed to the superclass and as the key under which
	 * every button click is logged to the usage statistics.
	 */
	private static final String DIALOG_I18N_KEY = "connection_settings";

	private JPanel dialogContainer;
	private JComponent editorContainer;
	private JScrollPane editorScrollPane;
	private JTextField connectionNameTextField;
	private final ConnectionEditorModel model;
	private final ConnectionEditorController controller;
	private ConnectionEditorTabList connectionEditorTabList;

	/**
	 * Becomes true only inside the full test action, either when no issues remain or when the user
	 * confirms the warning dialog; nothing here resets it, and callers read it through
	 * isFullTestFlagSet.
	 */
	private boolean fullTestFlag = false;

	/**
	 * The text is written into the model before checking, so isConnectionNameUnique judges the
	 * name as currently typed. A name of only spaces such as "   " trims to empty and is rejected.
	 * On either failure an error message is shown and false tells the caller to abort.
	 */
	private boolean setAndCheckConnectionName() {
		model.setConnectionName(connectionNameTextField.getText());
		if (model.getConnectionName().trim().isEmpty()) {
			SwingTools.showVerySimpleErrorMessage("manage_obsavo_connections.empty_connection_name");
			return false;
		}
		if (!model.isConnectionNameUnique()) {
			SwingTools.showVerySimpleErrorMessage("manage_obsavo_connections.connection_name_exists");
			return false;
		}
		return true;
	}

	private FilterUtils.FilterParameter getCurrentFilter() {
		return model.getCurrentFilter();
	}

	/**
	 * Action that is performed by the full test button.
	 */
	private final Action FULL_TEST_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections.full_test") { // i18n

		private static final long serialVersionUID = -25485375154547037L;

		// The branches are checked in a fixed order: missing advanced parameters win over any
		// other issues, then issues, and only a clean model accepts the dialog. The controller
		// runs the test before these checks so they see its results.
		@Override
		public void loggedActionPerformed(ActionEvent e) {
			// name
			if (!setAndCheckConnectionName()) {
				return;
			}

			controller.fullTestClicked();

			// add missing parameters
			if (model.hasMissingAdvancedParameters()) {
				refreshEditorPanel(getCurrentFilter());
				showAddMissingAdvancedValuesDialog();

			} // check issues
			else if (model.hasIssues()) {
				refreshEditorPanel(getCurrentFilter());

				// get mostSevereIssue
				ConnectionFieldIssue.Level mostSevere = model.getMostSevereIssueLevel();
				// A null level means no issue reports a severity, so nothing is shown and the
				// dialog stays open.
				if (mostSevere != null) {
					// Only a warning-level worst issue can still be confirmed; any other level
					// shows an error message and leaves the dialog open for correction.
					if (ConnectionFieldIssue.Level.WARNING.equals(mostSevere)) {
						new ConfirmOKWithIssuesDialog(ConnectionEditorDialog.this, ConnectionEditorDialog.this, false) {

							private static final long serialVersionUID = -841916202013856290L;

							@Override
							protected void ok() {
								// The flag is set before delegating, so it is already in place
								// when the confirmation closes the dialogs.
								fullTestFlag = true;
								super.ok();
							}

						}.setVisible(true);
					} else {
						SwingTools.showVerySimpleErrorMessage("connection_issues");
					}
				}

			} else {
				// No missing parameters and no issues, so the test counts as passed and the dialog
				// closes through accept.
				fullTestFlag = true;
				ConnectionEditorDialog.this.accept(true);
			}
		}
	};

	public boolean isFullTestFlagSet() {
		return this.fullTestFlag;
	}

	private final Action XML_EDITOR_ACTION = new ResourceAction("editXML") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			// The entry is serialized with the user key and handed to a modal XML editor that
			// shares this controller. Any failure while building the XML is only logged at INFO
			// level and no editor opens.
			try {
				String xml = model.getObsavoConnectionEntry().getAsString(ObsavoTools.getUserKey());
				XMLConnectionEditor xmlEditorDialog = new XMLConnectionEditor(controller, xml, ConnectionEditorDialog.this,
						"xml_connection_editor", Dialog.ModalityType.APPLICATION_MODAL);

				xmlEditorDialog.setVisible(true);
			} catch (Exception ex) {
				LogService.getRoot().log(Level.INFO, ex,
						() -> String.format("Issue with generating xml"));

			}

		}

	};
	private final Action OK_ACTION = new ResourceAction("settings_ok") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			// The same name check as the full test runs here, so OK never reaches the controller
			// with an empty or duplicate name.
			if (!setAndCheckConnectionName()) {
				return;
			}
			controller.okClicked(ConnectionEditorDialog.this);
		}

	};

	/**
	 * A null entry leaves the model as the controller built it. With checkFields the model is
	 * validated right away; if that finds issues, the panel refresh is queued with invokeLater so
	 * it runs after construction has finished. The test listener disables OK and full test while a
	 * test runs and enables them again when it stops.
	 */
	public ConnectionEditorDialog(ObsavoConnectionEntry entry, boolean checkFields,
			ObsavoConnectionActionHandlerInterface actionHandler) throws UserError {
		super(ApplicationFrame.getApplicationFrame(), DIALOG_I18N_KEY, ModalityType.APPLICATION_MODAL);
		controller = new ConnectionEditorController(entry, actionHandler);
		model = controller.getModel();
		if (entry != null) {
			// Fill model with the information from the provided entry
			model.updateConnectionFromConnectionEntry(entry);
		}
		initGUIComponents();
		if (checkFields) {
			model.validate(checkFields);
			if (model.hasIssues()) {
				SwingTools.invokeLater(() -> {
					refreshEditorPanel(getCurrentFilter());
				});
			}
		}
		model.addTestStatusListener(new ConnectionEditorModel.TestStatusListener() {
			@Override
			public void testStopped(ConnectionEditorTabModel tab) {
				setTestDependentActionsEnabled(true);
			}

			@Override
			public void testStarted(ConnectionEditorTabModel tab) {
				setTestDependentActionsEnabled(false);
			}

		});
	}

	/**
	 * The header is built first because it creates connectionNameTextField, which
	 * setAndCheckConnectionName reads. The central component must exist before the issue listeners
	 * fire, because they refresh editorContainer.
	 */
	private void initGUIComponents() {
		dialogContainer = new JPanel(new BorderLayout());
		JPanel headerPanel = createHeaderPanel();
		dialogContainer.add(headerPanel, BorderLayout.NORTH);
		dialogContainer.add(createCentralTabbedComponent(), BorderLayout.CENTER);
		Collection<AbstractButton> buttons = createButtons();

		// issue notifications
		model.addConnectionIssueListener(new ConnectionEditorModel.ConnectionIssueListener() {
			@Override
			public void newIssuesRaised() {
				refreshEditorPanel(getCurrentFilter());
				showConfirmIssuesDialog();
			}
		});
		model.addMissingAdvancedParametersListener(new ConnectionEditorModel.MissingAdvancedParametersListener() {
			@Override
			public void newParametersMissing() {
				refreshEditorPanel(getCurrentFilter());
				showAddMissingAdvancedValuesDialog();
			}
		});

		setDefaultSize(ObsavoConnectionDialog.getWindowSize());
		layoutDefault(dialogContainer, 10, buttons);
	}

	/**
	 * The third argument is true only when the worst issue level is ERROR; the dialog is opened
	 * later on the event thread rather than inside the model callback.
	 */
	private void showConfirmIssuesDialog() {
		if (!setAndCheckConnectionName()) {
			return;
		}
		SwingUtilities.invokeLater(() -> new ConfirmOKWithIssuesDialog(this, this,
				ConnectionFieldIssue.Level.ERROR.equals(model.getMostSevereIssueLevel())).setVisible(true));
	}

	/**
	 * Deferred to the event thread. It walks every displayed tab and every missing advanced
	 * parameter issue of that tab, selects the tab through the controller, opens one dialog per
	 * issue and rebuilds the editor panel after each so entered values appear.
	 */
	public void showAddMissingAdvancedValuesDialog() {
		if (!setAndCheckConnectionName()) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			for (TabKey tabKey : model.getDisplayedKeyTabs()) {
				List<MissingAdvancedParameterIssue> mapis = model.getTab(tabKey).getAdvancedParameterTableModel().getMissingIssues();
				for (MissingAdvancedParameterIssue mapi : mapis) {
					controller.tabSelected(model.getTab(tabKey));
					new MissingAdvancedParametersDialog(this, model, tabKey, mapi).setVisible(true);
					refreshEditorPanel(getCurrentFilter());
				}
			}
		});
	}

	/**
	 * One scroll pane is reused for every tab, so each tab keeps its own saved scroll position. A
	 * saved value of 0 is treated as nothing saved and is not restored. Unit increment 8 speeds up
	 * wheel scrolling.
	 */
	private JPanel createCentralTabbedComponent() {
		JPanel tabContainer = new JPanel(new BorderLayout());
		connectionEditorTabList = new ConnectionEditorTabList(model, controller);
		connectionEditorTabList.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY));
		tabContainer.add(connectionEditorTabList, BorderLayout.WEST);
		editorContainer = new JPanel(new GridBagLayout());
		editorScrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// no border
		editorScrollPane.setBorder(BorderFactory.createEmptyBorder());
		editorScrollPane.setViewportView(editorContainer);
		// smoother scrolling
		editorScrollPane.getVerticalScrollBar().setUnitIncrement(8);
		editorScrollPane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);

		// set correct scroll position
		if (editorScrollPane.getVerticalScrollBar() != null && model.getActiveTab() != null
				&& model.getActiveTab().getScrollPosition() != 0) {
			editorScrollPane.getVerticalScrollBar().setValue(model.getActiveTab().getScrollPosition());
		}

		// save scroll position on tab change
		model.addActiveTabChangedListener(new ConnectionEditorModel.TabChangeListener() {
			@Override
			public void activeTabChanged(ConnectionEditorTabModel oldTab, ConnectionEditorTabModel activeTab) {
				// needs to be reset, view was reused for different model, thus we need to keep the state
				if (oldTab != null && editorScrollPane.getVerticalScrollBar() != null) {
					// Stores the outgoing tab's position before the shared scroll bar is moved for
					// the new tab; without this the old tab's position would be lost.
					oldTab.setScrollPosition(editorScrollPane.getVerticalScrollBar().getValue());
				}
				SwingUtilities.invokeLater(() -> {
					refreshEditorPanel(getCurrentFilter());
				});
			}
		});
		tabContainer.add(editorScrollPane, BorderLayout.CENTER);
		// overall border
		tabContainer.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// The first panel is built here, which needs editorContainer from above to exist already.
		refreshEditorPanel(getCurrentFilter());

		return tabContainer;
	}

	/**
	 * Removes the current panel, creates a new one for the filter and stretches it over the whole
	 * container with 5-pixel insets except at the top. It then notifies the tab list model.
	 * Scrolling is deferred until layout has run: first the active tab's saved position is
	 * restored, then, if the tab has issues, the field of its first issue is scrolled into view.
	 * That second step runs only when the field's visible rectangle is smaller than the field
	 * itself, that is, when it is partly hidden.
	 */
	private void refreshEditorPanel(FilterUtils.FilterParameter filterParameter) {
		if (currentEditorPanel != null) {
			editorContainer.remove(currentEditorPanel);
		}
		GridBagConstraints editorContainerGbc = new GridBagConstraints();
		editorContainerGbc.weightx = 1.0;
		editorContainerGbc.weighty = 1.0;
		editorContainerGbc.insets = new Insets(0, 5, 5, 5);
		editorContainerGbc.fill = GridBagConstraints.BOTH;

		editorContainer.add(newEditorPanel(filterParameter), editorContainerGbc);
		model.getTabListModel().fireIt();
		SwingUtilities.invokeLater(() -> {
			// Retain scroll position, needed if current scroll position was set by model change listener
			if (model.getActiveTab() != null && editorScrollPane.getVerticalScrollBar() != null
					&& model.getActiveTab().getScrollPosition() != 0) {
				editorScrollPane.getVerticalScrollBar().setValue(model.getActiveTab().getScrollPosition());
			}
			// scroll to field containing first issue
			if (model.getActiveTab() != null && model.getActiveTab().hasIssues() && currentEditorPanel != null) {
				PropertyEditorPanel.PropertyField field = currentEditorPanel.getPropertiesPanel()
						.getPropertyField(model.getActiveTab().getFirstIssue().getKey());
				if (field != null && field.jpanel != null && field.editorComponent != null &&
						!field.jpanel.getVisibleRect().getSize().equals(field.jpanel.getSize())) {
					field.jpanel.scrollRectToVisible(field.editorComponent.getBounds());
				}
			}
		});
	}

	/**
	 * Null until the first refresh; volatile so the value replaced in newEditorPanel is seen by
	 * code that reads it later, such as the deferred scrolling.
	 */
	private volatile EditorPanel currentEditorPanel = null;

	/**
	 * Replaces the current panel and applies the filter to it at once, so the returned panel is
	 * already filtered.
	 */
	protected synchronized EditorPanel newEditorPanel(FilterUtils.FilterParameter filterParam) {
		currentEditorPanel = createEditorPanel(filterParam);
		currentEditorPanel.applyFilter(filterParam);

		return currentEditorPanel;
	}

	/**
	 * Creates a panel only when none exists; otherwise the existing panel is returned unchanged,
	 * even if filterParam differs.
	 */
	public EditorPanel getCurrentEditorPanel(FilterUtils.FilterParameter filterParam) {
		if (currentEditorPanel == null) {
			newEditorPanel(filterParam);
		}
		return currentEditorPanel;
	}

	/**
	 * Three cases: an active tab gets a normal panel; with no active tab but a non-empty tab list,
	 * the first tab is made active first; with an empty tab list an empty panel without editable
	 * parameters is returned.
	 */
	private EditorPanel createEditorPanel(FilterUtils.FilterParameter filterParam) {

		EditorPanel editorPanel = null;
		// There are tabs to show
		if (model.getActiveTab() != null) {
			editorPanel = new EditorPanel(model, controller);
			return editorPanel;
		}
		// Switch to the first tab
		if (!model.getTabListModel().isEmpty()) {
			model.setActiveTab(model.getTabListModel().firstElement());
			editorPanel = new EditorPanel(model, controller);
		} else {
			// tab model does not have any data, show no user-manipulatable parameters
			editorPanel = EditorPanel.createEmptyEditorPanel();
		}

		return editorPanel;
	}

	/**
	 * Exactly four buttons are required, otherwise an IllegalArgumentException is thrown. Each
	 * button also gets a statistics listener. The first button goes alone into the left panel and
	 * the other three go to the right; in the order of createButtons, that puts XML editing on the
	 * left and full test, OK and cancel on the right.
	 */
	@Override
	protected JPanel makeButtonPanel(AbstractButton... buttons) {
		Preconditions.checkArgument(buttons.length == 4,
				"This component was designed to handle exactly 4 buttons, currently there are " + buttons.length + " added.");
		for (AbstractButton button : buttons) {
			button.addActionListener(new ActionStatisticsCollectorActionListener(button));
		}
		List<AbstractButton> buttonsCopy = Lists.newArrayList(buttons);
		AbstractButton firstButton = buttonsCopy.remove(0);
		JPanel buttonPanel = new JPanel(new BorderLayout());

		JPanel leftAdjustedButtonsPanel = createFlowLayoutButtonPanel(FlowLayout.LEFT);
		JPanel rightAdjustedButtonsPanel = createFlowLayoutButtonPanel(FlowLayout.RIGHT);
		buttonPanel.add(leftAdjustedButtonsPanel, BorderLayout.WEST);
		buttonPanel.add(rightAdjustedButtonsPanel, BorderLayout.EAST);

		leftAdjustedButtonsPanel.add(firstButton);
		for (AbstractButton button : buttonsCopy) {
			rightAdjustedButtonsPanel.add(button);
		}
		return buttonPanel;
	}

	public JPanel createFlowLayoutButtonPanel(int adjustment) {
		// Six-pixel horizontal and vertical gaps between buttons.
		return new JPanel(new FlowLayout(adjustment, 6, 6));
	}

	/**
	 * The order here decides the placement in makeButtonPanel, and the count of four matches its
	 * precondition.
	 */
	@SuppressWarnings("deprecation")
	public Collection<AbstractButton> createButtons() {
		Collection<AbstractButton> buttons = new LinkedList<>();
		buttons.add(createEditXMLButton());
		buttons.add(createFullTestButton());
		buttons.add(createOKButton());
		buttons.add(makeCancelButton());
		return buttons;
	}

	@Override
	protected void cancel() {
		// A running test is stopped through the action handler before the dialog closes, so it
		// does not keep running without a dialog.
		if(model.isTestRunning()) {
			controller.getActionhandler().stopTest(model);
		}
		super.cancel();
	}

	private JButton createFullTestButton() {
		JButton fullTestButton = new JButton(FULL_TEST_ACTION);
		// Matches the height of the icon buttons so the text-only full test button does not look
		// shorter.
		resetButtonHeight(fullTestButton);
		return fullTestButton;
	}

	private JButton createEditXMLButton() {
		return new JButton(XML_EDITOR_ACTION);
	}

	protected JButton createOKButton() {
		return new JButton(OK_ACTION);
	}

	private JPanel createHeaderPanel() {
		JPanel headerPanel = new JPanel(new GridBagLayout());
		headerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.LINE_START;
		// connectionName
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.LINE_START;
		// The field starts with the model's name; isConnectionNameEnabled controls both enabled
		// and editable state, so a subclass returning false locks the name entirely.
		connectionNameTextField = new JTextField(model.getConnectionName());
		connectionNameTextField.setEnabled(isConnectionNameEnabled());
		connectionNameTextField.setEditable(isConnectionNameEnabled());
		JComponent connectionNamePanel = createTextFieldPanel("name", connectionNameTextField);
		headerPanel.add(connectionNamePanel, c);
		// filter options
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		// Column 1 with weightx 1 takes all extra width, and the east anchor pushes the filter
		// panel to the right edge.
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1.0;
		headerPanel.add(new ConnectionEditorFilterPanel(controller, this), c);

		return headerPanel;
	}

	protected boolean isConnectionNameEnabled() {
		return true;
	}

	/**
	 * Creates a text Field.
	 *
	 * @param key
	 *            I18N Key
	 */
	private JComponent createTextFieldPanel(final String key, JTextField textField) {

		// One row holds the label, the field at a fixed 300x23 preferred and minimum size, the
		// tooltip icon, and glue with weight 1 that absorbs extra width so the row stays
		// left-aligned.
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.insets = Styles.INPUT_LABEL_INSET;
		c.anchor = GridBagConstraints.LINE_START;
		c.gridy = 0;
		// Label for Parameter name

		c.gridx = 0;
		c.weightx = 0;
		JLabel jlabel = new JLabel(ConnectionEditorI18nUtil.getI18nLabel(key));
		p.add(jlabel, c);

		c.gridx += 1;
		c.insets = new Insets(0, 0, 0, 0); // no insets
		p.add(textField, c);
		Dimension size = new Dimension(300, 23);
		textField.setPreferredSize(size);
		textField.setMinimumSize(size);

		// Tooltip symbol
		c.gridx += 1;
		p.add(createTooltipComponent(key), c);

		// filler
		c.gridx += 1;
		c.weightx = 1;
		Component horizontalGlue = Box.createHorizontalGlue();
		p.add(horizontalGlue, c);
		return p;
	}

	/**
	 * Creates the help icon for the given tooltip key; fails if the key has no tooltip text.
	 */
	private Component createTooltipComponent(String tooltipKey) {
		JPanel iconPanel = new JPanel(new BorderLayout());
		// A lookup that returns the key itself means no tooltip text exists, and construction
		// fails with IllegalArgumentException; so every key passed here, such as "name", needs
		// tooltip text.
		String tooltip = ConnectionEditorI18nUtil.getI18nTooltip(tooltipKey);
		if (tooltip.equals(tooltipKey)) {
			throw new IllegalArgumentException("missing key");
		}
		SwingTools.addTooltipHelpIconToLabel(tooltip, iconPanel, this);
		return iconPanel;
	}

	public ConnectionEditorModel getModel() {
		return this.model;
	}

	/**
	 * Shared by all instances; only its preferred height is used, as the reference for
	 * resetButtonHeight.
	 */
	private static final JButton heightReferenceButton = new JButton(SwingTools.createIcon("24/ok.png"));

	/**
	 * This method resets the height of the given component to the same height as a little button. This can be used to prevent differences in the
	 * component size, for example if not all buttons support icons.
	 *
	 */
	public static void resetButtonHeight(JComponent button) {
		// The width stays and the height is replaced. For example, with a reference height of 32,
		// a 120x28 button becomes 120x32. For a SplitButton each child component is resized
		// instead of the button itself.
		Dimension origPreferedSize = button.getPreferredSize();
		Dimension newPreferredSize = new Dimension(origPreferedSize.width, heightReferenceButton.getPreferredSize().height);

		if (button instanceof SplitButton) {
			for (Component c : button.getComponents()) {
				c.setMinimumSize(new Dimension(c.getPreferredSize().width, heightReferenceButton.getPreferredSize().height));
				c.setPreferredSize(new Dimension(c.getPreferredSize().width, heightReferenceButton.getPreferredSize().height));
			}
		} else {
			button.setMinimumSize(newPreferredSize);
			button.setPreferredSize(newPreferredSize);
		}
	}

	public static final class ActionStatisticsCollectorActionListener implements ActionListener {
		private final AbstractButton button;

		public ActionStatisticsCollectorActionListener(AbstractButton button) {
			this.button = button;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Logs one event per click, keyed by this dialog's resource key and the button's
			// action command.
			ActionStatisticsCollector.getInstance().log("dialog", DIALOG_I18N_KEY, button.getActionCommand());
		}

	}

	/**
	 * The parameter named model is a tab and shadows the field. The panel is created if none
	 * exists yet, the tab is selected in the list, and the filter is applied to the existing
	 * panel.
	 */
	public void updateOnFilter(FilterUtils.FilterParameter filterParam, ConnectionEditorTabModel model) {
		EditorPanel editorPanel = getCurrentEditorPanel(filterParam);

		// set selected tab
		setSelectedTab(model);

		editorPanel.applyFilter(filterParam);
	}

	public void setSelectedTab(ConnectionEditorTabModel model) {
		// A null tab is ignored, so the selection in the list stays unchanged.
		if (model != null) {
			connectionEditorTabList.setSelectedValue(model, false);
		}
	}

	/**
	 * Called by the test status listener with false when a test starts and true when it stops; the
	 * XML editor action is left enabled either way.
	 */
	public void setTestDependentActionsEnabled(boolean enabled) {
		FULL_TEST_ACTION.setEnabled(enabled);
		OK_ACTION.setEnabled(enabled);
	}

}
