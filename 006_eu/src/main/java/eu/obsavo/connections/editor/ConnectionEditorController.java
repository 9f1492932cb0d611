/*
 * Connects a connection editor dialog to its editor model and its action handler. View callbacks
 * (OK, tab selection, parameter edits, XML import, filtering) are passed on to the model, and OK
 * accepts the dialog only once validation finds no issues and no missing advanced parameters. The
 * constructor builds the model from the entry and from the handler's non-selected connection
 * names. With an ObsavoConnectionActionHandler it also builds a quick-test action. That action
 * validates first, may ask for confirmation on warnings, and then registers a progress listener
 * that routes connection log output into the starting tab's test log while the test runs, before
 * it runs the inherited action.
 */
package eu.obsavo.connections.editor;

import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ProgressThreadStateListener;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;

import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.connections.ObsavoConnectionActionHandler;
import eu.obsavo.connections.ObsavoConnectionActionHandlerInterface;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.StyledDocumentLogHandler;
import eu.obsavo.connections.editor.event.FilterUtils;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;
import eu.obsavo.connections.editor.view.ConfirmOKWithIssuesDialog;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;

import javax.swing.SwingUtilities;

/**
 * The {@link ConnectionEditorController} controlls between the {@link ConnectionEditorModel} and the {@link ConnectionEditorDialog} views.
 *
 */
public class ConnectionEditorController {

	private final ConnectionEditorModel editorModel;

	/**
	 * Must not be null. It supplies the names passed to the model, the test progress thread and
	 * the performing-test state.
	 */
	private final ObsavoConnectionActionHandlerInterface actionHandler;

	/**
	 * Set only when the action handler is a ObsavoConnectionActionHandler. With any other handler
	 * this stays null.
	 */
	public ObsavoConnectionActionHandler.QuickTestAction QUICK_TEST_ACTION;

	public ConnectionEditorController(ObsavoConnectionEntry originalEntry,
			ObsavoConnectionActionHandlerInterface actionHandler) {
		Objects.requireNonNull(actionHandler);
		this.actionHandler = actionHandler;
		// The names of the other connections are fetched once, when the controller is built.
		editorModel = new ConnectionEditorModel(originalEntry, actionHandler.getNonSelectedConnectionNames());
		if (this.actionHandler instanceof ObsavoConnectionActionHandler) {
			QUICK_TEST_ACTION = new ObsavoConnectionActionHandler.QuickTestAction("manage_obsavo_connections.test",
					Collections.emptySet(), editorModel, (ObsavoConnectionActionHandler) actionHandler) {

				private static final long serialVersionUID = 1L;

				@Override
				public void loggedActionPerformed(final ActionEvent e) {
					// The tab is captured once, so the checks, the listener and the log handler
					// below all refer to the tab the test started on, even if the active tab
					// changes meanwhile.
					ConnectionEditorTabModel tabModel = editorModel.getActiveTab();
					setTests(tabModel.getTests());
					// Issue state before this validation. It is used below to re-select the tab
					// when a model that had issues now has none.
					boolean wasInvalid = editorModel.hasIssues();
					editorModel.validate(false);
					// Missing advanced parameters stop the test outright, before any issue level
					// is looked at. Listeners are told instead.
					if (editorModel.hasMissingAdvancedParameters()) {
						editorModel.notifyMissingAdvancedParametersListeners();
						return;
					}
					// A null level means validation found no issue. WARNING asks for confirmation,
					// and any other level shows an error and runs no test.
					ConnectionFieldIssue.Level level = editorModel.getMostSevereIssueLevel();
					// An AtomicBoolean, so that the anonymous dialog's ok() can set it. It is read
					// right after setVisible returns, so the test runs only if ok() was called by
					// then.
					AtomicBoolean doTest = new AtomicBoolean(false);
					if (level != null) {
						// Keep the tab the test was started from active
						editorModel.setActiveTab(tabModel);
						if (ConnectionFieldIssue.Level.WARNING.equals(level)) {
							ConfirmOKWithIssuesDialog confirmDialog = new ConfirmOKWithIssuesDialog(null, null, false) {

								private static final long serialVersionUID = 1L;

								@Override
								protected void ok() {
									doTest.set(true);
									dispose();
								}

							};
							confirmDialog.setVisible(true);

						} else {
							doTest.set(false);
							SwingTools.showVerySimpleErrorMessage("connection_issues");
						}
					} else {
						doTest.set(true);
						// The starting tab is re-selected only when the model had issues before
						// this validation and has none now.
						if (wasInvalid) {
							editorModel.setActiveTab(tabModel);
						}
					}
					if (doTest.get()) {
						tabModel.setTestRunning(true);
						editorModel.setTestRunning(true, tabModel);
						// The listener is registered on ProgressThread as a whole, so each
						// callback first checks that the thread is the handler's connection test
						// thread and ignores any other.
						ProgressThread.addProgressThreadStateListener(new ProgressThreadStateListener() {

							Collection<Handler> connectionLogHandlers;

							StyledDocumentLogHandler quickTestLogHandler;

							@Override
							public void progressThreadStarted(final ProgressThread pg) {
								if (pg.equals(actionHandler.getConnectionTestProgressThread())) {
									tabModel.setTestRunning(true);
									editorModel.setTestRunning(true, tabModel);
									// Swapping and restoring the log handlers both hold the
									// ConnectionLogService class lock, so the two never
									// interleave. The existing handlers are removed and kept, and
									// only the tab's log handler stays registered while the test
									// runs.
									synchronized (ConnectionLogService.class) {
										quickTestLogHandler = new StyledDocumentLogHandler(tabModel.getTestLog());
										tabModel.clearTestLog();
										ConnectionLogService.clear();
										connectionLogHandlers = ConnectionLogService.getConnectionLogHandlers();
										connectionLogHandlers.forEach(ConnectionLogService::removeHandler);
										ConnectionLogService.addHandler(quickTestLogHandler);
									}
								}
							}

							@Override
							public void progressThreadQueued(final ProgressThread pg) {

							}

							@Override
							public void progressThreadFinished(final ProgressThread pg) {
								finishTest(pg);
							}

							@Override
							public void progressThreadCancelled(final ProgressThread pg) {
								finishTest(pg);
							}

							// Shared by finish and cancel. It clears the running state and removes
							// this listener at the first matching thread, so the listener serves
							// one test.
							private void finishTest(final ProgressThread pg) {
								if (pg.equals(actionHandler.getConnectionTestProgressThread())) {
									tabModel.setTestRunning(false);
									editorModel.setTestRunning(false, tabModel);
									ProgressThread.removeProgressThreadStateListener(this);
									SwingUtilities.invokeLater(() -> {
										// connectionLogHandlers is still null if no matching start
										// was seen, and then there is nothing to restore.
										if (connectionLogHandlers != null) {
											synchronized (ConnectionLogService.class) {
												ConnectionLogService.removeHandler(quickTestLogHandler);
												connectionLogHandlers.forEach(ConnectionLogService::addHandler);
											}
										}
									});
								}
							}
						});
						// The listener is added before the inherited action runs, so it is already
						// in place for any progress thread that action starts.
						super.loggedActionPerformed(e);
					}

				}
			};
		}
	}

