/*
 * Wizard step that shows a sample of the CSV input in a table whose headers edit the per-column
 * attributes held in the wizard's csvSettings. Entering the step reparses the sample into the
 * shared DataTableModel. When moving forward, it also starts a background guess of column types,
 * which writes the types back into csvSettings and then refreshes the table on the event thread.
 * Two buttons run the guess and a plain reparse again, and each shows a cancel label while its
 * worker runs. The header editors are rebuilt after each structural refresh so column i stays
 * bound to attribute i.
 */
package eu.obsavo.io.wizard.steps;

import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.table.EditableTableHeader;
import com.solrevex.gui.tools.table.EditableTableHeaderColumn;

import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.ObsavoCSVParser;
import eu.obsavo.io.ObsavoDataType;
import eu.obsavo.io.wizard.ObsavoAbstractWizard;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;
import eu.obsavo.io.wizard.ObsavoWizardStep;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class SelectAttributeTypeStep extends ObsavoWizardStep {
	public static final int STEP_N = 3;
	public static final String STEP_KEY = "importwizard.metadata";

	ObsavoImportCSVConfigurationWizard parent = null;

	@Override
	protected JComponent getComponent() {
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

	/**
	 * Makes JButton's protected configurePropertiesFromAction callable from this step, so a button
	 * can take the text and look of another action. Only those properties change, not the action
	 * the button fires, which is enough here because each pair of actions calls the same toggle
	 * method.
	 */
	private static class ReconfigurableButton extends JButton {

		private static final long serialVersionUID = 1L;

		private ReconfigurableButton(final Action action) {
			super(action);
		}

		@Override
		protected void configurePropertiesFromAction(final Action a) {
			super.configurePropertiesFromAction(a);
		}
	}

	/**
	 * The guess action and its cancel counterpart both call toggleGuessValueTypes, so the
	 * isGuessing flag, not the action clicked, decides what happens.
	 */
	private Action guessValueTypes = new ResourceAction("wizard.guess_value_types") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			toggleGuessValueTypes();
		}
	};

	private Action cancelGuessValueTypes = new ResourceAction("wizard.abort_guess_value_types") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			toggleGuessValueTypes();
		}
	};

	private Action reparseValueTypes = new ResourceAction("wizard.obsavo_reparse_value_types") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			toggleReparseValueTypes();
		}
	};

	private Action cancelReParseValueTypes = new ResourceAction("wizard.obsavo_cancel_reparse_value_types") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			toggleReparseValueTypes();
		}
	};

	private ReconfigurableButton guessButton = new ReconfigurableButton(guessValueTypes);

	private ReconfigurableButton reparseButton = new ReconfigurableButton(reparseValueTypes);

	private JPanel panel = new JPanel(new BorderLayout());

	private ExtendedJTable dataTable = null;
	private JScrollPane tableScrollPane;


	public SelectAttributeTypeStep(ObsavoImportCSVConfigurationWizard parent) {
		super(STEP_N, STEP_KEY);
		this.parent = parent;
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(guessButton);
		buttonPanel.add(reparseButton);
		panel.add(buttonPanel, BorderLayout.NORTH);
		// Placeholder of 500 by 500 pixels that fills the scroll pane until changeTableHeader puts
		// the table into the viewport.
		JLabel dummy = new JLabel("-");
		dummy.setPreferredSize(new Dimension(500, 500));
		dummy.setMinimumSize(new Dimension(500, 500));
		tableScrollPane = new JScrollPane(dummy, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		panel.add(tableScrollPane, BorderLayout.CENTER);
		dataTable = new ExtendedJTable(false, false, false);
		dataTable.setModel(dataModel);
		changeTableHeader();
	}

	@Override
	protected boolean performEnteringAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		// update table model
		dataModel.firstRowAsHeader = parent.csvSettings.isUseFirstRow();
		dataModel.columnNumber = 0;
		dataModel.rows.clear();
		Charset charset = com.solrevex.Process.getEncoding(parent.csvSettings.getEncoding());
		List<String[]> rows = ObsavoCSVParser.parseSample(parent.csvSettings, parent.dataSource.getSampleInputStream(charset), charset.name());
		int maxColumnNumber = 0;
		for (String[] row : rows) {
			if (row.length > maxColumnNumber) {
				maxColumnNumber = row.length;
			}
		}
		dataModel.columnNumber = maxColumnNumber;
		dataModel.rows.addAll(rows);
		// The structure event lets the table rebuild its columns for the new count, and the header
		// is reinstalled in a later event so it binds to those columns.
		dataModel.fireTableStructureChanged();
		dataModel.fireTableDataChanged();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				changeTableHeader();
			}
		});

		// Types are guessed only when arriving from the previous step, so coming back from a later
		// step keeps the current attribute types.
		if (direction == ObsavoAbstractWizard.ObsavoWizardStepDirection.FORWARD) {
			guessValueTypes();
		}

		return true;
	}

	@Override
	protected boolean performLeavingAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		return true;
	}

	private boolean isGuessing = false;

	/**
	 * The first click starts a guess and shows the cancel label. A click while guessing flips the
	 * flag back and disables the button until the worker re-enables it and restores the guess
	 * label.
	 */
	private void toggleGuessValueTypes() {
		isGuessing = !isGuessing;
		if (isGuessing) {
			guessButton.configurePropertiesFromAction(cancelGuessValueTypes);
			guessValueTypes();
		} else {
			guessButton.setEnabled(false);
		}
	}

	/**
	 * Every column starts at BIGINT unless its attribute is already SKIP, and then widens with
	 * each non-empty cell. A cell that fails Long.parseLong moves the column to DOUBLE, and one
	 * that also fails Double.parseDouble moves it to STRING; no later cell narrows it back. Cells
	 * 12, 3.5, abc end as STRING, while 12, blank, 7 stays BIGINT, as does a column of only
	 * blanks.
	 */
	private void guessValueTypes() {
		new Thread() {

			@Override
			public void run() {
				Charset charset = com.solrevex.Process.getEncoding(parent.csvSettings.getEncoding());
				List<String[]> rows = ObsavoCSVParser.parseSampleWithoutTypes(parent.csvSettings,
						parent.dataSource.getSampleInputStream(charset), charset.name());
				// The array is sized by the attribute list, not by the sample, so cells beyond
				// that list are ignored and missing cells are skipped by the length check below.
				ObsavoDataType[] candidateTypes = new ObsavoDataType[parent.csvSettings.getAttributes().size()];
				for (int i = 0; i < parent.csvSettings.getAttributes().size(); i++) {
					if (parent.csvSettings.getAttributes().get(i).getType() == ObsavoDataType.SKIP) {
						candidateTypes[i] = ObsavoDataType.SKIP;
					} else {
						candidateTypes[i] = ObsavoDataType.BIGINT;
					}
				}
				for (int i = 0; i < rows.size(); i++) {
					if (i == 0 && parent.csvSettings.isUseFirstRow()) {
						// skip first row that will be the header
						continue;
					}
					String[] row = rows.get(i);
					for (int j = 0; j < candidateTypes.length; j++) {
						if (candidateTypes[j] == ObsavoDataType.SKIP) {
							continue;
						}
						if (row.length <= j || row[j].equals("")) {
							continue;
						}
						if (candidateTypes[j] == ObsavoDataType.BIGINT) {
							try {
								Long.parseLong(row[j]);
							} catch (NumberFormatException e) {
								candidateTypes[j] = ObsavoDataType.DOUBLE;
							}
						}
						if (candidateTypes[j] == ObsavoDataType.DOUBLE) {
							try {
								Double.parseDouble(row[j]);
							} catch (NumberFormatException e) {
								candidateTypes[j] = ObsavoDataType.STRING;
							}
						}
					}
				}
				// Types are written into csvSettings before the refresh is posted, so the rebuilt
				// headers show the guessed types.
				for (int i = 0; i < candidateTypes.length; i++) {
					parent.csvSettings.getAttributes().get(i).setType(candidateTypes[i]);
				}
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// update table model
						dataModel.firstRowAsHeader = parent.csvSettings.isUseFirstRow();
						dataModel.columnNumber = 0;
						dataModel.rows.clear();
						Charset charset = com.solrevex.Process.getEncoding(parent.csvSettings.getEncoding());
						List<String[]> rows = ObsavoCSVParser.parseSample(parent.csvSettings, parent.dataSource
								.getSampleInputStream(charset), charset.name());
						int maxColumnNumber = 0;
						for (String[] row : rows) {
							if (row.length > maxColumnNumber) {
								maxColumnNumber = row.length;
							}
						}
						dataModel.columnNumber = maxColumnNumber;
						dataModel.rows.addAll(rows);
						dataModel.fireTableDataChanged();
						changeTableHeader();
					}
				});
				// These lines reset the button and the flag once the refresh is posted, which also
				// clears a cancel request made while the guess ran.
				guessButton.setEnabled(true);
				guessButton.configurePropertiesFromAction(guessValueTypes);
				isGuessing = false;
			}
		}.start();
	}

	private boolean isReParsing = false;

	private void toggleReparseValueTypes() {
		isReParsing = !isReParsing;
		if (isReParsing) {
			reparseButton.configurePropertiesFromAction(cancelReParseValueTypes);
			reparseValueTypes();

		} else {
			reparseButton.setEnabled(false);
		}
	}

	/**
	 * Parses the sample and finds the widest row on a worker thread, then on the event thread
	 * swaps the rows and column count into the model and restores the button.
	 */
	private void reparseValueTypes() {
		new Thread() {

			@Override
			public void run() {
				Charset charset = com.solrevex.Process.getEncoding(parent.csvSettings.getEncoding());
				final List<String[]> rows = ObsavoCSVParser.parseSample(parent.csvSettings, parent.dataSource.getSampleInputStream(charset), charset.name());

				int maxColumnNumber = 0;
				for (String[] row : rows) {
					if (row.length > maxColumnNumber) {
						maxColumnNumber = row.length;
					}
				}
				final int newColumnNumber = maxColumnNumber;
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// update table model
						dataModel.firstRowAsHeader = parent.csvSettings.isUseFirstRow();
						dataModel.rows.clear();
						dataModel.columnNumber = newColumnNumber;
						dataModel.rows.addAll(rows);
						dataModel.fireTableDataChanged();
						reparseButton.setEnabled(true);
						reparseButton.configurePropertiesFromAction(reparseValueTypes);
						isReParsing = false;
					}
				});
			}

		}
		.start();
	}

	/**
	 * Table model over raw parsed rows. The step sets columnNumber rather than the model deriving
	 * it, and rows shorter than that count show empty cells.
	 */
	static class DataTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		boolean firstRowAsHeader = false;

		int columnNumber = 0;

		List<String[]> rows = new ArrayList<String[]>();
		
		@Override
		public int getRowCount()
		{
			// With a header row, row 0 is left out of the body, and max keeps the count at 0 for
			// an empty sample instead of -1.
			if (firstRowAsHeader)
				return Math.max(rows.size()-1, 0);
			else
				return rows.size();
		}

		@Override
		public int getColumnCount()
		{
			return columnNumber;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			String[] row = null;
			// View row i maps to rows[i+1] when the first row is the header.
			if (firstRowAsHeader) 
				row = rows.get(rowIndex+1);
			else 
				row = rows.get(rowIndex);
			if (columnIndex < row.length)
				return row[columnIndex];
			else
				return "";
		}

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            return String.class;
        }

		@Override
		public String getColumnName(int column) {
			// Falls back to att plus the index, such as att2, when there is no header row, the
			// header row is too short, or its cell is blank or a lone question mark. Either name
			// then passes through getCanonicalAttributeName.
			String columnName = "att" + column;
			if (firstRowAsHeader && rows.size() > 0 && rows.get(0).length > column) {
				String firstRow = rows.get(0)[column];
				// empty or ?
				if (!firstRow.trim().isEmpty() && !firstRow.trim().equals("?")) {
					columnName = firstRow;
				}
			}
			return HiveStaticUtils.getCanonicalAttributeName(columnName);
		}

    };

	DataTableModel dataModel = new DataTableModel(); 

	/**
	 * Installs a new editable header and binds column i to attribute i of csvSettings, so the
	 * attribute list needs at least as many entries as the table has columns. Separate editor and
	 * renderer instances are used, and for external sources both have their select check boxes
	 * disabled. Reordering is off so header positions keep matching attribute indexes.
	 */
	private void changeTableHeader() {
		TableColumnModel columnModel = dataTable.getColumnModel();
		dataTable.setTableHeader(new EditableTableHeader(columnModel));
		ObsavoAttributeTableHeaderCellEditor headerEditor = new ObsavoAttributeTableHeaderCellEditor();
		ObsavoAttributeTableHeaderCellEditor headerRenderer = new ObsavoAttributeTableHeaderCellEditor();
		if (parent.dataSource.isExternal()) {
			headerEditor.disableSelectCheckBoxes();
			headerRenderer.disableSelectCheckBoxes();
		}
		for (int i = 0; i < dataTable.getColumnCount(); i++)
		{
			EditableTableHeaderColumn col = (EditableTableHeaderColumn) dataTable.getColumnModel().getColumn(i);
			col.setHeaderValue(parent.csvSettings.getAttributes().get(i));
			col.setHeaderRenderer(headerRenderer);
			col.setHeaderEditor(headerEditor);
		}
		dataTable.getTableHeader().setReorderingAllowed(false);
		tableScrollPane.setViewportView(dataTable);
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
		return parent.dataSource.isExternal() ? "csv_parsing_external" : "csv_parsing_import";
	}

	@Override
	protected String nextKey() {
		return "obsavo_selectoutputformat";
	}

}
