/*
 * Manages a dialog's list of connection entries and runs connection tests against them. The
 * constructor builds Swing actions that delegate to the editing methods: new, rename, save,
 * save-as, export, delete and the three test actions. The shared dialog model holds the entry
 * list, the selected indices and a separately displayed entry. openConnection and renameConnection
 * install copies as the displayed entry, so edits reach the list only when a save replaces the
 * selected entry. Each list insertion or removal is recorded in listChanges, so a pending
 * selection can be remapped onto the changed list. Tests run on a background progress thread, and
 * a model flag checked under performingTestLock lets only one start at a time.
 */
package eu.obsavo.connections;

import com.google.common.base.Strings;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.gui.actions.StoreInRepositoryAction;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.MultiConfirmDialog;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import eu.obsavo.connection.ObsavoConnectionHandler;
import eu.obsavo.connections.editor.model.issues.FieldValidator;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.ObsavoOnSiteConnectionService;
import eu.obsavo.connections.service.test.ObsavoAggregatedTestResult;
import eu.obsavo.connections.service.test.ObsavoTest.ObsavoTestStatus;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.gui.ConfirmFullTestDialog;
import eu.obsavo.stat.ObsavoUsageStatistics;
import eu.obsavo.tools.UnconditionalResourceAction;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.Action;

/**
 * List and selection changes synchronize on model.modelChangeLock; test start and stop coordinate
 * through the model's performing flag and the testConnectionThread field.
 */
public class ObsavoConnectionActionHandler implements ObsavoConnectionActionHandlerInterface {

	final ObsavoConnectionDialog dialog;
	private ObsavoConnectionDialogModel model;
	/**
	 * Ordered record of the insertions and removals since the last listChangesDone; convertIndex
	 * replays it to translate old indices to current ones.
	 */
	private List<ListChange> listChanges = new ArrayList<ListChange>();

	final Action RENAME_CONNECTION_ACTION;
	final Action CONFIGURE_CONNECTION_ACTION;
	final Action SAVE_CONNECTION_ACTION;
	final Action SAVE_CONNECTION_AS_ACTION;
	final Action EXPORT_ACTION;
	final Action FULL_TEST_ACTION;
	public final Action QUICK_TEST_ACTION;
	public final Action STOP_TEST_ACTION;

	final Action NEW_CONNECTION_ACTION;
	final Action DELETE_CONNECTION_ACTION;

	/**
	 * Holds the most recently created test thread; it stays set after the thread finishes or is
	 * cancelled, and runTest inspects its cancelled state.
	 */
	private ProgressThread testConnectionThread = null;
	/**
	 * Makes the check-and-set of the model's performing flag in runTest atomic, so two quick
	 * clicks cannot start two tests.
	 */
	private Object performingTestLock = new Object();

	private final String impalaIconPath = SwingTools.getIconPath("16/impala.png");
	private final String sparkIconPath = SwingTools.getIconPath("16/spark2.png");
	private final String securityIconPath = SwingTools.getIconPath("16/lock.png");
	private final String proxyIconPath = SwingTools.getIconPath("16/server_network.png");

    
    /**
     * Returned by askIfSaveModifications when no prompt was shown; callers abort only on -1 or 2,
     * so this value lets them proceed.
     */
    private static final int NO_CONFIRM = -2;

