package eu.obsavo.io.wizard.steps;

import com.solrevex.gui.tools.CharTextField;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.io.Encoding;

import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParser;
import eu.obsavo.io.ObsavoDataType;
import eu.obsavo.io.wizard.ObsavoAbstractWizard;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;
import eu.obsavo.io.wizard.ObsavoWizardStep;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public class SelectParserSettingsStep extends ObsavoWizardStep {

	public static final int STEP_N = 2;
	public static final String STEP_KEY_IMPORT = "csv_parsing_import";
	public static final String STEP_KEY_EXTERNAL = "csv_parsing_external";
	private ObsavoImportCSVConfigurationWizard parent = null;
	boolean initialized = false;
	boolean external = false;

	private final JCheckBox trimLinesBox = new JCheckBox("Trim Lines", true);
	private final JComboBox<String> encodingComboBox = new JComboBox<String>(Encoding.CHARSETS);
	private final JCheckBox skipCommentsBox;
	private final JCheckBox useFirstRowAsColumnNamesBox;
	private final JCheckBox useQuotesBox;
	private final JTextField commentCharacterTextField;
	private final CharTextField quoteCharacterTextField;
	private final JLabel escapeCharacterLabel;
	private final CharTextField escapeCharacterTextField;

	private final JRadioButton commaButton;
	private final JRadioButton semicolonButton;
	private final JRadioButton tabButton;
	private final JRadioButton spaceButton;
	private final JRadioButton regexButton;
	private final JRadioButton nButton;
	private final JRadioButton ctrlAButton;
	private final JRadioButton customSeparatorButton;
	private final JTextField customSeparatorTextField;

	private final JTextField regexTextField;

	private DataTableModel dataModel = new DataTableModel();

	public SelectParserSettingsStep(ObsavoImportCSVConfigurationWizard parent, boolean external) {
		super(STEP_N, external ? STEP_KEY_EXTERNAL : STEP_KEY_IMPORT);

		// default to the configured general encoding, if any
		String encoding = "SYSTEM";
		String encodingProperty = ParameterService.getParameterValue("solrevex.general.encoding");
		if (encodingProperty != null) {
			encoding = encodingProperty;
		}
		encodingComboBox.setSelectedItem(encoding);
		encodingComboBox.setPreferredSize(new Dimension(encodingComboBox.getPreferredSize().width, 25));
		encodingComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				settingsChanged();
			}
		});

		skipCommentsBox = new JCheckBox("Skip Comments", true);
		useFirstRowAsColumnNamesBox = new JCheckBox("Use First Row as Column Names", true);
		useQuotesBox = new JCheckBox("Use Quotes", true);
		commentCharacterTextField = new JTextField("#");
		quoteCharacterTextField = new CharTextField('"');
		escapeCharacterLabel = new JLabel("Escape Character for Separator:");
		escapeCharacterTextField = new CharTextField('\\');
		commaButton = new JRadioButton("Comma \",\" ");
		semicolonButton = new JRadioButton("Semicolon \";\"");
		tabButton = new JRadioButton("Tab");
		spaceButton = new JRadioButton("Space");
		regexButton = new JRadioButton("Regular Expression");
		nButton = new JRadioButton("New Line \"\\n\"");
		ctrlAButton = new JRadioButton("Hive Default \"\\001\"");
		customSeparatorButton = new JRadioButton("Custom Separator");
		customSeparatorTextField = new JTextField();
		regexTextField = new JTextField(",\\s*|;\\s*");

		this.external = external;

		initialized = false;
		this.parent = parent;

		trimLinesBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				settingsChanged();
			}
		});

		skipCommentsBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commentCharacterTextField.setEnabled(skipCommentsBox.isSelected());
				settingsChanged();
			}
		});

		commentCharacterTextField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				settingsChanged();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		useFirstRowAsColumnNamesBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				settingsChanged();
			}
		});

		useQuotesBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				quoteCharacterTextField.setEnabled(useQuotesBox.isSelected());
				escapeCharacterTextField.setEnabled(useQuotesBox.isSelected());
				settingsChanged();
			}
		});

		quoteCharacterTextField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				settingsChanged();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		escapeCharacterTextField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				settingsChanged();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		customSeparatorTextField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				settingsChanged();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		ButtonGroup buttonGroup = new ButtonGroup();


		buttonGroup.add(commaButton);
		buttonGroup.add(semicolonButton);
		buttonGroup.add(spaceButton);
		buttonGroup.add(tabButton);
		if (external) {
			buttonGroup.add(ctrlAButton);
			buttonGroup.add(customSeparatorButton);
		} else {
			buttonGroup.add(regexButton);
		}

		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				regexTextField.setEnabled(regexButton.isSelected());
				customSeparatorTextField.setEnabled(customSeparatorButton.isSelected());
				settingsChanged();
			}
		};

		commaButton.addActionListener(listener);
		semicolonButton.addActionListener(listener);
		spaceButton.addActionListener(listener);
		tabButton.addActionListener(listener);
		ctrlAButton.addActionListener(listener);
		customSeparatorButton.addActionListener(listener);
		regexButton.addActionListener(listener);

		regexTextField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				settingsChanged();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		regexTextField.setEnabled(false);
		customSeparatorTextField.setEnabled(false);
		nButton.addActionListener(listener);
	}

	@Override
	protected JComponent getComponent() {

		JPanel parsingPanel = new JPanel(ButtonDialog.createGridLayout(1, 2));

		if (!external) {
			JPanel optionPanel = new JPanel(ButtonDialog.createGridLayout(4, 1));
			optionPanel.add(new JPanel(ButtonDialog.createGridLayout(1, 2)) {
				private static final long serialVersionUID = -1726235838693547187L;

				{
					this.add(new JLabel("File Encoding"));
					this.add(encodingComboBox);
				}
			});
			optionPanel.add(new JPanel(ButtonDialog.createGridLayout(1, 1)) {
				private static final long serialVersionUID = -1726235838693547187L;

				{
					this.add(trimLinesBox);
				}
			});
			optionPanel.add(new JPanel(ButtonDialog.createGridLayout(1, 2)) {
				private static final long serialVersionUID = -1726235838693547187L;

				{
					this.add(skipCommentsBox);
					this.add(commentCharacterTextField);
				}
			});
			optionPanel.add(new JPanel(ButtonDialog.createGridLayout(1, 1)) {
				private static final long serialVersionUID = -1726235838693547187L;

				{
					this.add(useFirstRowAsColumnNamesBox);
				}
			});
			optionPanel.setBorder(ButtonDialog.createTitledBorder("File Reading"));
			parsingPanel.add(optionPanel);

		} else {
			JPanel lineSeparationPanel = new JPanel(ButtonDialog.createGridLayout(2, 2));
			lineSeparationPanel.add(nButton);
			lineSeparationPanel.setBorder(ButtonDialog.createTitledBorder("Line Separation"));
			parsingPanel.add(lineSeparationPanel);
		}

		JPanel separationPanel;
		if (!external) {
			separationPanel = new JPanel(ButtonDialog.createGridLayout(5, 2));
			separationPanel.add(commaButton);
			separationPanel.add(spaceButton);
			separationPanel.add(semicolonButton);
			separationPanel.add(tabButton);
			separationPanel.add(regexButton);
			separationPanel.add(regexTextField);
			separationPanel.add(escapeCharacterLabel);
			separationPanel.add(escapeCharacterTextField);
			separationPanel.add(useQuotesBox);
			separationPanel.add(quoteCharacterTextField);
		} else {
			separationPanel = new JPanel(ButtonDialog.createGridLayout(4, 2));
			separationPanel.add(commaButton);
			separationPanel.add(spaceButton);
			separationPanel.add(semicolonButton);
			separationPanel.add(tabButton);
			separationPanel.add(ctrlAButton);
			separationPanel.add(new JPanel());
			separationPanel.add(customSeparatorButton);
			separationPanel.add(customSeparatorTextField);
		}

		separationPanel.setBorder(ButtonDialog.createTitledBorder("Column Separation"));
		parsingPanel.add(separationPanel);

		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.add(parsingPanel, BorderLayout.NORTH);
		ExtendedJTable previewTable = new ExtendedJTable(false, false, false);
		previewTable.setModel(dataModel);
		ExtendedJScrollPane dataPanel = new ExtendedJScrollPane(previewTable);
		dataPanel.setBorder(BorderFactory.createTitledBorder("Data Preview"));
		panel.add(dataPanel, BorderLayout.CENTER);
		initialized = true;
		return panel;
	}

	@Override
	protected boolean canProceed() {
		return true;
	}

	@Override
	protected boolean canGoBack() {
		return true;
	}

	private void settingsChanged() {

		if (initialized) {
			parent.csvSettings.getAttributes().clear();
		}

		parent.csvSettings.setTrimLines(trimLinesBox.isSelected());
		parent.csvSettings.setSkipComments(skipCommentsBox.isSelected());
		parent.csvSettings.setCommentChars(commentCharacterTextField.getText());
		parent.csvSettings.setUseFirstRow(useFirstRowAsColumnNamesBox.isSelected());

		if (commaButton.isSelected()) {
			parent.csvSettings.setColumnSeparator(',');
			parent.csvSettings.setUseRegexp(false);
		} else if (semicolonButton.isSelected()) {
			parent.csvSettings.setColumnSeparator(';');
			parent.csvSettings.setUseRegexp(false);
		} else if (spaceButton.isSelected()) {
			parent.csvSettings.setColumnSeparator(' ');
			parent.csvSettings.setUseRegexp(false);
		} else if (tabButton.isSelected()) {
			parent.csvSettings.setColumnSeparator('\t');
			parent.csvSettings.setUseRegexp(false);
		} else if (ctrlAButton.isSelected()) {
			parent.csvSettings.setColumnSeparator('\u0001');
			parent.csvSettings.setUseRegexp(false);
		} else if (customSeparatorButton.isSelected() && customSeparatorTextField.getText().length() > 0) {
			parent.csvSettings.setUseRegexp(true);
			parent.csvSettings.setRegexp(customSeparatorTextField.getText());
		} else if (external) {
			parent.csvSettings.setColumnSeparator(';');
			parent.csvSettings.setUseRegexp(false);
		} else {
			parent.csvSettings.setUseRegexp(true);
			parent.csvSettings.setRegexp(regexTextField.getText());
		}

        parent.csvSettings.setUseQuote(useQuotesBox.isSelected());
        parent.csvSettings.setQuoteChar(quoteCharacterTextField.getCharacter());
        parent.csvSettings.setEscapeChar(escapeCharacterTextField.getCharacter());
        parent.csvSettings.setEncoding(encodingComboBox.getSelectedItem().toString());

		dataModel.firstRowAsHeader = parent.csvSettings.isUseFirstRow();
		dataModel.columnNumber = 0;
		dataModel.rows.clear();

		Charset charset = com.solrevex.Process.getEncoding(parent.csvSettings.getEncoding());
		List<String[]> rows = ObsavoCSVParser.parseSampleWithoutTypes(parent.csvSettings, parent.dataSource.getSampleInputStream(charset), charset.name());
		int maxColumnNumber = 0;
		for (String[] row: rows) {
			if (row.length > maxColumnNumber) {
				maxColumnNumber = row.length;
			}
		}
		dataModel.columnNumber = maxColumnNumber;
		dataModel.rows.addAll(rows);
		dataModel.fireTableStructureChanged();
		dataModel.fireTableDataChanged();
	}

	private static class DataTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		boolean firstRowAsHeader = false;
		int columnNumber = 0;
		List<String[]> rows = new ArrayList<>();

		@Override
		public int getRowCount() {
			if (firstRowAsHeader) {
				return Math.max(rows.size() - 1, 0);
			} else {
				return rows.size();
			}
		}

		@Override
		public int getColumnCount() {
			return columnNumber;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			String[] row = null;
			if (firstRowAsHeader) {
				row = rows.get(rowIndex + 1);
			} else {
				row = rows.get(rowIndex);
			}
			if (columnIndex < row.length) {
				return row[columnIndex];
			} else {
				return "";
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int column) {
			String columnName = "att" + column;
			if (firstRowAsHeader && rows.size() > 0 && rows.get(0).length > column) {
				String firstRow = rows.get(0)[column];
				if (!firstRow.trim().isEmpty() && !firstRow.trim().equals("?")) {
					columnName = firstRow;
				}
			}
			return HiveStaticUtils.getCanonicalAttributeName(columnName);
		}
	}

	@Override
	protected boolean performEnteringAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		initialized = false;
		trimLinesBox.setSelected(parent.csvSettings.isTrimLines());
		skipCommentsBox.setSelected(parent.csvSettings.isSkipComments());
		commentCharacterTextField.setText(parent.csvSettings.getCommentChars());
		useFirstRowAsColumnNamesBox.setSelected(parent.csvSettings.isUseFirstRow());

        commaButton.setSelected(false);
        semicolonButton.setSelected(false);
        spaceButton.setSelected(false);
        tabButton.setSelected(false);
		ctrlAButton.setSelected(false);
		customSeparatorButton.setSelected(false);
		regexButton.setSelected(false);
		regexTextField.setText(parent.csvSettings.getRegexp());

		if (!external) {
			if (parent.csvSettings.getColumnSeparator() == '\u0001') {
				parent.csvSettings.setUseRegexp(false);
				parent.csvSettings.setColumnSeparator(';');
			}
			if (parent.csvSettings.isUseRegexp()) {
				regexButton.setSelected(true);
			} else if (parent.csvSettings.getColumnSeparator() == ',') {
				commaButton.setSelected(true);
			} else if (parent.csvSettings.getColumnSeparator() == ';') {
				semicolonButton.setSelected(true);
			} else if (parent.csvSettings.getColumnSeparator() == ' ') {
				spaceButton.setSelected(true);
			} else if (parent.csvSettings.getColumnSeparator() == '\t') {
				tabButton.setSelected(true);
			}
			quoteCharacterTextField.setCharacter(parent.csvSettings.getQuoteChar());
			escapeCharacterTextField.setCharacter(parent.csvSettings.getEscapeChar());
			parent.csvSettings.setUseQuote(useQuotesBox.isSelected());
		} else {
			if (parent.csvSettings.isUseRegexp()) {
				customSeparatorButton.setSelected(true);
				customSeparatorTextField.setText(parent.csvSettings.getRegexp());
			} else if (parent.csvSettings.getColumnSeparator() == '\u0001') {
				ctrlAButton.setSelected(true);
			} else if (parent.csvSettings.getColumnSeparator() == ',') {
				commaButton.setSelected(true);
			} else if (parent.csvSettings.getColumnSeparator() == ';') {
				semicolonButton.setSelected(true);
			} else if (parent.csvSettings.getColumnSeparator() == ' ') {
				spaceButton.setSelected(true);
			} else if (parent.csvSettings.getColumnSeparator() == '\t') {
				tabButton.setSelected(true);
			} else {
				parent.csvSettings.setColumnSeparator('\u0001');
				ctrlAButton.setSelected(true);
			}
			nButton.setSelected(true);
			parent.csvSettings.setUseQuote(false);
			parent.csvSettings.setSkipComments(false);
			parent.csvSettings.setTrimLines(false);
		}
		regexTextField.setEnabled(regexButton.isSelected());
		customSeparatorTextField.setEnabled(customSeparatorButton.isSelected());

		encodingComboBox.setSelectedItem(parent.csvSettings.getEncoding());

		if (!parent.dataSource.supportsFirstLineAsAttributesNames()) {
			parent.csvSettings.setUseFirstRow(false);
			useFirstRowAsColumnNamesBox.setEnabled(false);
			useFirstRowAsColumnNamesBox.setSelected(false);
		} else {
			useFirstRowAsColumnNamesBox.setEnabled(true);
		}


		settingsChanged();

		initialized = true;
		return true;
	}

	@Override
	protected boolean performLeavingAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {

		if (parent.csvSettings.getAttributes().size() == 0) {
			for (int i = 0; i < dataModel.columnNumber; i++) {
				ObsavoAttribute a = new ObsavoAttribute();
				String columnName = "att" + i;
				if (parent.csvSettings.isUseFirstRow() && dataModel.rows.size() > 0 && dataModel.rows.get(0).length > i) {
					String firstRow = dataModel.rows.get(0)[i];
					if (!firstRow.trim().isEmpty() && !firstRow.trim().equals("?")) {
						columnName = firstRow;
					}
				}
				a.setName(HiveStaticUtils.getCanonicalAttributeName(columnName));
				a.setType(ObsavoDataType.STRING);
				parent.csvSettings.getAttributes().add(a);
			}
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
		return "importwizard.metadata";
	}
}
