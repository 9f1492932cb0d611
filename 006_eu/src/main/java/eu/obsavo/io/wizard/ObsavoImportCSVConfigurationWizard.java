package eu.obsavo.io.wizard;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.nio.CSVImportWizard;

import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.wizard.steps.MessageStep;
import eu.obsavo.io.wizard.steps.SelectAttributeTypeStep;
import eu.obsavo.io.wizard.steps.SelectDataSourceSystemStep;
import eu.obsavo.io.wizard.steps.SelectHDFSFileStep;
import eu.obsavo.io.wizard.steps.SelectLocalFileStep;
import eu.obsavo.io.wizard.steps.SelectOutputFormatStep;
import eu.obsavo.io.wizard.steps.SelectParserSettingsStep;
import eu.obsavo.io.wizard.steps.datasource.AbstractDataSourceSystem;
import eu.obsavo.io.wizard.steps.datasource.LocalDataSourceSystem;

/**
 * Container for the Import CSV Wizard and contains
 * the user selected settings.
 */
public class ObsavoImportCSVConfigurationWizard extends ObsavoAbstractWizard {

	/** serialVersionUID */
	private static final long serialVersionUID = 7304890228921949765L;

	/** Last step number */
	private static final int LAST_STEP_NUMBER = 4;

	/** The SolreVex import CSV wizard */
	CSVImportWizard csvImportWizard = null;

	/** Stores the selected data source */
	public AbstractDataSourceSystem dataSource = null;

	/** Container for the user selected CSV parser settings */
	public ObsavoCSVParserSettings csvSettings = null;

	/** Container for the user selected Hive settings */
	public HiveOutputParameters hiveParameters = null;

	/** Contains the Obsavo connection */
	public HadoopContext hadoopContext = null;

	/** The MR-HDFS handler */
	public MapReduceHDFSHandler mrhdfsHandler = null;

	/** The Hive handler */
	public HiveHandler hiveHandler = null;

	/**
	 * True if the wizard is used outside of the ImportCSV operator; false
	 * otherwise
	 */
	public boolean standalone = false;

	/**
	 * Create the wizard with the default settings.
	 * 
	 * @param hadoopContext
	 *            the {@link HadoopContext}
	 */
	public ObsavoImportCSVConfigurationWizard(final HadoopContext hadoopContext) {
		// Starts from default settings with standalone set to true, so finish() opens the import
		// dialog.
		this(new LocalDataSourceSystem(30, ""), new ObsavoCSVParserSettings(), new HiveOutputParameters(),
				hadoopContext, true);
	}

	/**
	 * Create the wizard with the previous configuration.
	 * 
	 * @param dataSource
	 *            the data source
	 * @param csvSettings
	 *            the CSV parser settings
	 * @param hiveParameters
	 *            the Hive settings
	 * @param hadoopContext
	 *            the {@link HadoopContext}
	 */
	public ObsavoImportCSVConfigurationWizard(final AbstractDataSourceSystem dataSource,
			final ObsavoCSVParserSettings csvSettings, final HiveOutputParameters hiveParameters,
			final HadoopContext hadoopContext) {
		// Reuses earlier settings with standalone set to false, so finish() does not open the
		// import dialog.
		this(dataSource, csvSettings, hiveParameters, hadoopContext, false);
	}

