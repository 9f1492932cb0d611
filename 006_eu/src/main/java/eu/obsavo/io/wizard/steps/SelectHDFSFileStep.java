package eu.obsavo.io.wizard.steps;

import eu.obsavo.io.wizard.ObsavoAbstractWizard;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;
import eu.obsavo.io.wizard.ObsavoWizardStep;
import eu.obsavo.io.wizard.steps.filechoosers.HDFSVirtualFileSystem;
import eu.obsavo.io.wizard.steps.filechoosers.VirtualFileSystemFileChooser;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Class for a wizard page containing a file chooser to select a file on HDFS.
 *
 */
public class SelectHDFSFileStep extends ObsavoWizardStep {

	/**
	 * The number of this step.
	 */
	public static final int STEP_N = 1;

	/**
	 * Key for the step. This is for internal use only and can be used to identify steps.
	 * It is not shown to the user.
	 */
	public static final String STEP_KEY = "select_hdfs_file";

	/** The filechooser */
	protected final VirtualFileSystemFileChooser fileChooser;
    /**
     * Wizard whose dataSource and csvSettings this step reads and updates.
     */
    ObsavoImportCSVConfigurationWizard parent = null;
    



	/**
	 * Constructs a wizard step using the default settings.
	 * Currently this accepts directories and files ending with "csv".
	 */
	public SelectHDFSFileStep(ObsavoImportCSVConfigurationWizard parent) {
		this(parent, new FileFilter() {

			@Override
			public boolean accept(File f) {
				// Case-sensitive suffix match with no dot, so "data.CSV" is hidden and "notacsv"
				// is shown.
				return f.isDirectory() || f.getName().endsWith("csv");
			}

			@Override
			public String getDescription() {
				return "Delimiter separated files";
			}

		});
		this.parent = parent;
	}

	/**
	 * Constructs a wizard step using the specified file filters.
	 *
	 * @param fileFilters the file filters
	 */
	public SelectHDFSFileStep(ObsavoImportCSVConfigurationWizard parent, FileFilter... fileFilters) {
		this(parent, null, fileFilters);  
	}

	/**
	 * Constructs a wizard step using the specified file filters, with a selected file.
	 *
	 * @param preselected the selected file
	 * @param fileFilters the file filters
	 */
	public SelectHDFSFileStep(ObsavoImportCSVConfigurationWizard parent, File preselected, FileFilter... fileFilters) {
		super(STEP_N, STEP_KEY);
		this.parent = parent;
		fileChooser = new VirtualFileSystemFileChooser(new HDFSVirtualFileSystem(parent.mrhdfsHandler));
		// The chooser's own approve and cancel buttons are hidden, so leaving the step goes
		// through performLeavingAction.
		fileChooser.setControlButtonsAreShown(false);
		if (preselected != null) {
			fileChooser.setSelectedFile(preselected);
		}
		// The wizard is registered for chooser change events, so it hears each selection change.
		fileChooser.addChangeListener(parent);
	}

	@Override
	protected boolean canGoBack() {
		return false;
	}

	@Override
	protected boolean canProceed() {
		return fileChooser.isFileSelected();
	}

	@Override
	protected JComponent getComponent() {
		// UIManager defaults are application-wide, so this also hides the places bar in every
		// chooser built later.
		UIManager.put("FileChooser.noPlacesBar", true);		
		return fileChooser;
	}

	/**
	 * @return the selected file or {@code null} if none is selected
	 */
	public File getSelectedFile() {
		return fileChooser.getSelectedFile();
	}

	@Override
	protected boolean performLeavingAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {

			// The CSV attributes belong to the file they were read from. They are cleared only
			// when the path changes, so choosing the same file again keeps them. Leaving is never
			// refused.
			if (!parent.dataSource.getFile().equals(fileChooser.getSelectedFilePath()) ){
				parent.csvSettings.getAttributes().clear();    			
				parent.dataSource.setFile (fileChooser.getSelectedFilePath());
			}

		return true;
	}

	@Override
	protected boolean performEnteringAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		// An empty stored path means no file was chosen yet. Otherwise the earlier choice is shown
		// again on re-entry.
		if (!parent.dataSource.getFile().equals("")){
			// paths in the chooser live under the virtual "RootDir" directory
			fileChooser.setSelectedFile(new File(File.separatorChar+"RootDir"+parent.dataSource.getFile()));
		}
        return true;
	}

	@Override
	protected boolean isLastStep() {
		return false;
	}

	@Override
	protected boolean isFirstStep() {
		return false;
	}

	@Override
	protected String previousKey() {
		// Back and next both lead to the data source system step.
		return "select_datasourcesystem";
	}

	@Override
	protected String nextKey() {
		return "select_datasourcesystem";
	}

}
