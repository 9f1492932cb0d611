/*
 * Builds one tab's collapsible test-results section. It shows the tab's test log read-only, with
 * header buttons to run a quick test, stop it, and collect logs. Whether it starts expanded comes
 * from the user's last choice, or else from whether a test is running or the log has text. Later
 * collapse and expand choices are saved to the tab model. Listeners on the editor model refresh
 * the title and the enabled buttons when tests start and stop.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.ExtendedJScrollPane;

import eu.obsavo.connections.ConnectionLoggingViewer;
import eu.obsavo.connections.ObsavoConnectionActionHandlerInterface;
import eu.obsavo.connections.editor.ConnectionEditorController;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;
import eu.obsavo.tools.UnconditionalResourceAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;
import javax.swing.text.StyledDocument;

public class QuickTestPanel extends JPanel {

	private static final long serialVersionUID = 1338439881765028979L;

	private final ConnectionEditorModel editorModel;
	private final ConnectionEditorTabModel tabModel;
	private final ConnectionEditorController controller;
	private final ObsavoConnectionActionHandlerInterface actionHandler;

	private JPanel logPanel;
	private CollapsePanel collapsePanel;
	private JScrollPane logScrollPane;
	private JTextPane logTextPane;
	private CollapsePanel.HeaderButton quickTestButton;
	private JButton stopTestButton;
	private JButton collectLogsButton;
	private Action quickTestAction;
	private Action stopTestAction;
	private ConnectionLoggingViewer.CollectLogsAction collectLogsAction;

	public QuickTestPanel(ConnectionEditorModel model, ConnectionEditorTabModel tabModel,	ConnectionEditorController controller) {
		super();
		this.editorModel = Objects.requireNonNull(model);
		this.tabModel = tabModel;
		this.controller = Objects.requireNonNull(controller);
		// The controller must also supply an action handler; the stop and collect-logs actions
		// both use it.
		this.actionHandler = Objects.requireNonNull(controller.getActionhandler());
		createPanel();
	}



	private void createPanel() {

		this.setLayout(new GridBagLayout());

		//////////////////
		// Log panel
		//////////////////

		logPanel = new JPanel(new GridBagLayout()) {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
			}
		};
		logPanel.setBorder(BorderFactory.createEmptyBorder());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 0;

		{
			logScrollPane = new ExtendedJScrollPane();
			logScrollPane.addMouseWheelListener(EditorPanel.delegatingMouseWhellScrollListener);
			logTextPane = new JTextPane();
			logTextPane.setEditable(false);
			((DefaultCaret)logTextPane.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
			// The document comes from the tab model, so log text written there appears in this
			// pane.
			StyledDocument testLog = tabModel.getTestLog();
			logTextPane.setDocument(testLog);
			logScrollPane.setViewportView(logTextPane);
			logPanel.add(logScrollPane, gbc);
		}


		////////////////
		// Buttons
		////////////////
		{
			collectLogsAction = new ConnectionLoggingViewer.CollectLogsAction(actionHandler, logTextPane, this);
			collectLogsButton = new JButton(collectLogsAction);
		}
		{
			stopTestAction = new UnconditionalResourceAction(true, "manage_obsavo_connections.stop_test") {
				@Override
				public void loggedActionPerformed(ActionEvent e) {
					// The action is disabled at once so repeated clicks send only one stop
					// request; setActionState enables it again on a later refresh.
					stopTestAction.setEnabled(false); // prevent multiple invocation by user
					actionHandler.stopTest(editorModel);
				}
			};
			stopTestButton = new JButton(stopTestAction);
			// Removes the text taken from the action, leaving whatever icon the action supplies.
			stopTestButton.setText(null);
		}
		{
			quickTestAction = controller.QUICK_TEST_ACTION;
			quickTestButton = new CollapsePanel.HeaderButton(quickTestAction);
			// The button stays usable while the log is collapsed, so a test can be started without
			// opening the section.
			quickTestButton.setEnabledWhenCollapsed(true);
			quickTestButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Each click adds a new listener. When a test starts on this tab, it expands
					// and scrolls to the log. Every start and stop refreshes the header, and the
					// listener removes itself when a test stops.
					ConnectionEditorModel.TestStatusListener testStartListener = new ConnectionEditorModel.TestStatusListener() {

						@Override
						public void testStarted(ConnectionEditorTabModel tab) {
							if (tab.getTabKey().equals(tabModel.getTabKey())) {
								collapsePanel.expand();
								collapsePanel.scrollToExpanded();
							}
							refresh();
						}

						@Override
						public void testStopped(ConnectionEditorTabModel tab) {
							editorModel.removeTestStatusListener(this);
							refresh();
						}
					};
					editorModel.addTestStatusListener(testStartListener);
				}
			});
		}

		boolean isExpandLog;
		{
			// A saved choice wins. With no saved choice, the log opens only if this tab's test is
			// running or its log already has text; for example, no test and an empty log means it
			// starts collapsed.
			CollapsePanel.UserState userState = tabModel.getTestLogUserState();
			if (CollapsePanel.UserState.UNKNOWN != userState) {
				isExpandLog = userState == CollapsePanel.UserState.EXPANDED;
			} else {
				isExpandLog = tabModel.isTestRunning() || tabModel.getTestLogText().length() > 0;
			}
			collapsePanel = new CollapsePanel("",
					logPanel,
					isExpandLog,
					new JButton[] { quickTestButton, stopTestButton, collectLogsButton });
			{
				// Deferred to a later event-queue turn, after construction returns, then moves the
				// caret to the end of the log and scrolls to it while a test runs.
				SwingUtilities.invokeLater(() -> {
					if (isExpandLog) {
						logTextPane.setCaretPosition(logTextPane.getDocument().getLength());
						if (tabModel.isTestRunning()) {
							collapsePanel.scrollToExpanded();
						}
					}
				});
			}
		}

		this.collapsePanel.addCollapseStateListener(new CollapsePanel.CollapseStateListener() {

			@Override
			public void expanded() {
				tabModel.setTestLogUserState(CollapsePanel.UserState.EXPANDED);
			}

			@Override
			public void collapsed() {
				tabModel.setTestLogUserState(CollapsePanel.UserState.COLLAPSED);
			}
		});
		// Removes itself after the first stop it sees, so it refreshes the header only once.
		ConnectionEditorModel.TestStatusListener testStopListener = new ConnectionEditorModel.TestStatusListener() {

			@Override
			public void testStarted(ConnectionEditorTabModel tab) {
				// Do nothing on test start.
			}

			@Override
			public void testStopped(ConnectionEditorTabModel tab) {
				editorModel.removeTestStatusListener(this);
				refresh();
			}
		};
		this.editorModel.addTestStatusListener(testStopListener);
		this.add(collapsePanel, gbc);
	}


	/**
	 * Refreshes the title and the enabled actions first, then the header buttons, which show that
	 * action state.
	 */
	private void refresh() {
		updateTitle();
		setActionState();
		collapsePanel.updateHeaderButtonState();
	}

	private void updateTitle() {
		ConnectionEditorTabModel testedTab = editorModel.getTestedTab();
		collapsePanel.setTitleIcon(null);
		collapsePanel.setTitleToolTip(null);
		// The title names the tab whose test is running, or falls back to a fixed heading when no
		// test runs.
		collapsePanel.setTitle(
				testedTab == null
				? "Test Results"
						: testedTab.getTitle() + " test is running...");
	}


	/**
	 * Quick test is blocked while any tab runs a test. Stop is enabled only while this tab's own
	 * test runs. Collect logs needs no running test and a non-empty log for this tab.
	 */
	private void setActionState() {
		if(quickTestAction != null) {
			quickTestAction.setEnabled(!editorModel.isTestRunning());
		}
		if (stopTestAction != null) {
			stopTestAction.setEnabled(editorModel.isTestRunning() && tabModel.isTestRunning());
		}
		if(collectLogsAction != null) {
			collectLogsAction.setEnabled(!editorModel.isTestRunning() && tabModel.getTestLogText().length() > 0);
		}
	}

}