	/**
	 * Create the wizard with the previous configuration and standalone setting.
	 * 
	 * @param dataSource
	 *            the data source
	 * @param csvSettings
	 *            the CSV parser settings
	 * @param hiveParameters
	 *            the Hive settings
	 * @param hadoopContext
	 *            the {@link HadoopContext}
	 * @param standalone
	 *            true if the wizard is used outside of the operator
	 */
	public ObsavoImportCSVConfigurationWizard(final AbstractDataSourceSystem dataSource,
			final ObsavoCSVParserSettings csvSettings, final HiveOutputParameters hiveParameters,
			final HadoopContext hadoopContext, final boolean standalone) {
		super(SolreVexGUI.getMainFrame(), "data_import_wizard");
		// Modal, so input to other windows of the owner frame is blocked until the wizard closes.
		setModal(true);

		this.standalone = standalone;

		this.hadoopContext = hadoopContext;
		// hadoopContext must not be null here, or the constructor fails.
		hiveHandler = hadoopContext.getHiveHandler();
		mrhdfsHandler = hadoopContext.getMapReduceHDFSHandler();

		// Works on copies so that cancelling leaves the caller's objects unchanged. The Hive copy
		// is shallow, though, so its partitioning list and SerDe map remain shared with the
		// caller.
		this.dataSource = dataSource.copy();
		this.csvSettings = new ObsavoCSVParserSettings(csvSettings);
		this.hiveParameters = new HiveOutputParameters(hiveParameters);

		SelectDataSourceSystemStep selectDataSourceSystemStep = new SelectDataSourceSystemStep(this);
		addStep(selectDataSourceSystemStep);
		addStep(new SelectParserSettingsStep(this, false));
		addStep(new SelectParserSettingsStep(this, true));
		addStep(new SelectAttributeTypeStep(this));
		// The output step receives the inverse of standalone.
		addStep(new SelectOutputFormatStep(this, !standalone));
		addStep(new MessageStep(this));

		// Added up front so showLocalFileSelect() can jump to "select_local_file"; the HDFS step
		// is only added on demand.
		addStep(new SelectLocalFileStep(this));

		// Runs after all steps have been added and uses the copied data source, not the argument.
		this.dataSource.initGui(selectDataSourceSystemStep);

		layoutDefault(9);
	}

	/**
	 * Finishes the wizard; in standalone mode the import CSV dialog is opened
	 * first.
	 */
	@Override
	protected void finish() {
		// If the current step refuses to leave, the wizard stays open and no dialog is shown.
		if (!getCurrentWizardStep().performLeavingAction(ObsavoWizardStepDirection.FINISH)) {
			return;
		}
		if (standalone) {
			// Opened before super.finish() runs.
			new ObsavoImportCSVDialog(this).setVisible(true);
		}
		super.finish();
	}

	@Override
	protected void updateTitle() {
		// The total is fixed at 4 while the current number comes from the step itself, e.g. "Step
		// 2 of 4".
		setTitle(getDialogTitle() + " - Step " + getCurrentWizardStep().getStepN() + " of " + LAST_STEP_NUMBER);
	}

	/**
	 * Called when one data source system wants to show local file selection.
	 */
	public void showLocalFileSelect() {
		// The step is shown and the title and header are updated before the entering action runs.
		showStep("select_local_file");
		updateTitle();
		updateInfoHeader();
		getCurrentWizardStep().performEnteringAction(ObsavoWizardStepDirection.FORWARD);
	}

	/**
	 * Keeps repeated calls from adding the HDFS step a second time.
	 */
	boolean hdfsFileSelectionStepAdded = false;

	/**
	 * Called when one data source system wants to show HDFS file selection.
	 */
	public void showHDFSFileSelect() {
		// Shown first so "Loading..." is visible while the HDFS step is built on a separate
		// thread.
		showMessage("Loading...");
		new Thread() {
			@Override
			public void run() {
				if (!hdfsFileSelectionStepAdded) {
					addStepLater(new SelectHDFSFileStep(ObsavoImportCSVConfigurationWizard.this));
					hdfsFileSelectionStepAdded = true;
				}
				showStep("select_hdfs_file");
				updateTitle();
				updateInfoHeader();
				getCurrentWizardStep().performEnteringAction(ObsavoWizardStepDirection.FORWARD);
			}
		}.start();
	}

	/**
	 * Shows the message step.
	 * 
	 * @param message
	 *            the message to show
	 */
	public void showMessage(final String message) {
		((MessageStep) getWizardStep("show_message")).setMessage(message);
		// The text is set before the step is shown, so it never appears with an old message.
		showStep("show_message");
	}

	/**
	 * Disposes the Wizard and resources.
	 */
	@Override
	public void dispose() {
		// Unregister Handlers
		ConnectionLogService.removeConnectionLogHandlers();

		// Dispose wizard step resources
		getCurrentWizardStep().onDispose();

		// Close the connection to Hadoop
		if (hadoopContext != null) {
			// Closed only after the step resources are disposed and before super.dispose().
			hadoopContext.close();
		}
		super.dispose();
	}

}
