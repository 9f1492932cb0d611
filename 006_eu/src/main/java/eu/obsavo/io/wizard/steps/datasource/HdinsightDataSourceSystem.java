/*
 * Offers Azure HDInsight storage as a cloud data source, where a combo box picks one of the
 * HDInsight file system specs. The selected spec in storageType decides the help text, the URL
 * scheme put into the path field and the storage name shown to the user. The constructors that
 * take a path derive the spec from that path, falling back to the default HDInsight spec. The
 * combo box is filled at most once. Its listener maps the chosen long name back to a spec,
 * rebuilds the help label, resets the path and notifies the wizard step.
 */
package eu.obsavo.io.wizard.steps.datasource;

import com.solrevex.gui.tools.components.FixedWidthLabel;

import eu.obsavo.datahandler.FileSystemSpec;
import eu.obsavo.io.wizard.steps.SelectDataSourceSystemStep;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HdinsightDataSourceSystem extends CloudDataSourceSystem {

	/**
	 * Current storage spec. Only the default constructor leaves the combo box unfilled; it gets
	 * filled when the components are built.
	 */
	FileSystemSpec storageType;
	private final JComboBox<String> storageTypeComboBox = new JComboBox<>();
	/**
	 * Created in setupCloudSpecificPathComponents. The combo box listener writes to it, so it must
	 * exist before any selection event can fire.
	 */
	FixedWidthLabel infoTextLabel;


	public HdinsightDataSourceSystem() {
		this.storageType = FileSystemSpec.getDefaultHDInsightSpec();
	}

	public HdinsightDataSourceSystem(int sampleSize, String s3Path) {
		super(sampleSize, s3Path);
		this.storageType = FileSystemSpec.getHDInsightSpecOrNull(s3Path);
		// A path whose scheme matches no HDInsight spec, such as an empty path, yields null here.
		if (storageType == null) {
			// if the URL scheme is unknown, it is assumed that the default HDInsight Data Source System will be used.
			// e.g.: The path field was empty
			storageType = FileSystemSpec.getDefaultHDInsightSpec();
		}
		setupStorageTypeCB();
	}

	public HdinsightDataSourceSystem(int sampleSize, String s3Path, String fileFormat, String inputFormat, String outputFormat, FileSystemSpec storageType) {
		super(sampleSize, s3Path, fileFormat, inputFormat, outputFormat);
		this.storageType = storageType;
		// storageType must not be null, because setupStorageTypeCB reads its long name.
		setupStorageTypeCB();
	}

	/**
	 * Initializes the StorageType ComboBox.
	 */
	private void setupStorageTypeCB() {
		// The item-count guard stops duplicate entries when the constructor and the component
		// setup both call this method.
		if(storageTypeComboBox.getItemCount() == 0) {
			// Captured before the loop because adding the first item to an empty combo box selects
			// it. If the listener is already registered, it would overwrite storageType with that
			// first spec.
			FileSystemSpec initialStorageType = storageType;
			for(FileSystemSpec spec : FileSystemSpec.HDInsight) {
				storageTypeComboBox.addItem(spec.getLongName());
			}
			// Restores the captured spec as the visible selection after the list is filled.
			storageTypeComboBox.setSelectedItem(initialStorageType.getLongName());
		}
	}

	@Override
	public String getName() {
		return "Azure HDInsight Storage Systems (Blob / Data Lake)";
	}

	@Override
	protected void setupCloudSpecificPathComponents(SelectDataSourceSystemStep parent, JPanel parentPanel, GridBagConstraints c) {
		storageTypeComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				refreshStorageFormat();
				infoTextLabel.setText(getInfoText());
				// Selecting a storage type replaces whatever path was typed with the bare URL
				// scheme of the new spec.
				pathTextField.setText(storageType.urlScheme());
				parent.fireStateChanged();
			}
		});


		infoTextLabel = new FixedWidthLabel(600, getInfoText());

		parentPanel.add(infoTextLabel, c);
		addComponent(parentPanel, new JLabel("Storage Type: "), storageTypeComboBox, c, false);
		addComponent(parentPanel, new JLabel("Path: "), pathTextField, c, true);
		// Runs after infoTextLabel is created. Item additions and selection can fire the listener,
		// which writes to that label.
		setupStorageTypeCB();
	}

	/**
	 * Refreshes the internal representation of the selected storage type.
	 */
	private void refreshStorageFormat() {
		// The default spec is kept if the selected text matches no long name, for example when
		// nothing is selected.
		FileSystemSpec newStorageType = FileSystemSpec.getDefaultHDInsightSpec();
		String selected = (String) storageTypeComboBox.getSelectedItem();
		for(FileSystemSpec spec : FileSystemSpec.HDInsight) {
			if(spec.getLongName().equals(selected)) {
				newStorageType = spec;
			}
		}
		storageType = newStorageType;
	}

	/**
	 * Returns the varying infoText depending on the current StorageType
	 */
	private String getInfoText() {
		String infoText = "Please specify the input "+getCloudStorageName()+" path. Use the format:<br/><i>"+storageType.urlScheme();
		// WASB and WASBS get the blob container format; every other HDInsight spec gets the Data
		// Lake Store format.
		if(!storageType.equals(FileSystemSpec.WASB) && !storageType.equals(FileSystemSpec.WASBS)) {
			infoText = infoText+"&lt;Data Lake Store account name&gt;.azuredatalakestore.net/&lt;path to folder&gt;/</i><br/>" +
					"If the path is located in the primary storage of the HDInsight cluster, a simpler format can be used:<br/>" +
					"<i>"+storageType.urlScheme()+"/&lt;relative path to folder&gt;/</i><br/>";
		}
		else {
			infoText = infoText+"&lt;container name&gt;@&lt;storage account name&gt;.blob.core.windows.net/&lt;path to folder&gt;/</i><br/>" +
					"If the path is located in the default container of the HDInsight cluster, a simpler format can be used:<br/>" +
					"<i>"+storageType.urlScheme()+"/&lt;path to folder&gt;/</i> <br/>";
		}
		infoText = infoText + "Please take care of the ending '/' in the path.<br/><br/> ";

		return infoText;
	}

	@Override
	public AbstractDataSourceSystem copy() {
		// The copy carries the current path text and storage spec, so the copy's constructor
		// reselects the same entry.
		return new HdinsightDataSourceSystem(getSampleSize(),
				pathTextField.getText(),
				getFileFormat(),
				getInputFormat(),
				getOutputFormat(),
				storageType);
	}

	@Override
	public String getCloudStorageName() {
		// Also used inside getInfoText, so the help text names the selected storage.
		return storageType.getLongName();
	}

}