	public void fullTestClicked() {
		editorModel.validate(false);
	}

	/**
	 * Clicking ok validates the model. If there is no error, it accepts the
	 * {@link ButtonDialog} provided as {@code caller}.
	 */
	public void okClicked(ButtonDialog caller) {
		// Validation runs first so the checks below see fresh issue state. The dialog is accepted
		// only with no issues and no missing advanced parameters.
		editorModel.validate(false);
		if (!editorModel.hasIssues() && !editorModel.hasMissingAdvancedParameters()) {
			caller.accept(true);
		} else {
			editorModel.notifyViewAboutIssues();
		}
	}

	public ConnectionEditorModel getModel() {
		return editorModel;
	}

	public void viewPropertyChanged(String key, String value) {
		this.editorModel.setParameter(key, value);
	}
	/**
	 * Activates the {@code tab}.
	 * 
	 * @param tab
	 */
	public void tabSelected(ConnectionEditorTabModel tab) {
		editorModel.setActiveTab(tab);
	}

	public void updateConnectionFromXML(String xmlConnectionString) {
		this.editorModel.updateConnectionFromXML(xmlConnectionString);
	}

	public ConnectionEditorTabModel applyFilter(FilterUtils.FilterParameter parameter) {
		// The active tab is read before filtering. If it is still in the tab list afterwards, it
		// is returned instead of the tab the model's filter chose, so filtering keeps a
		// still-listed tab active.
		ConnectionEditorTabModel currentTab = getModel().getActiveTab();
		ConnectionEditorTabModel model = getModel().applyFilter(parameter);
		if (currentTab != null && getModel().getTabListModel().contains(currentTab)) {
			model = currentTab;
		}
		return model;
	}

	/**
	 * @return the {@link ObsavoConnectionActionHandlerInterface} used in the
	 *         operations of the {@link ConnectionEditorDialog} dialog
	 */
	public ObsavoConnectionActionHandlerInterface getActionhandler() {
		return actionHandler;
	}

	public boolean isPerformingTest() {
		return actionHandler.isPerformingTest();
	}

}
