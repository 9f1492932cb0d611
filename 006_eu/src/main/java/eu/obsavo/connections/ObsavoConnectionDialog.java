/*
 * Builds and runs the application-modal connection-management window: a list of connections on the
 * left, the displayed connection's name, details and action buttons on the right, and a connection
 * log below, in a vertical split. The constructor loads entries from the connection service into
 * an ObsavoConnectionDialogModel, creates the action handler whose actions drive the buttons, and
 * then lays out the panels. The details side follows the model through a displayed-entry listener,
 * so any setDisplayedEntry call refreshes the name, the details and the button states. Closing
 * goes through dispose, which asks about unsaved changes and stops a running test before the
 * window is released.
 */
package eu.obsavo.connections;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.look.borders.Borders;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.composite.SplitButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import eu.obsavo.NewObsavoLicense;
import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.view.ConnectionEditorDialog;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.tools.UnconditionalResourceAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ObsavoConnectionDialog extends ButtonDialog {

    private static final long serialVersionUID = -2046390670591412166L;

    /**
     * Label text shown whenever no entry is displayed; the html prefix makes the JLabel render it
     * in italics.
     */
    private static final String EMPTY_CONNECTION_NAME = "<html><i>Please select or create a connection</i>";
            
    /**
     * Height in pixels, of the frame's screen or of the default screen, at or below which
     * getWindowSize asks for the minimized layout.
     */
    public static final int MAX_HEIGHT = 800;
    public static final String FONT_FAMILY = "Open Sans";
    public static final Font FONT_CONNECTION_NAME = new Font(FONT_FAMILY, Font.BOLD, 18);

    /**
     * Share of the name label's parent width that updateConnectionName lets the name, a button and
     * the ellipsis take together.
     */
    public static final int DETAILS_WIDTH_PERCENTAGE = 95;

    // The width of a button containing an icon (such as the '+' of a SplitButton).
    // TODO: Get this value programmatically.
    private static final int REFERENCE_BUTTON_WIDTH = 36;

    // unsupported Obsavo Connections at Start
    private List<String> unsupportedConnectionsList = new ArrayList<>();

    /**
     * Shared with the action handler and the list panel; its displayed entry decides what the
     * right-hand side shows.
     */
    private ObsavoConnectionDialogModel model = new ObsavoConnectionDialogModel();
    /**
     * Holds every Action the buttons use, so it is created in the constructor before any of those
     * buttons.
     */
    public ObsavoConnectionActionHandler actionHandler;

    final ConnectionLoggingViewer connectionLoggingViewer;

    /**
     * Outer GridBag panel that makeConnectionManagementPanel fills and returns; it is created in
     * the constructor before layout adds to it.
     */
    final JPanel mainPanel;

    private final ConnectionDetailsPane connectionDetailsPane;
    private final JLabel connectionNameLabel;

    private final SplitButton saveSplitButton;
    private final JButton configureButton;
    private final JButton renameButton;

    /**
     * Static and so shared by every dialog: its preferred height, from an icon-only button, is the
     * height resetButtonHeight forces on other buttons.
     */
    private static final JButton heightReferenceButton = new JButton(SwingTools.createIcon("24/ok.png"));

    /**
     * Enforces the preferred size for a button to have the same height as
     * {@link #heightReferenceButton}.
     *
     * @param button
     * 		the button that should be fixed. This is done in place.
     */
    public static void resetButtonHeight(JComponent button) {

        // Only the height changes and the preferred width is kept. A SplitButton is sized through
        // each of its child components instead of as a whole, each child keeping its own preferred
        // width.
        Dimension origPreferedSize = button.getPreferredSize();
        Dimension newPreferredSize = new Dimension(origPreferedSize.width, heightReferenceButton.getPreferredSize().height);
        if(button instanceof SplitButton) {
            for (Component c : button.getComponents()) {
                c.setMinimumSize(new Dimension(c.getPreferredSize().width, heightReferenceButton.getPreferredSize().height));
                c.setPreferredSize(new Dimension(c.getPreferredSize().width, heightReferenceButton.getPreferredSize().height));
            }
        } else {
            button.setMinimumSize(newPreferredSize);
            button.setPreferredSize(newPreferredSize);
        }
    }

    /**
     * Opens with no connection shown, since no entry name equals null.
     */
    public ObsavoConnectionDialog() {
        this(null);
    }

    /**
     * connectionName picks the entry shown at start; if no entry has that name, nothing is shown.
     * Order matters: the service is initialized before its entries are read, and the action
     * handler, save split button and configure button exist before layoutDefault builds the panels
     * that use them.
     */
    public ObsavoConnectionDialog(String connectionName) {
        super(ApplicationFrame.getApplicationFrame(), "manage_obsavo_connections", ModalityType.APPLICATION_MODAL, new Object[0]);

        // initialize connection service
        ObsavoConnectionService.getInstance().init();

        // init model
        for(ObsavoConnectionEntry entry : ObsavoConnectionService.getInstance().getConnectionEntries()) {
            // Each loaded entry goes into the model, which keeps them sorted by the entry
            // comparator.
            this.model.addEntry(entry);
        }
        // Only the names of unsupported entries are kept, for the warnings logged after layout.
        for(ObsavoConnectionEntry entry : ObsavoConnectionService.getInstance().getUnsupportedConnectionEntries()) {
            this.unsupportedConnectionsList.add(entry.getName());
        }

        this.actionHandler = new ObsavoConnectionActionHandler(this, this.model);

        mainPanel = new JPanel(new GridBagLayout());
        connectionDetailsPane = new ConnectionDetailsPane();
        connectionNameLabel = new JLabel();
        renameButton = new JButton(actionHandler.RENAME_CONNECTION_ACTION);
        

        // Done marks the dialog confirmed before dispose; dispose may still clear the flag if the
        // user declines saving, or keep the window open if they cancel the prompt.
        Action doneAction = new UnconditionalResourceAction(true, "manage_obsavo_connections.done") {

            private static final long serialVersionUID = -1855030182268632071L;

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                ObsavoConnectionDialog.this.wasConfirmed = true;
                ObsavoConnectionDialog.this.dispose();
            }
        };

        // Cancel only disposes, so wasConfirmed keeps its current value; dispose still runs the
        // unsaved-changes prompt.
        Action closeAction = new ResourceAction("manage_obsavo_connections.cancel", new Object[0]) {

            private static final long serialVersionUID = 1L;

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                ObsavoConnectionDialog.this.dispose();
            }
        };

        // Escape anywhere in the focused window runs the cancel action.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "CLOSE");
        getRootPane().getActionMap().put("CLOSE", closeAction);

        JButton doneButton = new JButton(doneAction);
        resetButtonHeight(doneButton);
        // Enter in the window presses Done.
        getRootPane().setDefaultButton(doneButton);

        connectionLoggingViewer = new ConnectionLoggingViewer(this, true);

        // Save is the main action of the split button; save-as and export are its additional
        // actions.
        saveSplitButton = new SplitButton(this.actionHandler.SAVE_CONNECTION_ACTION,
                new Action[] { this.actionHandler.SAVE_CONNECTION_AS_ACTION, this.actionHandler.EXPORT_ACTION });

        configureButton = createConfigureButton();

        // Uses the size code from getWindowSize (10 or 11) and Done as the only bottom button.
        // Building the panel here also registers the displayed-entry listener that the selection
        // below relies on.
        layoutDefault(makeConnectionManagementPanel(), getWindowSize(), new ArrayList<>(Arrays.asList(doneButton)));

        setLocationRelativeTo(ApplicationFrame.getApplicationFrame());

        // Select the given connection, if it exists.
        this.model.setDisplayedEntry(null);
        // The null call above fires the listener with no entry and resets the details side; this
        // loop then displays the copyEntry result for the first entry whose name matches, and
        // selectDisplayedEntry brings the list in line with it.
        for(ObsavoConnectionEntry rce : this.model.getEntries()) {
            if(rce.getName().equals(connectionName)) {
                this.model.setDisplayedEntry(ObsavoConnectionEntry.copyEntry(rce));
                this.actionHandler.selectDisplayedEntry();
                break;
            }
        }

        // Each unsupported connection found at start produces one warning, written to the root log
        // and to the connection log shown in the lower panel.
        for(String unsupportedConnection :unsupportedConnectionsList) {
            
            String unsupportedConnectionMessage = I18N.getMessage(I18N.getGUIBundle(),
                getKey() + ".unsupported_connection.message", new Object[] { unsupportedConnection });
    
            LogService.getRoot().warning(unsupportedConnectionMessage);
            ConnectionLogService.getConnectionLog().logWarning(unsupportedConnectionMessage);
            
    
        }


        // Remove log4j tests leftover.
        ObsavoTools.truncateFile(ObsavoTestContext.getTestLog4jFile());
        // Both test output files are emptied each time the dialog is built, so the log view starts
        // without output from earlier tests.
        ObsavoTools.truncateFile(ObsavoTestContext.getLogPanelFile());

    }

    /**
     * Puts the center component under a 6-pixel top gap and the button panel at the bottom, then
     * sets the preferred size from the size code, packs and positions the window.
     */
    @Override
    protected void layoutDefault(final JComponent centerComponent, final JPanel buttonPanel, final int size) {
        setTitle(getDialogTitle());
        setLayout(new BorderLayout());
        if (centerComponent != null) {
            JPanel centerPanel = new JPanel(new BorderLayout());
            centerPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
            centerPanel.add(centerComponent, BorderLayout.CENTER);
            add(centerPanel, BorderLayout.CENTER);
        }
        add(buttonPanel, BorderLayout.SOUTH);
        // On each resize the info text is rewrapped to the center width minus 88 pixels, and the
        // window is packed again only when that made the text taller; the displayed name is also
        // shortened again for the new width.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (infoTextLabel != null && centerComponent != null) {
                    int prefHeightBefore = infoTextLabel.getPreferredSize().height;
                    infoTextLabel.setWidth(centerComponent.getWidth()-88);
                    int prefHeightAfter = infoTextLabel.getPreferredSize().height;
                    int heightDiff = prefHeightAfter - prefHeightBefore;
                    if (heightDiff > 0) {
                        pack();
                    }
                }
                // Nothing to shorten when no entry is displayed.
                if(model != null && model.getDisplayedEntry() != null) {
                    updateConnectionName(model.getDisplayedEntry());
                }
            }
        });

        setPreferredSize(getDefaultSize(size));
        revalidate();
        pack();

        setDefaultLocation();
    }

    /**
     * With a null entry, a new entry gets a unique name built from an empty base; otherwise the
     * editor gets the copyEntry result for the given entry.
     */
    public void openAdvancedConnectionDialog(boolean checkFields, ObsavoConnectionEntry entry) {
        ObsavoConnectionEntry entryToOpen;
        if(entry == null) {
            entryToOpen = new ObsavoConnectionEntry();
            entryToOpen.setName(ConnectionEditorModel.constructUniqueConnectionName(""));
        } else {
            entryToOpen = ObsavoConnectionEntry.copyEntry(entry);
        }

        try {
            ConnectionEditorDialog connectionEditorView = new ConnectionEditorDialog(entryToOpen, checkFields, this.actionHandler);
            connectionEditorView.setVisible(true);
            // Only a confirmed editor changes the model: its entry becomes the displayed one,
            // which refreshes the details through the listener, and a set full-test flag then
            // starts the full test.
            if (connectionEditorView.wasConfirmed()) {
                this.model.setDisplayedEntry(connectionEditorView.getModel().getObsavoConnectionEntry());
                if (connectionEditorView.isFullTestFlagSet()) {
                    this.actionHandler.FULL_TEST_ACTION.actionPerformed(null);
                }
            }
        } catch (Exception ex) {
            // Any exception while building or showing the editor is logged at SEVERE and not
            // rethrown.
            LogService.getRoot().log(Level.SEVERE, "Error with dialog!", ex);
        }

    }

    /**
     * Builds the right-hand column in three GridBag rows: name with rename button, scrollable
     * details, and action buttons. It also resets the details and registers the displayed-entry
     * listener, so calling it again would add a second listener.
     */
    private JPanel makeConnectionPanel() {
        JPanel connectionNamePanel = new JPanel();  // contains name of connection and rename button
        GridBagLayout layoutTop = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        connectionNamePanel.setLayout(layoutTop);

        connectionNameLabel.setFont(FONT_CONNECTION_NAME);
        c.insets = new Insets(10, 0, 10, 5);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        connectionNamePanel.add(connectionNameLabel, c);
        c.gridx++;
        // Spare width goes to the rename button's cell, and with the WEST anchor the button stays
        // right beside the name.
        c.weightx = 1.0;
        connectionNamePanel.add(renameButton, c);

        JPanel buttonPanel = new JPanel();  // contains Configure, Save, Quick Test, Full Test, Info buttons
        GridBagLayout layoutBottom = new GridBagLayout();
        buttonPanel.setLayout(layoutBottom);

        c = new GridBagConstraints();
        JButton button;
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 5);
        resetButtonHeight(configureButton);
        buttonPanel.add(configureButton, c);
        c.gridx++;
        resetButtonHeight(saveSplitButton);
        buttonPanel.add(saveSplitButton, c);
        c.gridx++;

        button = new JButton(actionHandler.QUICK_TEST_ACTION);
        resetButtonHeight(button);
        buttonPanel.add(button, c);
        c.gridx++;

        button = new JButton(actionHandler.FULL_TEST_ACTION);
        resetButtonHeight(button);
        // The last button gets no right gap.
        c.insets = new Insets(0, 0, 0, 0);
        buttonPanel.add(button, c);
        c.gridx++;

        // The help-icon panel takes all spare width, keeping the buttons packed to the left.
        c.weightx = 1.0;
        JPanel helpLabelPanel = new JPanel(new BorderLayout());
        SwingTools.addTooltipHelpIconToLabel("Quick Test only verifies if the Hadoop services are available and respond to basic commands. "
                + "Please execute the Full Test to verify that all types of jobs can be executed and security settings are not too restrictive.", helpLabelPanel, this);
        buttonPanel.add(helpLabelPanel, c);

        JPanel panel = new JPanel();  // contains connectionNamePanel, buttonPanel and ConnectionDetailsPane
        GridBagLayout layoutAll = new GridBagLayout();
        panel.setLayout(layoutAll);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.insets = new Insets(0, 12, 0, 0);

        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(connectionNamePanel, c);

        c.gridy++;
        // Only the details row grows vertically; the name and button rows keep their preferred
        // height.
        c.weighty = 1.0;
        ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(connectionDetailsPane);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        panel.add(scrollPane, c);

        c.gridy++;
        c.weighty = 0;
        c.anchor = GridBagConstraints.SOUTH;
        panel.add(buttonPanel, c);

        // A full reset also disables the stop-test action, which the listener's partial resets
        // leave as it is.
        resetConnectionDetails(true);
        this.model.addDisplayedEntryChangeListener(new ObsavoConnectionDialogModel.DisplayedEntryChangeAdapter() {
            @Override
            void entryChanged(ObsavoConnectionEntry from, ObsavoConnectionEntry to) {
                // A null target clears the view but keeps the stop-test state, so a running test
                // can still be stopped.
                if (to == null) {
                    resetConnectionDetails(false);
                } else {
                    updateConnectionDetails(to, null);
                    // Tests are enabled only when moving from no entry to an entry while no test
                    // runs; switching between two entries leaves the test actions as they are.
                    if (from == null && !model.isPerformingTest()) {
                        actionHandler.QUICK_TEST_ACTION.setEnabled(true);
                        actionHandler.FULL_TEST_ACTION.setEnabled(true);
                    }
                }
            }
        });
        
        // Border on top, bottom and right only; the list panel beside it draws its own full
        // border.
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.lightGray));
        return panel;
    }

    private JButton createConfigureButton() {
        JButton button = new JButton(actionHandler.CONFIGURE_CONNECTION_ACTION);
        return button;
    }

    private JPanel makeConnectionLogPanel() {
        JPanel connectionLogPanel = new JPanel(new BorderLayout());
        connectionLogPanel.add(connectionLoggingViewer, BorderLayout.CENTER);
        return connectionLogPanel;
    }

    /**
     * Assemble and return the main ObsavoConnectionManagement Panel.
     * It contains the ConnectionListPanel (on the left side)
     * and the ConnectionDetailsPane (on the right side) above the connection log.
     *
     * @return JPanel
     */
    public JPanel makeConnectionManagementPanel() {
        // GridLayout(1, 2) gives the list and the connection column equal widths.
        JPanel upperPanel = new JPanel(); // put connection list panel and connectionDetailsPane (incl. name and buttons) side-by-side
        GridLayout upperLayout = new GridLayout(1, 2, 0, 0);
        upperPanel.setLayout(upperLayout);
        ConnectionListPanel listPanel = new ConnectionListPanel(this, this.model, this.actionHandler);
        upperPanel.add(listPanel);
        listPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray));
        upperPanel.add(makeConnectionPanel());
        upperPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        JPanel lowerPanel = makeConnectionLogPanel();

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, upperPanel, lowerPanel);
        splitPane.setBorder(Borders.EMPTY_BORDER);
        // Resize weight 0.5 shares extra height evenly between the upper panels and the log.
        splitPane.setResizeWeight(.5);

        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = 1;
        c.gridheight = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        mainPanel.add(splitPane, c);

        return mainPanel;
    }

    /**
     * Requires a displayed entry; with none, getName is called on null.
     */
    public String getDisplayedObsavoConnectionEntryName() {
        return this.model.getDisplayedEntry().getName();
    }

    /**
     * Checks whether the current entry needs saving and asks user for confirmation.
     *
     * @return true if done with the connection editor
     */
    private boolean done() {
        // Returns false only when the save prompt is closed or cancelled, which keeps the window
        // open. A No answer clears wasConfirmed and Yes leaves it as it was; with no displayed
        // entry there is nothing to save and the flag is cleared.
        if (this.model.getDisplayedEntry() != null) {
            int confirmValue = this.actionHandler.askIfSaveModifications();
            if (confirmValue == JOptionPane.CLOSED_OPTION || confirmValue == JOptionPane.CANCEL_OPTION) {
                return false;
            } else if (confirmValue == JOptionPane.NO_OPTION) {
                wasConfirmed = false;
            }
        } else {
            wasConfirmed = false;
        }
        return true;
    }

    @Override
    public void dispose() {
    	
        // The window is released only when it is visible and the done check passes; before that,
        // log handlers are removed, a running test is cancelled and the test context is closed.
        if (isVisible() && done()) {
            ConnectionLogService.removeConnectionLogHandlers();
            if(this.model.isPerformingTest()) {
                this.actionHandler.cancelTestConnectionThread();
            }

            if(this.model.getTestContext() != null) {
                this.model.getTestContext().close();
            }
            super.dispose();
        }
        else {
        	// Otherwise the window stays and wasConfirmed is cleared, so a cancelled Done does not
        	// count as confirmation.
        	wasConfirmed =false;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // With an invalid license, showing the window is replaced by the upgrade dialog; hiding is
        // unaffected.
        if (visible && NewObsavoLicense.isInvalid()) {
            NewObsavoLicense.showUpgradeLicenseDialog();
        } else {
            super.setVisible(visible);
        }
    }

    public void enableOpenSave(boolean enabled) {
        // Only the delete-connection action is toggled.
        this.actionHandler.DELETE_CONNECTION_ACTION.setEnabled(enabled);
    }

    private void resetConnectionDetails(boolean fullReset) {
        // Shows the placeholder name and empty details, and disables rename, both tests, configure
        // and save.
        connectionNameLabel.setText(EMPTY_CONNECTION_NAME);
        connectionDetailsPane.updatePane(null, null);
        this.actionHandler.RENAME_CONNECTION_ACTION.setEnabled(false);
        this.actionHandler.QUICK_TEST_ACTION.setEnabled(false);
        this.actionHandler.FULL_TEST_ACTION.setEnabled(false);
        if(fullReset) {
          this.actionHandler.STOP_TEST_ACTION.setEnabled(false);
        }
        configureButton.setEnabled(false);
        saveSplitButton.setEnabled(false);
    }

    private void updateConnectionName(ObsavoConnectionEntry entry) {
        String entryName = entry.getName();
        FontMetrics fm = connectionNameLabel.getFontMetrics(connectionNameLabel.getFont());
        int stringWidth = SwingUtilities.computeStringWidth(fm, entryName);
        boolean nameShortened = false;

        // Example: a 400-pixel parent gives 400 * 95 / 100 = 380, minus 36 for the button and the
        // width of "..."; at 12 pixels for "..." the name may use 332 pixels. Before the parent is
        // laid out its width is 0, the limit is negative and the name shrinks to just "...".
        int maxWidth = (connectionNameLabel.getParent().getWidth() * DETAILS_WIDTH_PERCENTAGE / 100) - REFERENCE_BUTTON_WIDTH - SwingUtilities.computeStringWidth(fm, "...");

        // Characters are dropped from the end one at a time until the rest fits or nothing is
        // left.
        while ((stringWidth > maxWidth) && (!entryName.isEmpty())) {
            entryName = entryName.substring(0, entryName.length() - 1);
            stringWidth = SwingUtilities.computeStringWidth(fm, entryName);
            nameShortened = true;
        }

        if (nameShortened) {
            entryName += "...";
        }
        connectionNameLabel.setText(entryName);
    }

    private void updateConnectionDetails(ObsavoConnectionEntry entry, ObsavoTest.ObsavoTestStatus status) {
        updateConnectionName(entry);
        connectionDetailsPane.updatePane(entry, status);
        this.actionHandler.RENAME_CONNECTION_ACTION.setEnabled(true);
        this.saveSplitButton.setEnabled(true);
        this.configureButton.setEnabled(true);
    }

    public ObsavoConnectionActionHandler getActionHandler() {
        return this.actionHandler;
    }

    public ObsavoConnectionDialogModel getModel() {
        return this.model;
    }

    public void updateTestStatus(ObsavoConnectionEntry testedEntry, ObsavoTest.ObsavoTestStatus status) {
        // A status is shown only for the displayed entry, matched by isTheSameAs and by name, so
        // results for an entry that is no longer displayed or was renamed are ignored.
        if(this.model.getDisplayedEntry() != null && this.model.getDisplayedEntry().isTheSameAs(testedEntry) && this.model.getDisplayedEntry().getName().equals(testedEntry.getName())) {
            connectionDetailsPane.updatePane(testedEntry, status);
        }
    }

    /**
     * Returns the appropriate window size. May return {@code 11} to indicate that the dialog should attempt to provide a
     * minimized version of the dialog instead of the most common version if 10 is provided.
     *
     * @return 10 if there appears to be enough vertical space, 11 to request a minimized version
     */
    public static int getWindowSize() {
        // Uses the bounds of the main frame's screen when available, else the default screen size.
        // Example: a height of 768 is at or below 800 and gives 11, while 1080 gives 10.
        int windowSize = 10;
        if (SolreVexGUI.getMainFrame() != null && SolreVexGUI.getMainFrame().getGraphicsConfiguration() != null) {
            if (SolreVexGUI.getMainFrame().getGraphicsConfiguration().getBounds().getHeight() <= ObsavoConnectionDialog.MAX_HEIGHT) {
                windowSize = 11;
            }
        } else {
            if (Toolkit.getDefaultToolkit().getScreenSize().getHeight() <= ObsavoConnectionDialog.MAX_HEIGHT) {
                windowSize = 11;
            }
        }
        return windowSize;
    }
}
