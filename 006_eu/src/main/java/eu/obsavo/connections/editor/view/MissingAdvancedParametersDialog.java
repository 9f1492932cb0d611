/*
 * Error dialog about advanced parameters that a tab requires, with an extra "addentries" button
 * placed first. Pressing the button adds or enables the listed parameters in the tab's advanced
 * parameter table, then closes the dialog. On close, a warning issue is attached to that table. If
 * the button was used, the warning marks the affected rows; if not, it lists the key/value pairs
 * that still need to be added. The fields sizeBefore and disabledRowNumbers carry the button's
 * outcome into close.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ExtendedErrorDialog;

import eu.obsavo.connections.KeyValueEnableElement;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.KeyValueEnabledTableModel;
import eu.obsavo.connections.editor.model.issues.AdvancedParameterIssue;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.model.issues.MissingAdvancedParameterIssue;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;
import eu.obsavo.connections.editor.model.tabs.TabKey;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MissingAdvancedParametersDialog extends ExtendedErrorDialog {

	private static final long serialVersionUID = -3226401772101629750L;

	private final ConnectionEditorModel model;

	private final TabKey tabKey;

	private final MissingAdvancedParameterIssue mapi;
	/**
	 * A value of -1 means the add action never ran; close uses this to choose between the two
	 * warnings.
	 */
	private int sizeBefore = -1;
	private List<Integer> disabledRowNumbers;

	public MissingAdvancedParametersDialog(Window owner, ConnectionEditorModel model, TabKey tabKey, MissingAdvancedParameterIssue mapi) {
		super(owner, mapi.getDialogKey(), (String) null, mapi.getDialogArguments());
		this.model = model;
		this.tabKey = tabKey;
		this.mapi = mapi;
		this.disabledRowNumbers = new ArrayList<>();
	}

	@Override
	protected JPanel makeButtonPanel(AbstractButton... buttons) {
		Action addEntriesAction = new ResourceAction("addentries") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				ConnectionEditorTabModel tabModel = model.getTab(tabKey);
				KeyValueEnabledTableModel kvetModel = tabModel.getAdvancedParameterTableModel();
				// Records the row count before anything is added, so close can treat every row
				// from this index on as new.
				sizeBefore = kvetModel.getRowCount();
				Integer focusInRow = null;
				for (KeyValueEnableElement kvee : mapi.getProperties()) {
					if (kvee.enabled) {
						// An enabled entry becomes a new, enabled row; a null value is stored as
						// an empty string.
						kvetModel.addRow(new KeyValueEnableElement(kvee.key, kvee.value == null ? "" : kvee.value, true));
						if (focusInRow == null) {
							focusInRow = kvetModel.getRowCount() - 1;
						}
					} else {
						// A disabled entry is enabled and looked up in the table data by indexOf.
						// Only rows with an empty value are kept for the warning.
						kvee.enabled = true;
						int index = kvetModel.getData().indexOf(kvee);
						if (kvee.value == null || kvee.value.isEmpty()) {
							disabledRowNumbers.add(index);
						}
						if (focusInRow == null) {
							focusInRow = index;
						}
					}
				}
				close();
			};
		};
		JButton addEntriesButton = new JButton(addEntriesAction);

		List<AbstractButton> buttonList = new ArrayList<>(Arrays.asList(buttons));
		// Index 0 puts the add button before the buttons supplied by the superclass.
		buttonList.add(0, addEntriesButton);

		return super.makeButtonPanel(buttonList.toArray(new AbstractButton[0]));
	}

	@Override
	protected void close() {
		// add issues
		if (sizeBefore >= 0) {
			List<Integer> newRowNumbers = new ArrayList<>();
			// Example: 3 rows before and 2 added gives new rows 3 and 4; the re-enabled rows with
			// empty values are appended after them.
			for (int i = sizeBefore; i < model.getTab(tabKey).getAdvancedParameterTableModel().getRowCount(); i++) {
				newRowNumbers.add(Integer.valueOf(i));
			}
			newRowNumbers.addAll(disabledRowNumbers);

			// Collecting into a set removes duplicate keys, so their order in the joined text such
			// as 'a','b' is not fixed.
			String keysList = String.join(",", mapi.getProperties().stream().map(kvee -> String.format("'%s'", kvee.key)).collect(Collectors.toSet()));
			AdvancedParameterIssue warn = new AdvancedParameterIssue(ConnectionFieldIssue.Level.WARNING, newRowNumbers, "added", keysList);
			model.getTab(tabKey).getAdvancedParameterTableModel().addIssue(warn);
		} else {
			String keysList = String.join(",",
					mapi.getProperties().stream().map(kvee -> String.format("'%s'='%s'", kvee.key, kvee.value)).collect(Collectors.toSet()));
			// Row -1 points the warning at no particular row; the text lists the pairs as
			// 'key'='value'.
			AdvancedParameterIssue warn = new AdvancedParameterIssue(ConnectionFieldIssue.Level.WARNING, Integer.valueOf(-1), "need_to_add", keysList);
			model.getTab(tabKey).getAdvancedParameterTableModel().addIssue(warn);
		}

		// The issue is added before the superclass closes the dialog.
		super.close();
	}
}
