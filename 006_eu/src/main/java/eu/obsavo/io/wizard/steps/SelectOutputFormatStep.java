/*
 * Builds and drives the wizard step where the user picks how imported CSV data is written to a
 * Hive or Impala table. The choices are temporary or permanent table, table name, drop and purge,
 * partitioning, and custom storage with row format, file format, storage handler and SerDe
 * properties. The constructor creates the file format list and wires show/enable dependencies
 * between widgets, and getComponent lays the widgets out. performEnteringAction copies the shared
 * parent.hiveParameters into the widgets, and performLeavingAction validates them and writes them
 * back. The two radio-button listeners keep permanent-only settings in hiveParameters while a
 * temporary table is selected.
 */
package eu.obsavo.io.wizard.steps;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.SwingTools;

import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.gui.OrderedAttributeDialog;
import eu.obsavo.gui.ObsavoButtonDependency;
import eu.obsavo.gui.ObsavoComboBoxDependency;
import eu.obsavo.gui.ObsavoGUIComponentDependency;
import eu.obsavo.gui.ObsavoListPropertyDialog;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.wizard.HiveOutputParameters;
import eu.obsavo.io.wizard.ObsavoAbstractWizard;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;
import eu.obsavo.io.wizard.ObsavoWizardStep;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Fourth step of the CSV import wizard, reached from the metadata step and reported as the last
 * step, so it has no successor key.
 */
public class SelectOutputFormatStep extends ObsavoWizardStep {

	public static final int STEP_N = 4;        // number of the step (GUI detail)
	public static final String STEP_KEY = "obsavo_selectoutputformat";

	/**
	 * Owning wizard; supplies the shared hiveParameters, csvSettings, dataSource and mrhdfsHandler
	 * that every handler below reads or writes.
	 */
	ObsavoImportCSVConfigurationWizard parent = null;
	/**
	 * When false, the temporary/permanent radio buttons and the drop and purge boxes are never
	 * added to the layout, and their dependencies and listeners are never created.
	 */
	boolean temporaryTableEnabled = true;