	public ObsavoConnectionActionHandler(final ObsavoConnectionDialog dialog, ObsavoConnectionDialogModel model) {
		this.dialog = dialog;
		this.model = model;

        // Passing true lets the user keep the selected entry's current name when renaming.
        RENAME_CONNECTION_ACTION = new UnconditionalResourceAction(true, "configurable_dialog.rename_config") {
            private static final long serialVersionUID = 4785722012244016351L;
            @Override
			public void loggedActionPerformed(final ActionEvent e) {
				renameConnection(true);
			}
		};
		CONFIGURE_CONNECTION_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections_new.configure") {
        	
			private static final long serialVersionUID = 5807573960601190497L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				openAdvancedDialog2();
			}
		};
		SAVE_CONNECTION_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections.save") {
        	
			private static final long serialVersionUID = -8477647509533859436L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				saveCurrent();
			}
		};
		SAVE_CONNECTION_AS_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections.save_as") {
        	
			private static final long serialVersionUID = -3927355842449033290L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				saveCurrentAs();
			}
		};
		EXPORT_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections.export") {
        	
			private static final long serialVersionUID = -8208092103906450219L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				export();
			}
		};

		NEW_CONNECTION_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections.new") {
        	
			private static final long serialVersionUID = -6286464201049577441L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				newConnection(dialog);
			}
		};
		DELETE_CONNECTION_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections.delete") {
        	
			private static final long serialVersionUID = 1155260480975020776L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				deleteConnection();
			}
		};
		// The entry is validated before the inherited behaviour runs; an
		// InvalidConnectionException shows its popup and no test starts.
		QUICK_TEST_ACTION = new QuickTestAction("manage_obsavo_connections.quick_test", ObsavoTestType.CONNECTION_TESTS, model, this) {

			private static final long serialVersionUID = -4780592933853246341L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				try{
					FieldValidator.validateEntryForErrors(model.getDisplayedEntry());
					super.loggedActionPerformed(e);
				}catch(InvalidConnectionException e1){
					e1.showErrorPopup();
				}
			}
		};
		// A full test needs three steps to pass in order: field validation, the local impersonated
		// user check, then the confirmation in runIntegrationTest.
		FULL_TEST_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections.full_test") {

			private static final long serialVersionUID = -25485375154547037L;

			@Override
			public void loggedActionPerformed(final ActionEvent e)  {
				try{
					FieldValidator.validateEntryForErrors(model.getDisplayedEntry());
					if(checkLocalImpersonatedUserForTesting(model.getDisplayedEntry()))
						runIntegrationTest(model.getDisplayedEntry());
				}catch(InvalidConnectionException e1){
					e1.showErrorPopup();
				}
			}
		};
		// The model is passed as the entry provider, so stopTest logs and stops the test for
		// whatever entry the model supplies.
		STOP_TEST_ACTION = new UnconditionalResourceAction(true, "manage_obsavo_connections.stop_test") {
			
			private static final long serialVersionUID = -6651346617730243818L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				// The stop action is disabled before stopping, and stopTest's enableTestActions
				// also leaves it disabled.
				STOP_TEST_ACTION.setEnabled(false);
				stopTest(model);
				dialog.updateTestStatus(model.getDisplayedEntry(), null);
			}
		};
	}

	/**
	 * Runs a configurable set of tests for the entry supplied by a provider, routing through the
	 * owning handler's impersonation check and runTest.
	 */
	public static class QuickTestAction extends UnconditionalResourceAction {

		private static final long serialVersionUID = -3830044414473389356L;

		private Set<ObsavoTestType> tests;
		private final ObsavoConnectionEntry.ConnectionEntryProvider entryProvider;
		private final ObsavoConnectionActionHandler action;

		public QuickTestAction(String i18nKey, Collection<ObsavoTestType> tests, ObsavoConnectionEntry.ConnectionEntryProvider entryProvider, ObsavoConnectionActionHandler action) {
			super(true, i18nKey);
			// Fails at construction with NullPointerException rather than later on a click.
			Objects.requireNonNull(entryProvider);
			// The tests are copied into a private set, so later changes to the caller's collection
			// have no effect.
			this.tests = new HashSet<ObsavoTestType>(tests);
			this.entryProvider = entryProvider;
			this.action = action;
		}

		/**
		 * Replaces the test set with a copy; an empty collection makes the next run fall back to
		 * CONNECTION_TESTS.
		 */
		public void setTests(Collection<ObsavoTestType> tests){
			this.tests = new HashSet<ObsavoTestType>(tests);
		}

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			ObsavoConnectionEntry entry = entryProvider.getConnectionEntry();
			// A null entry does nothing. If impersonation is on without a local test user, an
			// error is shown and no test runs.
			if(entry != null && action.checkLocalImpersonatedUserForTesting(entry)) {
				if(tests.isEmpty()) {
					action.runTest(entry, ObsavoTestType.CONNECTION_TESTS);
				} else {
					action.runTest(entry, tests);
				}
			}
		}
	};

	/**
	 * Returns false after showing an error only when impersonation is enabled and the local test
	 * user is null or empty. For example, impersonation on with user "" gives false, while
	 * impersonation off gives true whatever the user.
	 */
	private boolean checkLocalImpersonatedUserForTesting(ObsavoConnectionEntry entry)
	{
		if(entry.isUseImpersonation() && Strings.isNullOrEmpty(entry.getLocalTestImpersonatedUser())){
			SwingTools.showVerySimpleErrorMessage("manage_obsavo_connections.empty_local_impersonated_user");
			return false;
		}
		return true;
	}

	/**
	 * Cancels only a thread that exists and is not yet cancelled; the field keeps the thread
	 * afterwards.
	 */
	void cancelTestConnectionThread()
	{
		if (testConnectionThread != null) {
			if(!testConnectionThread.isCancelled())	{
				testConnectionThread.cancel();
			}
		}
	}

	public void newConnection(ObsavoConnectionDialog dialog) {
		synchronized(model.modelChangeLock) {
			int confirmValue = askIfSaveModifications();
			// proceed only if the dialog was not closed or cancelled
			if (confirmValue != -1 && confirmValue != 2) {
				// Clearing drops the displayed entry and every selection before the new-connection
				// dialog opens.
				clear();
				new NewConnectionDialog(dialog).setVisible(true);
			}
		}
	}

	/**
	 * Replaces the single selected entry with the displayed one, or adds the displayed entry as
	 * new when zero or several entries are selected. It returns early if a single selected entry
	 * equals the displayed one by name and content.
	 */
	void saveCurrent(){
		synchronized(model.modelChangeLock) {
			ObsavoConnectionEntry selectedEntry = getSelectedEntry();
			ObsavoConnectionEntry displayedEntry = model.getDisplayedEntry();
			if (selectedEntry != null) {
				// nothing has changed
				if(areEntriesTheSame(selectedEntry, displayedEntry))
					return;
				removeEntry(selectedEntry);
			}
			addEntry(displayedEntry);
			// The removal and addition are discarded from listChanges because the selection is set
			// explicitly next.
			listChangesDone();
			selectDisplayedEntry();
		}
	}

	/**
	 * Moves the selection to the displayed entry; the displayed entry must already be in the list.
	 */
	public void selectDisplayedEntry()
	{
		synchronized(model.modelChangeLock) {
			// Remove selection
			if(model.getSelectedIndices().size() != 0){
				int prevIndex = model.getSelectedIndices().iterator().next();
				model.deselectEntry(prevIndex);
			}
			
			// The position is found with indexOf, that is by equality. An absent entry raises
			// IllegalArgumentException instead of selecting nothing.
			int index = model.getEntries().indexOf(model.getDisplayedEntry());
			if (index == -1) {
				throw new IllegalArgumentException("The displayed entry is missing from the connection list.");
			}
			model.selectEntry(index);
		}
	}

	/**
	 * renameConnection(false) rejects every existing name, including the selected entry's. The
	 * renamed copy is then added as a new entry and the original stays in the list.
	 */
	protected void saveCurrentAs(){		
		if(renameConnection(false)){
			addEntry(model.getDisplayedEntry());
			listChangesDone();
			selectDisplayedEntry();
		}
	}

	/**
	 * Wraps the displayed entry's connection information as an IOObject and fires the
	 * store-in-repository action on it with a null event. An OperatorException while building it
	 * is shown as a "connection_export" error.
	 */
	protected void export(){
		ObsavoConnectionEntry rce = model.getDisplayedEntry();
		try {
			ConnectionInformation ci = ObsavoConnectionHandler.createConnectionInformation(rce);
			IOObject data = new ConnectionInformationContainerIOObject(ci);
			ResourceAction storeAction = new StoreInRepositoryAction(data);
			storeAction.actionPerformed(null);
		} catch (OperatorException e) {
			SwingTools.showSimpleErrorMessage("connection_export", e);
		}
	}

	/**
	 * On a valid name, a copy of the displayed entry with that name becomes the displayed entry;
	 * the listed entry is untouched until a save. Returns false if the user cancelled.
	 */
	boolean renameConnection(boolean allowOriginal){
		String name = getNewUniqueConnectionNameFromUser(allowOriginal);
		if (name != null){
			ObsavoConnectionEntry copiedEntry = ObsavoConnectionEntry.copyEntry(model.getDisplayedEntry());
			copiedEntry.setName(name);
			model.setDisplayedEntry(copiedEntry);
		}		
		return name != null;
	}

	/**
	 * Prompts repeatedly until the user cancels, which returns null, or enters a non-blank name
	 * that no entry has. With allowOriginal, an entry carrying the selected entry's name is
	 * skipped. Example: entries "a" and "b" with "a" selected: "a" is accepted with allowOriginal
	 * and rejected without it, and "b" is rejected either way.
	 */
	private String getNewUniqueConnectionNameFromUser(boolean allowOriginal) {
		while (true) {
			// Re-read on every pass, so the prompt's default is always the current displayed name.
			ObsavoConnectionEntry displayedEntry = model.getDisplayedEntry();
			ObsavoConnectionEntry selectedEntry = getSelectedEntry();
			String name = SwingTools.showInputDialog("configurable_dialog.rename", displayedEntry.getName());
			if (name == null) {
				return null;
			} else if ("".equals(name.trim())) {
				SwingTools.showVerySimpleErrorMessage("configurable_creation_dialog.invalid_name");
			} else {
				boolean isUnique = true;
				for (ObsavoConnectionEntry entry : model.getEntries()) {
					// Comparison is exact and case-sensitive; "A" does not clash with "a".
					if(entry.getName().equals(name)){
						if(allowOriginal){
							// don't check the original connection if it's allowed
							if (selectedEntry != null && entry.getName().equals(selectedEntry.getName())) {
								continue;
							}
						}
						isUnique = false;
						break;
					}
				}
				if (isUnique) {
					return name;
				}
				SwingTools.showVerySimpleErrorMessage("manage_obsavo_connections.invalid_duplicate_name");
			}
		}
	}

	void openAdvancedDialog2(){
		dialog.openAdvancedConnectionDialog(false, model.getDisplayedEntry());
	}

	/**
	 * Displays a copy of the selected entry when exactly one is selected; with none or several
	 * selected, no entry is displayed.
	 */
	void openConnection() {
		synchronized(model.modelChangeLock) {
			ObsavoConnectionEntry selectedEntry = getSelectedEntry();
			if (selectedEntry == null) {
				model.setDisplayedEntry(null);
				return;
			}
			model.setDisplayedEntry(ObsavoConnectionEntry.copyEntry(selectedEntry));
		}
	}

	/**
	 * Deletes the selected entries. An empty selection throws RuntimeException, and a single
	 * selection goes to deleteSingleConnection.
	 */
	void deleteConnection() {
		synchronized(model.modelChangeLock) {
			if (model.getSelectedIndices().isEmpty()) {
				throw new RuntimeException("No item is selected.");
			}
			Set<Integer> selections = model.getSelectedIndices();
			// If there is only one selected
			if (selections.size() == 1) {
				deleteSingleConnection();
				return;
			}
			// Until the user ticks apply-to-all, every remaining entry gets its own prompt. After
			// that, the last answer is reused for the rest.
			boolean applyToAll = false;
			// 0: delete, 1: keep, 2: cancel
			int returnOption = 2;
			while (!selections.isEmpty()) {
				Integer index = selections.iterator().next();
				// Each entry is shown in the editor while its prompt is open.
				model.setDisplayedEntry(ObsavoConnectionEntry.copyEntry(model.getEntries().get(index)));
				if (!applyToAll) {
					MultiConfirmDialog confirmDialog = new MultiConfirmDialog(dialog,
							"manage_obsavo_connections.delete", 1,
							new Object[] { model.getEntries().get(index).getName() });
					confirmDialog.setVisible(true);
					applyToAll = confirmDialog.applyToAll();
					returnOption = confirmDialog.getReturnOption();
				}
				if (returnOption == 2) {
					break;
				} else if (returnOption == 0) {
					removeEntry(index);
				}
				// Keeping the last remaining selection returns at once, leaving that entry
				// selected and its copy displayed without the final openConnection.
				if (returnOption == 1) {
					// Only one element was and is selected
					if (selections.size() == 1) {
						return;
					} else {
						model.deselectEntry(index);
					}
				}
				// Remaps the remaining selection through the recorded changes. For example, with
				// {2, 5} selected and 2 deleted, 2 maps to null and 5 to 4, leaving {4}.
				refreshSelections();
				selections = model.getSelectedIndices();
			}
			// Reached once the selection is empty or the user cancelled; the displayed entry then
			// follows whatever single selection remains.
			openConnection();
		}
	}

	// if there is only one selected connection
	private void deleteSingleConnection() {
		synchronized(model.modelChangeLock) {
			Set<Integer> selections = model.getSelectedIndices();
			// Reads the name through getSelectedEntry, which relies on exactly one index being
			// selected.
			int dialogResult = SwingTools.showConfirmDialog("manage_obsavo_connections.delete",
					0, getSelectedEntry().getName());
			if (0 == dialogResult) {
				Integer index = selections.iterator().next();
				// If the displayed entry has unsaved edits it stays displayed after the deletion;
				// otherwise the display is cleared.
				if (!isSelectedEntryChanged()) {
					model.setDisplayedEntry(null);
				}
				// The entry is deselected before removal, and listChangesDone then discards the
				// change because no selection needs remapping.
				model.deselectEntry(index);
				removeEntry(index);
				listChangesDone();
			}
		}
	}

	void runIntegrationTest(ObsavoConnectionEntry entry) {
		// The copied set is passed to the confirmation dialog and, once confirmed, to runTest.
		EnumSet<ObsavoTestType> testSet = EnumSet.copyOf(ObsavoTestType.INTEGRATION_TESTS);
		ConfirmFullTestDialog dialog = new ConfirmFullTestDialog(testSet);
		dialog.setVisible(true);
		if (dialog.wasConfirmed()) {
			runTest(entry, testSet);
		}
	}

	/**
	 * Logs a STOPPED result for the tests in the model's context, expanded with their
	 * dependencies, or for no tests if no context exists. It then cancels the thread, re-enables
	 * the test actions and clears the status shown for the entry.
	 */
	@Override
	public void stopTest(ObsavoConnectionEntry.ConnectionEntryProvider entryProvider) {
		ObsavoConnectionEntry connectionEntry = entryProvider.getConnectionEntry();
		// The test type is read before cancelling, while the model still flags whether an
		// integration test is running.
		String testTypeName = model.isIntegrationTestRunning() ? ObsavoUsageStatistics.TEST.name() : ObsavoUsageStatistics.QUICK_TEST.name();
		String testEntryDetails = connectionEntry.getUsageStatInfo();
		ObsavoTestContext context = model.getTestContext();
		Set<ObsavoTestType> tests = (context != null) ? ObsavoTestContext.resolveDependencies(context.getTests()) : EnumSet.noneOf(ObsavoTestType.class);
		ObsavoUsageStatistics.logTestResult(testTypeName, testEntryDetails, tests, ObsavoTestStatus.STOPPED);
		ObsavoConnectionService.log(true, 2, "Interrupting connection test...");
		cancelTestConnectionThread();
		ObsavoConnectionService.log(true, 4, "Test for '" + connectionEntry.getName() + "' stopped.");
		enableTestActions();
		dialog.updateTestStatus(connectionEntry, null);
	}

	/**
	 * Starts a test unless one is already running; a second request while a test runs returns
	 * silently.
	 */
	private void runTest(ObsavoConnectionEntry testedEntry, Set<ObsavoTestType> tests) {
		Objects.requireNonNull(tests);

		// in case of stopping the test, check if it is actually stopped
		if(testConnectionThread != null && testConnectionThread.isCancelled()) {
			model.setPerformingTest(false);
		}

		// Decides the message prefix and the usage statistic name; the integration flag is also
		// stored in the model for stopTest.
		boolean runIntegrationTest = ObsavoTestType.isIntegrationTest(tests);

		synchronized(performingTestLock){
			if (model.isPerformingTest()) {
				return;
			} else {
				model.setIntegrationTestRunning(runIntegrationTest);
				model.setPerformingTest(true);
			}
		}

		QUICK_TEST_ACTION.setEnabled(false);
		FULL_TEST_ACTION.setEnabled(false);

		// Prepare messages
		String pref;
		if (!runIntegrationTest) {
			pref = "Connection test for '";
		} else {
			pref = "Integration test for '";
		}

		initializeTestConnectionThread(testedEntry, tests, runIntegrationTest, pref);

		// The listener re-enables the test actions only when the thread ends uncancelled; a
		// cancelled test is handled by stopTest.
		testConnectionThread.addProgressThreadListener(thread -> {
			if (!thread.isCancelled()){
				enableTestActions();
			}
		});

		testConnectionThread.start();
		// Stop is enabled only after the thread has been started.
		STOP_TEST_ACTION.setEnabled(true);
	}

	/**
	 * Creates the test thread in testConnectionThread without starting it; runTest adds its
	 * listener and starts it.
	 */
	private void initializeTestConnectionThread(ObsavoConnectionEntry testedEntry, final Set<ObsavoTestType> tests, final boolean runIntegrationTest,
			String pref)
	{
		testConnectionThread = new ObsavoTestContext.ObsavoTestProgressThread() {

			public void run() {
				// Progress is reported against a total of 100.
				getProgressListener().setTotal(100);

				String connName = testedEntry.getName();
				String testTypeName = runIntegrationTest ? ObsavoUsageStatistics.TEST.name() : ObsavoUsageStatistics.QUICK_TEST.name();
				String testEntryDetails = testedEntry.getUsageStatInfo();

				Set<ObsavoTestType> testsWithDependencies = ObsavoTestContext.resolveDependencies(tests);
				// The timer is keyed by test type, entry details and the resolved test list. The
				// matching stopTimer below runs only when the try block completes without a caught
				// exception.
				ActionStatisticsCollector.INSTANCE.startTimer(testTypeName, testEntryDetails, testsWithDependencies.toString());

				logTestedConnectionProperties(testedEntry);

				final HadoopContext testHadoopContext;
				try {
					// An invalid entry marks the test ERROR, completes the progress and returns
					// before any test context exists, so the finally block further down never runs
					// on this path.
					testHadoopContext = new HadoopContext(ObsavoConnectionEntry.copyEntry(testedEntry));
				} catch (InvalidConnectionException e1) {
					LogService.getRoot().warning(e1.toString());
					dialog.updateTestStatus(testedEntry, ObsavoTestStatus.ERROR);
					ObsavoConnectionService.log(!isCancelled(), 8, pref + connName + "' failed.");
					getProgressListener().complete();
					return;
				}

				ObsavoTestContext runContext = null;
				try{
					// The new context is stored in testContext and in the model, where stopTest
					// reads its tests.
					runContext = new ObsavoTestContext(testHadoopContext, this, getProgressListener(), tests, true);
					testContext = runContext;
					model.setContext(runContext);
					// show the test status in the dialog
					dialog.updateTestStatus(testedEntry, ObsavoTestStatus.STARTED);

					ObsavoConnectionService.log(!isCancelled(), 4, "--------------------------------------------------");
					ObsavoConnectionService.log(!isCancelled(), 4, pref + testedEntry + "' started.");

					// Uses the context created by this thread, even if the model's context is
					// replaced while the test is being set up.
					ObsavoAggregatedTestResult aggregatedResult = runContext.runTest();
					ObsavoTestStatus finalStatus = aggregatedResult.getStatus();
					dialog.updateTestStatus(testedEntry, finalStatus);

					// An ERROR result makes manageTestStatus throw ConnectionException, which the
					// catch below handles like any other connection failure.
					manageTestStatus(connName, testTypeName, testEntryDetails, testsWithDependencies, aggregatedResult, finalStatus);

					// Cluster size is logged only when the model's context has a MapReduce HDFS
					// handler; a failure to count the nodes is ignored.
					if ((model.getTestContext() != null) && (model.getTestContext().getMapReduceHDFSHandler() != null)) {
						try {
							ObsavoUsageStatistics.log(ObsavoUsageStatistics.CLUSTER_SIZE, testedEntry.getHadoopVersion().getId(), "" + model.getTestContext().getMapReduceHDFSHandler().getNumberOfNodes());
						} catch (IOException | ConnectionException e) {
							// ignored
						}
					}
				} catch (ConnectionException | IOException e) {
					ObsavoUsageStatistics.logTestException(testTypeName, testEntryDetails, ObsavoTestStatus.ERROR, testsWithDependencies, e);
					if (e.getCause() != null) {
						LogService.getRoot().warning(e.getCause().toString());
					} else if (e.getMessage() != null){
						LogService.getRoot().warning(e.getMessage());
					} else {
						LogService.getRoot().warning(e.toString());
					}
					dialog.updateTestStatus(testedEntry, ObsavoTestStatus.ERROR);
					ObsavoConnectionService.log(!isCancelled(), 8, pref + connName + "' failed.");
					return;
				} finally {
					if(model.getTestContext() != null)
						dialog.connectionLoggingViewer.enableLogCollection();
					testHadoopContext.close();
					if(runContext != null)
						runContext.close();
					getProgressListener().complete();
				}
				ActionStatisticsCollector.INSTANCE.stopTimer(testTypeName, testEntryDetails, testsWithDependencies.toString());
			}

			private void logTestedConnectionProperties(ObsavoConnectionEntry testedEntry) {
				ObsavoUsageStatistics.log(ObsavoUsageStatistics.HADOOP_VERSION, testedEntry.getHadoopVersion().getId(), "");
				ObsavoUsageStatistics.log(ObsavoUsageStatistics.HIVE_JDBC, testedEntry.getHadoopVersion().getId(), testedEntry.getHiveJDBC().getId());
				ObsavoUsageStatistics.log(ObsavoUsageStatistics.SECURITY, testedEntry.getHadoopVersion().getId(), "" + testedEntry.isSecurityEnabled());
				ObsavoUsageStatistics.log(ObsavoUsageStatistics.SPARK_VERSION, testedEntry.getHadoopVersion().getId(), testedEntry.getSparkVersion().getId());
			}

			// Logs the outcome. ERROR throws; WARNING logs the affected tests and records them
			// comma-joined, for example "A,B"; every other status is logged and recorded as
			// SUCCESS.
			private void manageTestStatus(String connName, String testTypeName, String testEntryDetails, Set<ObsavoTestType> testsWithDependencies,
					ObsavoAggregatedTestResult aggregatedResult, ObsavoTestStatus finalStatus)
					throws ConnectionException {
				switch (finalStatus) {
				// The exception takes its Hadoop context from the model's current test context.
				case ERROR: throw new ConnectionException(model.getTestContext().getHadoopContext(), ConnectionException.ErrorType.UNKNOWN);
				case WARNING:
					ObsavoConnectionService.log(!isCancelled(), 4, pref + connName + "' finished with warnings.");

					List<ObsavoTestType> testsWithWarning = aggregatedResult.getTestsByFinalStatus(ObsavoTestStatus.WARNING);
					ObsavoConnectionService.log(!isCancelled(), 4, "For further information, please check warning logs of the following test(s): " + testsWithWarning.toString());
					ObsavoUsageStatistics.logTestResult(testTypeName, testEntryDetails, testsWithDependencies, ObsavoTestStatus.WARNING, testsWithWarning.stream().map(ObsavoTestType::toString).collect(Collectors.joining(",")));
					break;
				default:
					ObsavoConnectionService.log(!isCancelled(), 4, pref + connName + "' completed successfully.");
					ObsavoUsageStatistics.logTestResult(testTypeName, testEntryDetails, testsWithDependencies, ObsavoTestStatus.SUCCESS);
					break;

				}
			}
		};
	}

	@Override
	public ObsavoConnectionEntry getSelectedEntry() {
		synchronized(model.modelChangeLock) {
			Set<Integer> selectedIndices = model.getSelectedIndices();
			if (selectedIndices.size() != 1) {
				return null;
			} else {
				return model.getEntries().get(selectedIndices.iterator().next());
			}
		}
	}

	/**
	 * Also true when exactly one of the two is null, for example an entry being displayed with
	 * nothing selected.
	 */
	public boolean isSelectedEntryChanged() {
		return !areEntriesTheSame(getSelectedEntry(), model.getDisplayedEntry());
	}

	// clears the displayed entry and the selection
	public void clear() {
		synchronized(model.modelChangeLock) {
			model.setDisplayedEntry(null);
			// The loop walks a snapshot of the indices taken before any deselect.
			Set<Integer> selectedIndices = new TreeSet<Integer>(model.getSelectedIndices());
			for (Integer index : selectedIndices) {
				model.deselectEntry(index);
			}

			// Indices recorded before clearing no longer relate to any selection, so they are
			// dropped.
			listChangesDone();
		}
	}
	
	/**
	 * Set when the user aborts a save prompt during a selection change. While set, further
	 * selection events restore the saved selection without prompting, until selectionChangesDone
	 * resets it.
	 */
	private boolean cancelPressed = false;
	private ObsavoTestContext testContext;
	
	/**
	 * One insertion or removal at a list index, in the order it happened.
	 */
	private static class ListChange {

		public final int index;
		public final Change change;

		public enum Change {
			ADDED,
			REMOVED
		}

		public ListChange(int index, Change change) {
			this.index = index;
			this.change = change;
		}
	}

	/**
	 * Translates an index from before the recorded changes to the current list by replaying them
	 * in order. An ADDED at or below the index adds one, a REMOVED below subtracts one, and a
	 * REMOVED exactly at the index yields null. Example: changes REMOVED 3 then ADDED 0 map 5 to 4
	 * and then 5, map 3 to null, and map 2 to 3.
	 */
	private Integer convertIndex(Integer index) {
		for (ListChange change : listChanges) {
			if (index >= change.index) {
				if (change.change == ListChange.Change.ADDED) {
					index = index + 1;
				} else {
					if (index == change.index) {
						return null;
					} else {
						index = index - 1;
					}
				}
			}
		}
		return index;
	}
	
	/**
	 * Ends a selection change: pending index changes are discarded, the cancel state is reset and
	 * the model is told the change is complete.
	 */
	public void selectionChangesDone() {
		listChangesDone();
		cancelPressed = false;
		model.setSelectionChangesDone(true);
	}

	public void listChangesDone() {
		// A fresh list means indices recorded from now on are relative to the current list.
		listChanges = new ArrayList<>();
	}

	// asks whether the modifications of the displayed entry should be saved and saves them on confirmation;
	// returns NO_CONFIRM if there is nothing to save
	public int askIfSaveModifications()
	{
		// Answer 0 replaces the selected entry with the displayed one, or adds it when none is
		// selected. This records REMOVED then ADDED in listChanges, which callers use to remap
		// indices. Other answers change nothing and are returned as they are.
		synchronized(model.modelChangeLock) {
			ObsavoConnectionEntry selectedEntry = getSelectedEntry();
			if (model.getDisplayedEntry() != null && isSelectedEntryChanged()) {
				int i = SwingTools.showConfirmDialog("manage_obsavo_connections.save_edited",
						1, model.getDisplayedEntry().getName());
				if (i == 0) {
					if (selectedEntry != null) {
						removeEntry(selectedEntry);
					}
					addEntry(model.getDisplayedEntry());
				}
				return i;
			}
			return NO_CONFIRM;
		}
	}

	@Override
	public Set<String> getNonSelectedConnectionNames() {
		Set<String> entryNames = new HashSet<String>();
		for (ObsavoConnectionEntry entry : model.getEntries()) {
			entryNames.add(entry.getName());
		}
		if (getSelectedEntry() != null) {
			entryNames.remove(getSelectedEntry().getName());
		}
		return entryNames;
	}
	
	/**
	 * Applies a selection requested by the list, prompting first to save edits to the displayed
	 * entry.
	 */
	public void selectionChanged(TreeSet<Integer> selectedIndices)
	{
		synchronized(model.modelChangeLock) {
			model.setSelectionChangesDone(false);
			TreeSet<Integer> savedSelections = new TreeSet<Integer>(model.getSelectedIndices());
			if (savedSelections.equals(selectedIndices)) {
				return;
			}
			// The size is taken before the save prompt, so the restore loop below only touches
			// indices that existed when the selection was made.
			int prevSize = model.getEntries().size();
			// After an earlier cancel the prompt is skipped and the old selection is restored
			// again.
			int confirmValue = cancelPressed ? NO_CONFIRM : askIfSaveModifications();
			if (cancelPressed || confirmValue == -1 || confirmValue == 2) {
				cancelPressed = true;
				for (int i = 0; i < prevSize; ++i) {
					if (savedSelections.contains(i)) {
						model.selectEntry(i);
					} else {
						model.deselectEntry(i);
					}
				}
			} else {
				// select only that indices of entries that are not removed, except the removed index
				TreeSet<Integer> convertedSelectedIndices = new TreeSet<Integer>();
				for (Integer index : selectedIndices) {
					Integer convertedIndex = convertIndex(index);
					if (convertedIndex != null) {
						convertedSelectedIndices.add(convertedIndex);
					}
				}
				// Every index of the current list is set explicitly, so selections that were not
				// requested are cleared as well.
				for (int i = 0; i < model.getEntries().size(); ++i) {
					if (convertedSelectedIndices.contains(i)) {
						model.selectEntry(i);
					} else {
						model.deselectEntry(i);
					}
				}
				// Shows a copy of the newly selected entry, or nothing if several or none are
				// selected.
				openConnection();
			}
		}
	}

	/**
	 * Builds an HTML list label: the name in bold with a trailing asterisk when changed, two
	 * spacers, the grey Hadoop version in brackets, then one spacer and image per feature. The
	 * images follow a fixed order of impala, spark, security and proxy. For an unchanged entry
	 * with only Spark enabled, the label holds the name, the version and a single Spark icon.
	 */
	public String getListItemText(ObsavoConnectionEntry entry, boolean changed) {
		String fixWidthPlaceholder = "&nbsp";

		StringBuilder textBuilder = new StringBuilder();
		List<String> iconPaths = new ArrayList<>();

		if(entry.getHiveVersion().isImpala()) {
			iconPaths.add(impalaIconPath);
		}
		if(entry.isSparkEnabled()) {
			iconPaths.add(sparkIconPath);
		}
		if(entry.isSecurityEnabled()) {
			iconPaths.add(securityIconPath);
		}
		if(entry.isObsavoProxySetInConnection()){
			iconPaths.add(proxyIconPath);
		}

		String nameText = "<font face=\"Open Sans\" size=4>"+entry.getName();
		if(changed){
			nameText +="*";  // if there are unsaved modifications then an asterisk next to the name of the connection
		}
		nameText +="</font>";

		String versionText = "<font face=\"Open Sans\" color=#666666 size=2>" + "(" +entry.getHadoopVersion().getName()+ ")"+"</font>";


		// Opening, and wrapping in nobr tag to prevent line-breaking
		textBuilder.append("<html><nobr>");

		// Writing name text
		if(changed)
			textBuilder.append("<b>");
		textBuilder.append(nameText);
		if(changed)
			textBuilder.append("</b>");

		// Writing version text
		textBuilder.append(fixWidthPlaceholder);
		textBuilder.append(fixWidthPlaceholder);
		textBuilder.append(versionText);

		// Writing icons
		for(String iconPath : iconPaths){
			textBuilder.append(fixWidthPlaceholder);
			textBuilder.append("<img src=\"" + iconPath +"\"/>");
		}

		// Closing nobr tag and html tag
		textBuilder.append("</nobr></html>");
		return textBuilder.toString();
	}

	/**
	 * Adds the entry to the model and, only if the list actually grew, registers it with the
	 * connection service and records an ADDED change at its new index.
	 */
	private void addEntry(ObsavoConnectionEntry entry) {
		synchronized(model.modelChangeLock) {
			// Compatibility is refreshed before insertion, so the stored entry carries the current
			// level.
			entry.refreshCompatibilityLevel();
			int origSize = model.getEntries().size();
			model.addEntry(entry);

			if (origSize != model.getEntries().size()) {
				ObsavoOnSiteConnectionService connectionService = ObsavoConnectionService.getInstance();
				connectionService.addConnectionEntry(entry);
				int index = model.getEntries().indexOf(entry);
				listChanges.add(new ListChange(index, ListChange.Change.ADDED));
			}
		}
	}

	// Removes entry with given index
	private void removeEntry(int index)
	{
		synchronized(model.modelChangeLock) {
			ObsavoConnectionEntry entry = model.getEntries().get(index);
			model.removeEntry(entry);
			ObsavoOnSiteConnectionService connectionService = ObsavoConnectionService.getInstance();
			connectionService.deleteConnectionEntry(entry);
			listChanges.add(new ListChange(index, ListChange.Change.REMOVED));
		}
	}

	// Removes given entry
	private void removeEntry(ObsavoConnectionEntry entry) {
		synchronized(model.modelChangeLock) {
			int index = model.getEntries().indexOf(entry);
			if (index >= 0) {
				removeEntry(index);
			}
		}
	}

	// consider null objects as well
	private boolean areEntriesTheSame(ObsavoConnectionEntry e1, ObsavoConnectionEntry e2) {
		// Two nulls count as equal and one null as different; otherwise both the name and
		// isTheSameAs must match.
		if (e1 == null || e2 == null) {
			return e1 == e2;
		} else {
			return e1.getName().equals(e2.getName()) && e1.isTheSameAs(e2);
		}
	}

	/**
	 * Deselects everything, then reselects each old index mapped through listChanges. Indices of
	 * removed entries are dropped, and the change list is cleared so it cannot be applied twice.
	 */
	private void refreshSelections() {
		synchronized(model.modelChangeLock) {
			Set<Integer> selectedIndices = new TreeSet<Integer>(model.getSelectedIndices());
			for (Integer selection : selectedIndices) {
				model.deselectEntry(selection);
			}
			for (Integer selection : selectedIndices) {
				Integer convertedSelection = convertIndex(selection);
				if (null != convertedSelection) {
					model.selectEntry(convertedSelection);
				}
			}
			listChangesDone();
		}
	}

	/**
	 * Disables the stop action and, if an entry is displayed, enables the quick and full test actions.
	 */
	public void enableTestActions() {
		STOP_TEST_ACTION.setEnabled(false);
		// Also clears the model's performing flag, so a new test can start.
		model.setPerformingTest(false);
		if (model.getDisplayedEntry() != null) {
			QUICK_TEST_ACTION.setEnabled(true);
			FULL_TEST_ACTION.setEnabled(true);
		}
	}


	@Override
	public ObsavoTestContext getLastTestContext() {
		return testContext;
	}

	/**
	 * Sets the model flag directly, without performingTestLock.
	 */
	public void setPerformingTest(boolean isPermformingTest) {
		model.setPerformingTest(isPermformingTest);
	}

	@Override
	public boolean isPerformingTest() {
		return model.isPerformingTest();
	}

	/**
	 * Null before the first test; afterwards it is the last thread, which may already be finished
	 * or cancelled.
	 */
	@Override
	public ProgressThread getConnectionTestProgressThread() {
		return testConnectionThread;
	}

}
