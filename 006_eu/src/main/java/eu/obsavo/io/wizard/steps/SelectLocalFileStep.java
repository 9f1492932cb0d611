package eu.obsavo.io.wizard.steps;

import com.solrevex.gui.tools.ExtendedJFileChooser;
import com.solrevex.gui.tools.SwingTools;

import eu.obsavo.io.wizard.ObsavoAbstractWizard;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;
import eu.obsavo.io.wizard.ObsavoWizardStep;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Class for a wizard page containing a file chooser to select a local file and a
 * file filter.
 *
 */
public class SelectLocalFileStep extends ObsavoWizardStep {

	/**
	 * The number of this step.
	 */
	public static final int STEP_N = 1;

	/**
	 * Key for the step. This is for internal use only and can be used to identify steps.
	 * It is not shown to the user.
	 */
	public static final String STEP_KEY = "select_local_file";

	/** The filechooser */
	protected final JFileChooser fileChooser;

    /**
     * Wizard whose dataSource and csvSettings this step reads and updates.
     */
    ObsavoImportCSVConfigurationWizard parent = null;

	/**
	 * Constructs a wizard step using the default settings.
	 * Currently this accepts directories and files ending with "csv".
	 */
	public SelectLocalFileStep(ObsavoImportCSVConfigurationWizard parent) {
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
	public SelectLocalFileStep(ObsavoImportCSVConfigurationWizard parent, FileFilter... fileFilters) {
		this(parent, null, fileFilters);  
	}

	/**
	 * Constructs a wizard step using the specified file filters, with a selected file.
	 *
	 * @param preselected the selected file, if it is in the current directory
	 * @param fileFilters the file filters
	 */
	public SelectLocalFileStep(ObsavoImportCSVConfigurationWizard parent, File preselected, FileFilter... fileFilters) {
		super(STEP_N, STEP_KEY);
		this.parent = parent;
		fileChooser = SwingTools.createFileChooser("", null, false, fileFilters);
		// A null preselection leaves the chooser at its initial state.
		if (preselected != null) {
			fileChooser.setSelectedFile(preselected);
		}
		fileChooser.setControlButtonsAreShown(false);

		// Change events reach the wizard only for an ExtendedJFileChooser; a plain JFileChooser
		// sends none.
		if (fileChooser instanceof ExtendedJFileChooser) {
			((ExtendedJFileChooser)fileChooser).addChangeListener(parent);
		}

	}

	@Override
	protected boolean canGoBack() {
		return false;
	}

	@Override
	protected boolean canProceed() {
		// A plain JFileChooser cannot report a selection here, so proceeding is allowed. The null
		// check in performLeavingAction then covers it.
		if (fileChooser instanceof ExtendedJFileChooser) {
			return ((ExtendedJFileChooser)fileChooser).isFileSelected();
		}
		return true;
	}

	@Override
	protected JComponent getComponent() {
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
		File selectedFile = this.fileChooser.getSelectedFile();

		// With no selection the stored path and CSV attributes stay untouched and leaving is
		// refused.
		if(selectedFile== null){
			return false;
		}
		// The stored path is absolute, so a relative selection naming the same file still counts
		// as unchanged. A change clears attributes read from the earlier file.
		if (!parent.dataSource.getFile().equals(selectedFile.getAbsolutePath()) ){
			parent.csvSettings.getAttributes().clear();    			
			parent.dataSource.setFile (fileChooser.getSelectedFile().getAbsolutePath());
		}
		return true;
	}

	@Override
	protected boolean performEnteringAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		// An empty stored path means no file was chosen yet.
		if (!parent.dataSource.getFile().equals("")){
			fileChooser.setSelectedFile(new File(parent.dataSource.getFile()));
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
		return "select_datasourcesystem";
	}

	@Override
	protected String nextKey() {
		return "select_datasourcesystem";
	}

}