	/**
	 * @param parent
	 *            the parent panel of all wizard steps
	 * @param temporaryTableEnabled  if false only permanent tables are allowed, no option to select temporary table
	 */
	public SelectOutputFormatStep(final ObsavoImportCSVConfigurationWizard parent, final boolean temporaryTableEnabled) {
		super(STEP_N, STEP_KEY);

		this.parent = parent;
		this.temporaryTableEnabled = temporaryTableEnabled;

		// Must come after parent is assigned, because the button label is built from
		// parent.hiveParameters.
		setSerdeButtonText();
		// The file format choices depend on the backend: Impala formats when the handler reports
		// Impala, otherwise the full Hive list.
		fileFormatList = parent.mrhdfsHandler.isImpala() ? new JComboBox<>(FileFormatImpala.getAllFileFormatsAsString())
				: new JComboBox<>(FileFormatHive.getAllFileFormatsAsString(true));

		// DEPENDENCIES AND DEFAULT VALUES
		ObsavoGUIComponentDependency partitionedDependency = new ObsavoButtonDependency(partitionedCheckBox);
		// The partitioning panel is only visible while the Partitioned Table box is ticked; the
		// same pattern applies to the custom storage panel.
		partitionedDependency.addSetVisibleDependency(partitionPanel);

		ObsavoGUIComponentDependency customStorageDependency = new ObsavoButtonDependency(customStorageCheckBox);
		customStorageDependency.addSetVisibleDependency(customStoragePanel);

		ObsavoGUIComponentDependency customStorageHandlerDependency = new ObsavoButtonDependency(
				customStorageHandlerCheckBox);
		customStorageHandlerDependency.addSetVisibleDependency(customStorageHandlerPanel);
		// A custom storage handler replaces row and file format settings, so those two panels are
		// hidden while the handler box is ticked.
		customStorageHandlerDependency.addSetVisibleDependency(rowFormatPanel, false, false);
		customStorageHandlerDependency.addSetVisibleDependency(fileFormatPanel, false, false);

		// row format index 1: delimited fields, index 2: custom SerDe
		ObsavoComboBoxDependency rowFormatDependency = new ObsavoComboBoxDependency(rowFormatList);
		rowFormatDependency.addSetEnabledDependency(fieldsDelimiterLabel, 1);
		rowFormatDependency.addSetEnabledDependency(fieldsDelimiterTextField, 1);
		rowFormatDependency.addSetEnabledDependency(fieldsEscapeCharLabel, 1);
		rowFormatDependency.addSetEnabledDependency(fieldsEscapeCharTextField, 1);
		rowFormatDependency.addSetEnabledDependency(collectionDelimiterLabel, 1);
		rowFormatDependency.addSetEnabledDependency(collectionDelimiterTextField, 1);
		rowFormatDependency.addSetEnabledDependency(mapKeysDelimiterLabel, 1);
		rowFormatDependency.addSetEnabledDependency(mapKeysDelimiterTextField, 1);
		rowFormatDependency.addSetEnabledDependency(linesDelimiterLabel, 1);
		rowFormatDependency.addSetEnabledDependency(linesDelimiterTextField, 1);
		rowFormatDependency.addSetEnabledDependency(nullCharLabel, 1);
		rowFormatDependency.addSetEnabledDependency(nullCharTextField, 1);

		rowFormatDependency.addSetEnabledDependency(serdeClassNameLabel, 2);
		rowFormatDependency.addSetEnabledDependency(serdeClassNameTextField, 2);
		rowFormatDependency.addSetEnabledDependency(serdePropertiesLabel_format, 2);
		rowFormatDependency.addSetEnabledDependency(serdeProperties_format, 2);

		ObsavoComboBoxDependency fileFormatDependency = new ObsavoComboBoxDependency(fileFormatList);
		// On Impala, -1 is passed instead of the Hive CUSTOM ordinal, so the explicit input/output
		// format fields are not tied to any Impala format entry.
		fileFormatDependency.addSetEnabledDependency(inputFormatLabel, parent.mrhdfsHandler.isImpala() ? -1 : FileFormatHive.CUSTOM.ordinal());
		fileFormatDependency.addSetEnabledDependency(inputFormatTextField, parent.mrhdfsHandler.isImpala() ? -1 : FileFormatHive.CUSTOM.ordinal());
		fileFormatDependency.addSetEnabledDependency(outputFormatLabel, parent.mrhdfsHandler.isImpala() ? -1 : FileFormatHive.CUSTOM.ordinal());
		fileFormatDependency.addSetEnabledDependency(outputFormatTextField, parent.mrhdfsHandler.isImpala() ? -1 : FileFormatHive.CUSTOM.ordinal());

		// Permanent-only controls are enabled when the permanent button is selected and disabled
		// when the temporary button is selected.
		if (temporaryTableEnabled) {
			ObsavoGUIComponentDependency temporaryDependency = new ObsavoButtonDependency(tempTableRadioButton);
			temporaryDependency.addSetEnabledDependency(partitionedCheckBox, false, false);
			temporaryDependency.addSetEnabledDependency(customStorageCheckBox, false, false);
			temporaryDependency.addSetEnabledDependency(tableNameLabel, false, false);
			temporaryDependency.addSetEnabledDependency(tableNameTextField, false, false);
			temporaryDependency.addSetEnabledDependency(dropTableCheckBox, false, false);
			temporaryDependency.addSetEnabledDependency(purgeCheckBox, false, false);

			ObsavoGUIComponentDependency permanentDependency = new ObsavoButtonDependency(permanentTableRadioButton);
			permanentDependency.addSetEnabledDependency(partitionedCheckBox, true, false);
			permanentDependency.addSetEnabledDependency(customStorageCheckBox, true, false);
			permanentDependency.addSetEnabledDependency(tableNameLabel, true, false);
			permanentDependency.addSetEnabledDependency(tableNameTextField, true, false);
			permanentDependency.addSetEnabledDependency(dropTableCheckBox, true, false);
			permanentDependency.addSetEnabledDependency(purgeCheckBox, true, false);

			// Purge is only shown while Drop Existing Table is ticked.
			ObsavoGUIComponentDependency dropTableDependency = new ObsavoButtonDependency(dropTableCheckBox);
			dropTableDependency.addSetVisibleDependency(purgeCheckBox);
		}

		// externalRb is never placed in the layout. It acts as a hidden switch set by
		// performEnteringAction, and through this dependency it decides whether storagePanel or
		// externalPanel is shown.
		ObsavoGUIComponentDependency externalDep = new ObsavoButtonDependency(externalRb);
		externalDep.addSetVisibleDependency(storagePanel, true, false);
		externalDep.addSetVisibleDependency(externalPanel, false, false);

		// set default values
		maxPartitionsTextField.setText("-1");
		// Field text holds literal backslash sequences, for example the Java literal "\\\\N" puts
		// the two backslashes followed by N into the null character field.
		rowFormatList.setSelectedIndex(0);
		fileFormatList.setSelectedIndex(parent.mrhdfsHandler.isImpala() ? FileFormatImpala.DEFAULT.ordinal() : FileFormatHive.DEFAULT.ordinal());
		fieldsDelimiterTextField.setText("\\001");
		fieldsEscapeCharTextField.setText("");
		collectionDelimiterTextField.setText("\\002");
		mapKeysDelimiterTextField.setText("\\003");
		linesDelimiterTextField.setText("\\n");
		nullCharTextField.setText("\\\\N");

		// COMPONENT ACTIONS
		partitionedByButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Offers every column name from the CSV settings as a candidate, preselecting the
				// partitioning columns already stored.
				List<String> existingAttributeNames = new ArrayList<>();
				for (ObsavoAttribute attribute : parent.csvSettings.getAttributes()) {
					existingAttributeNames.add(attribute.getName());
				}

				OrderedAttributeDialog partitionedByDialog = new OrderedAttributeDialog("partition_by",
						"Ordered list of partitioning columns.", existingAttributeNames,
						parent.hiveParameters.getPartitioningAttributeNames(), false);
				partitionedByDialog.setVisible(true);

				// Cancelling the dialog leaves the stored partitioning columns unchanged.
				if (partitionedByDialog.isOk()) {
					parent.hiveParameters.setPartitioningAttributeNames(partitionedByDialog.getSelectedAttributeNames());
				}
			}

		});

		ActionListener serdePropertiesListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Converts the stored SerDe map into two-element rows of name and value, the form
				// the property dialog edits.
				List<String[]> parameterList = new ArrayList<>();
				for (Map.Entry<String, String> entry : parent.hiveParameters.getSerdeProperties().entrySet()) {
					parameterList.add(new String[] { entry.getKey(), entry.getValue() });
				}

				ObsavoListPropertyDialog serdePropertiesDialog = new ObsavoListPropertyDialog("serde_properties",
						"User defined SerDe parameter. These case sensitive key-value pairs are passed to the table's SerDe.",
						new String[] { "serde property name", "serde poperty value" }, parameterList);
				serdePropertiesDialog.setVisible(true);

				if (serdePropertiesDialog.isOk()) {
					// The map is rebuilt from the rows only on OK, so cancelling keeps the
					// previous properties.
					parent.hiveParameters.getSerdeProperties().clear();
					for (String[] row : parameterList) {
						String propName = row[0];
						String propValue = row[1];
						// Rows with an empty name or an empty value are dropped; a repeated name
						// keeps its last value because put overwrites it.
						if (!propName.isEmpty() && !propValue.isEmpty()) {
							parent.hiveParameters.getSerdeProperties().put(row[0], row[1]);
						}
					}
					// Refreshes the property count shown on both SerDe buttons.
					setSerdeButtonText();
				}
			}

		};
		// One listener serves both SerDe buttons, so both edit the same map in hiveParameters.
		serdeProperties_format.addActionListener(serdePropertiesListener);
		serdeProperties_handler.addActionListener(serdePropertiesListener);
	}

	/**
	 * Hidden switch for external data sources; see the dependency set up in the constructor.
	 */
	JRadioButton externalRb = new JRadioButton();
	final JPanel externalPanel = new JPanel(new GridBagLayout());
	JRadioButton tempTableRadioButton = new JRadioButton("Create Temporary Hive Table");
	JRadioButton permanentTableRadioButton = new JRadioButton("Create Permanent Hive Table");
	final JCheckBox dropTableCheckBox = new JCheckBox("Drop Existing Table");
	final JCheckBox purgeCheckBox = new JCheckBox("Purge Table Data");

	final JPanel storagePanel = new JPanel(new GridBagLayout());
	final JLabel tableNameLabel = new JLabel("Table Name:");
	final JTextField tableNameTextField = new JTextField(30);

	JPanel partitionPanel = new JPanel(new GridLayout(2, 2));
	final JCheckBox partitionedCheckBox = new JCheckBox("Partitioned Table");
	final JLabel partitinedByLabel = new JLabel("Partition By");
	final JButton partitionedByButton = new JButton("Select Columns...");
	final JLabel maxPartitionsLabel = new JLabel("Max Partitions");
	final JTextField maxPartitionsTextField = new JTextField(30);

	final JCheckBox customStorageCheckBox = new JCheckBox("Custom Storage");
	JPanel customStoragePanel = new JPanel(new GridBagLayout());
	final JCheckBox customStorageHandlerCheckBox = new JCheckBox("Custom Storage Handler");
	JPanel rowFormatPanel = new JPanel(new GridLayout(9, 2));
	final JLabel rowFormatLabel = new JLabel("Row Format:");
	final JComboBox<String> rowFormatList = new JComboBox<>(HiveOutputParameters.ROW_FORMATS);
	JPanel fileFormatPanel = new JPanel(new GridLayout(3, 2));
	final JLabel fileFormatLabel = new JLabel("File Format:");
	/**
	 * Assigned in the constructor, because its contents depend on whether the backend is Impala.
	 */
	final JComboBox<String> fileFormatList;
	JPanel customStorageHandlerPanel = new JPanel(new GridLayout(2, 2));
	final JLabel storageHandlerLabel = new JLabel("Storage Handler Class Name:");
	final JTextField storageHandlerTextField = new JTextField(30);
	final JLabel serdePropertiesLabel_handler = new JLabel("SerDe Properties");
	final JButton serdeProperties_handler = new JButton("");
	final JLabel fieldsDelimiterLabel = new JLabel("Fields Delimiter:");
	final JTextField fieldsDelimiterTextField = new JTextField(30);
	final JLabel fieldsEscapeCharLabel = new JLabel("Fields Escape Char:");
	final JTextField fieldsEscapeCharTextField = new JTextField(30);
	final JLabel collectionDelimiterLabel = new JLabel("Collection Delimiter:");
	final JTextField collectionDelimiterTextField = new JTextField(30);
	final JLabel mapKeysDelimiterLabel = new JLabel("Map Keys Delimiter:");
	final JTextField mapKeysDelimiterTextField = new JTextField(30);
	final JLabel linesDelimiterLabel = new JLabel("Lines Delimiter:");
	final JTextField linesDelimiterTextField = new JTextField(30);
	final JLabel nullCharLabel = new JLabel("Null Character:");
	final JTextField nullCharTextField = new JTextField(30);
	final JLabel serdeClassNameLabel = new JLabel("SerDe Class Name:");
	final JTextField serdeClassNameTextField = new JTextField(30);
	final JLabel serdePropertiesLabel_format = new JLabel("SerDe Properties");
	final JButton serdeProperties_format = new JButton("");
	final JLabel inputFormatLabel = new JLabel("Input Format:");
	final JTextField inputFormatTextField = new JTextField(30);
	final JLabel outputFormatLabel = new JLabel("Output Format:");
	final JTextField outputFormatTextField = new JTextField(30);

	@Override
	protected JComponent getComponent() {
		// Rebuilds the whole layout on each call and wraps it in a scroll pane; the widgets
		// themselves are fields, so their state survives between calls.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Data Output Settings"));

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 0, 0, 0);
		// Without temporary tables the radio buttons are left out and the step always works on a
		// permanent table.
		if (temporaryTableEnabled) {
			panel.add(tempTableRadioButton, c);
			c.gridy++;

			panel.add(permanentTableRadioButton, c);
			c.gridy++;
			panel.add(dropTableCheckBox, c);
			c.gridy++;
			panel.add(purgeCheckBox, c);
			c.gridy++;

			// No ButtonGroup joins the two radio buttons in this class, so these listeners enforce
			// that exactly one is selected.
			tempTableRadioButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Permanent is still selected at this point, so the user is switching from
					// permanent to temporary. The permanent-only box states are saved first so the
					// permanent listener can restore them.
					if (permanentTableRadioButton.isSelected()) {
						parent.hiveParameters.setPartitioned(partitionedCheckBox.isSelected());
						parent.hiveParameters.setCustomStorage(customStorageCheckBox.isSelected());
						parent.hiveParameters.setDropFirst(dropTableCheckBox.isSelected());
						parent.hiveParameters.setPurge(purgeCheckBox.isSelected());
					}

					// Temporary tables clear partitioning and custom storage. Drop is ticked, but
					// the temporary-table dependency then disables it.
					setInitialButtonState(tempTableRadioButton, true);
					setInitialButtonState(permanentTableRadioButton, false);
					setInitialButtonState(partitionedCheckBox, false);
					setInitialButtonState(customStorageCheckBox, false);
					setInitialButtonState(dropTableCheckBox, true);
					setInitialButtonState(purgeCheckBox, false);
				}

			});

			permanentTableRadioButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Switching back from temporary restores the box states saved in
					// hiveParameters when temporary was chosen.
					if (tempTableRadioButton.isSelected()) {
						setInitialButtonState(partitionedCheckBox, parent.hiveParameters.isPartitioned());
						setInitialButtonState(customStorageCheckBox, parent.hiveParameters.isCustomStorage());
						setInitialButtonState(dropTableCheckBox, parent.hiveParameters.isDropFirst());
						setInitialButtonState(purgeCheckBox, parent.hiveParameters.isPurge());
					}

					setInitialButtonState(tempTableRadioButton, false);
					setInitialButtonState(permanentTableRadioButton, true);
				}

			});
		}

		// Nested layout: storagePanel holds the partition and custom storage boxes with their
		// panels; customStoragePanel holds the handler box and the row format, file format and
		// handler panels.
		storagePanel.setBorder(BorderFactory.createTitledBorder("Storage Settings"));
		GridBagConstraints storagePanelConstraints = new GridBagConstraints();
		storagePanelConstraints.weightx = 0.0;
		storagePanelConstraints.weighty = 1.0;
		storagePanelConstraints.anchor = GridBagConstraints.NORTHWEST;
		storagePanelConstraints.gridx = 0;
		storagePanelConstraints.gridy = 0;

		JPanel textFieldPanel = new JPanel(new FlowLayout());
		textFieldPanel.add(tableNameLabel);
		textFieldPanel.add(tableNameTextField);
		// The table name row uses the outer constraints before weighty is raised, so only the rows
		// after it take spare vertical space.
		panel.add(textFieldPanel, c);
		c.weighty = 1.0;
		c.gridy++;
		storagePanel.add(partitionedCheckBox, storagePanelConstraints);
		storagePanelConstraints.gridy++;
		partitionPanel.setBorder(BorderFactory.createTitledBorder("Partitioning Settings"));
		partitionPanel.add(partitinedByLabel);
		partitionPanel.add(partitionedByButton);
		partitionPanel.add(maxPartitionsLabel);
		partitionPanel.add(maxPartitionsTextField);
		storagePanel.add(partitionPanel, storagePanelConstraints);
		storagePanelConstraints.gridy++;
		storagePanel.add(customStorageCheckBox, storagePanelConstraints);
		storagePanelConstraints.gridy++;
		customStoragePanel.setBorder(BorderFactory.createTitledBorder("Custom Storage Settings"));
		GridBagConstraints customStoragePanelConstraints = new GridBagConstraints();
		customStoragePanelConstraints.weightx = 0.0;
		customStoragePanelConstraints.weighty = 1.0;
		customStoragePanelConstraints.anchor = GridBagConstraints.NORTHWEST;
		customStoragePanelConstraints.gridx = 0;
		customStoragePanelConstraints.gridy = 0;
		customStoragePanel.add(customStorageHandlerCheckBox, customStoragePanelConstraints);
		customStoragePanelConstraints.gridy++;
		rowFormatPanel.add(rowFormatLabel);
		rowFormatPanel.add(rowFormatList);
		rowFormatPanel.add(fieldsDelimiterLabel);
		rowFormatPanel.add(fieldsDelimiterTextField);
		rowFormatPanel.add(fieldsEscapeCharLabel);
		rowFormatPanel.add(fieldsEscapeCharTextField);
		rowFormatPanel.add(collectionDelimiterLabel);
		rowFormatPanel.add(collectionDelimiterTextField);
		rowFormatPanel.add(mapKeysDelimiterLabel);
		rowFormatPanel.add(mapKeysDelimiterTextField);
		rowFormatPanel.add(linesDelimiterLabel);
		rowFormatPanel.add(linesDelimiterTextField);
		rowFormatPanel.add(nullCharLabel);
		rowFormatPanel.add(nullCharTextField);
		rowFormatPanel.add(serdeClassNameLabel);
		rowFormatPanel.add(serdeClassNameTextField);
		rowFormatPanel.add(serdePropertiesLabel_format);
		rowFormatPanel.add(serdeProperties_format);
		customStoragePanel.add(rowFormatPanel, customStoragePanelConstraints);
		customStoragePanelConstraints.gridy++;
		fileFormatPanel.add(fileFormatLabel);
		fileFormatPanel.add(fileFormatList);
		fileFormatPanel.add(inputFormatLabel);
		fileFormatPanel.add(inputFormatTextField);
		fileFormatPanel.add(outputFormatLabel);
		fileFormatPanel.add(outputFormatTextField);
		customStoragePanel.add(fileFormatPanel, customStoragePanelConstraints);
		customStoragePanelConstraints.gridy++;
		customStorageHandlerPanel.add(storageHandlerLabel);
		customStorageHandlerPanel.add(storageHandlerTextField);
		customStorageHandlerPanel.add(serdePropertiesLabel_handler);
		customStorageHandlerPanel.add(serdeProperties_handler);
		customStoragePanel.add(customStorageHandlerPanel, customStoragePanelConstraints);
		storagePanel.add(customStoragePanel, storagePanelConstraints);

		// Both panels share the same grid cell; the external dependency keeps just one of them
		// visible.
		panel.add(storagePanel, c);
		panel.add(externalPanel, c);

		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(panel);
		return scrollPane;
	}

	@Override
	protected boolean canProceed() {
		// Never blocks on its own; validation happens in performLeavingAction.
		return true;
	}

	@Override
	protected boolean canGoBack() {
		return true;
	}

	@Override
	protected boolean performEnteringAction(final ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		// External sources deselect the hidden switch and others select it, which drives the
		// storage and external panels' visibility.
		if (parent.dataSource.isExternal()) {
			setInitialButtonState(externalRb, false);
		} else {
			setInitialButtonState(externalRb, true);
		}

		// This only changes anything when temporary tables are disabled, forcing permanent mode.
		if (parent.hiveParameters.isPermanentTable() || !temporaryTableEnabled) {
			// if no temporary table allowed, permanent must be selected. selection is hidden.
			parent.hiveParameters.setPermanentTable(true);
		}
		// Reset first so that a temporary table always starts with these boxes off; the permanent
		// branch then restores the saved states.
		setInitialButtonState(partitionedCheckBox, false);
		setInitialButtonState(customStorageCheckBox, false);
		setInitialButtonState(customStorageHandlerCheckBox, false);

		// Only permanent tables load the stored name, flags and storage settings; in temporary
		// mode the widgets keep their current text.
		if (parent.hiveParameters.isPermanentTable()) {
			setInitialButtonState(permanentTableRadioButton, true);
			setInitialButtonState(tempTableRadioButton, false);
			tableNameTextField.setText(parent.hiveParameters.getTableName());
			setInitialButtonState(dropTableCheckBox, parent.hiveParameters.isDropFirst());
			setInitialButtonState(purgeCheckBox, parent.hiveParameters.isPurge());

			setInitialButtonState(partitionedCheckBox, parent.hiveParameters.isPartitioned());
			setInitialButtonState(customStorageCheckBox, parent.hiveParameters.isCustomStorage());

			setInitialButtonState(customStorageHandlerCheckBox, parent.hiveParameters.isCustomStorageHandler());
			maxPartitionsTextField.setText("" + parent.hiveParameters.getMaxPartitions());
			storageHandlerTextField.setText(parent.hiveParameters.getStorageHandlerClassName());
			// The row format index is stored directly, so it must stay within the three
			// ROW_FORMATS entries.
			rowFormatList.setSelectedIndex(parent.hiveParameters.getRowFormat());
			fieldsDelimiterTextField.setText(parent.hiveParameters.getFieldsDelimiter());
			fieldsEscapeCharTextField.setText(parent.hiveParameters.getFieldsEscapeChar());
			collectionDelimiterTextField.setText(parent.hiveParameters.getCollectionDelimiter());
			mapKeysDelimiterTextField.setText(parent.hiveParameters.getMapKeysDelimiter());
			linesDelimiterTextField.setText(parent.hiveParameters.getLinesDelimiter());
			nullCharTextField.setText(parent.hiveParameters.getNullCharacter());
			serdeClassNameTextField.setText(parent.hiveParameters.getSerdeClassName());
			// The stored format is matched to a list entry by its string form.
			fileFormatList.setSelectedItem(parent.hiveParameters.getFileFormat().toString());
			inputFormatTextField.setText(parent.hiveParameters.getFileInputFormat());
			outputFormatTextField.setText(parent.hiveParameters.getFileOutputFormat());

		} else {
			setInitialButtonState(permanentTableRadioButton, false);
			setInitialButtonState(tempTableRadioButton, true);
		}

		return true;
	}

	@Override
	protected boolean performLeavingAction(final ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		// validate, save parameter
		if (permanentTableRadioButton.isSelected() && !HiveStaticUtils.isCanonicalTableName(tableNameTextField.getText())
				&& direction == ObsavoAbstractWizard.ObsavoWizardStepDirection.FINISH) {
			SwingTools.showVerySimpleErrorMessage("invalid_table_name", new Object[] { tableNameTextField.getText() });
			return false;
		}

		// Table name validity is only checked when finishing; moving in other directions saves
		// whatever text is present.
		parent.hiveParameters.setPermanentTable(permanentTableRadioButton.isSelected());
		parent.hiveParameters.setTableName(tableNameTextField.getText());
		parent.hiveParameters.setDropFirst(dropTableCheckBox.isSelected());
		parent.hiveParameters.setPurge(purgeCheckBox.isSelected());
		parent.hiveParameters.setPartitioned(partitionedCheckBox.isSelected());
		try {
			// For example "-1", the default, parses to -1; text such as "ten" throws.
			parent.hiveParameters.setMaxPartitions(Integer.parseInt(maxPartitionsTextField.getText()));
		} catch (NumberFormatException ex) {
			// Returning false keeps the wizard on this step. The values set above this point have
			// already been written to hiveParameters.
			return false;
		}
		parent.hiveParameters.setCustomStorage(customStorageCheckBox.isSelected());
		parent.hiveParameters.setCustomStorageHandler(customStorageHandlerCheckBox.isSelected());
		parent.hiveParameters.setRowFormat(rowFormatList.getSelectedIndex());
		parent.hiveParameters.setFieldsDelimiter(fieldsDelimiterTextField.getText());
		parent.hiveParameters.setFieldsEscapeChar(fieldsEscapeCharTextField.getText());
		parent.hiveParameters.setCollectionDelimiter(collectionDelimiterTextField.getText());
		parent.hiveParameters.setMapKeysDelimiter(mapKeysDelimiterTextField.getText());
		parent.hiveParameters.setLinesDelimiter(linesDelimiterTextField.getText());
		parent.hiveParameters.setNullCharacter(nullCharTextField.getText());
		parent.hiveParameters.setSerdeClassName(serdeClassNameTextField.getText());
		// Maps the selected string back to the enum of whichever backend built the list in the
		// constructor.
		parent.hiveParameters.setFileFormat(parent.mrhdfsHandler.isImpala() ? FileFormatImpala.getFromString(fileFormatList.getSelectedItem().toString()) :
				FileFormatHive.getFromString(fileFormatList.getSelectedItem().toString()));
		parent.hiveParameters.setFileInputFormat(inputFormatTextField.getText());
		parent.hiveParameters.setFileOutputFormat(outputFormatTextField.getText());

		return true;
	}

	private void setInitialButtonState(final AbstractButton b, final boolean state) {
		// Selecting first and then applying state makes a button that ends deselected go through a
		// change, so listeners on its model see the final false state even if it was already
		// false. setSelected fires no ActionEvent, so the radio-button listeners above do not run
		// from here.
		b.setSelected(true);
		b.setSelected(state);
	}

	private void setSerdeButtonText() {
		// For example, two stored properties give the label "Select SerDe Properties... (2)".
		String serdeButtonText = "Select SerDe Properties... (" + parent.hiveParameters.getSerdeProperties().size() + ")";
		serdeProperties_handler.setText(serdeButtonText);
		serdeProperties_format.setText(serdeButtonText);
	}


	@Override
	protected boolean isLastStep() {
		// Always the final step, so the wizard can finish from here.
		return true;
	}


	@Override
	protected boolean isFirstStep() {
		return false;
	}

	@Override
	protected String previousKey() {
		// Key of the step reached when going back.
		return "importwizard.metadata";
	}

	@Override
	protected String nextKey() {
		// No step follows this one.
		return null;
	}
}
