package eu.obsavo.gui;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JScrollPane;

/**
 * This dialog can be used to edit / create a list of string value tuples
 * with an add and a remove button. The values are stored in a table and are
 * written back to the given parameter list when the dialog is confirmed.
 * 
 *
 */
public class ObsavoListPropertyDialog extends ButtonDialog {

	private static final long serialVersionUID = -2376019408887490372L;

	private final String typeKey;

	private final String typeDescription;

	private boolean ok = false;

	private final ObsavoListPropertyTable listPropertyTable;
	private final List<String[]> parameterList;

	public ObsavoListPropertyDialog(String typeKey, String typeDescription, String[] columnNames,
			List<String[]> parameterList) {
		// The "parameter.list" key selects the resources read back through getKey() in
		// getInfoText.
		super("parameter.list", true, new Object[0]);
		this.parameterList = parameterList;

		this.typeKey = typeKey;
		this.typeDescription = typeDescription;

		listPropertyTable = new ObsavoListPropertyTable(columnNames, parameterList);
		// An empty list gets one blank row so there is something to edit at once.
		if (listPropertyTable.isEmpty()) {
			listPropertyTable.addRow();
		}

		JScrollPane scrollPane = new ExtendedJScrollPane(listPropertyTable);
		scrollPane.setBorder(createBorder());

		layoutDefault(scrollPane, 1,
				new AbstractButton[] {
						new JButton(new ResourceAction("list.add_row") {

							private static final long serialVersionUID = 1L;

							@Override
							public void loggedActionPerformed(ActionEvent e) {
								listPropertyTable.addRow();
							}
						}), new JButton(new ResourceAction("list.remove_row") {

							private static final long serialVersionUID = 1L;

							@Override
							public void loggedActionPerformed(ActionEvent e) {
								listPropertyTable.removeSelected();
							}
						}), makeOkButton("list_property_dialog_apply"), makeCancelButton() });

		// Puts the cursor where the user is most likely to continue typing.
		listPropertyTable.requestFocusForLastEditableCell();
	}

	@Override
	protected void ok() {
		this.ok = true;
		// Ends any cell edit first so the value still being typed is included in what is stored.
		listPropertyTable.stopEditing();
		// The caller's list is written only here. Cancel disposes without storing.
		listPropertyTable.storeParameterList(parameterList);
		dispose();
	}

	@Override
	protected void cancel() {
		this.ok = false;
		dispose();
	}

	@Override
	protected String getInfoText() {
		// Underscores in typeKey are shown as spaces, e.g. "key_value" becomes "key value".
		// typeDescription is inserted into the HTML as given.
		return "<html>" + I18N.getMessage(I18N.getGUIBundle(), getKey() + ".title") + ": <b>"
				+ typeKey.replace("_", " ") + "</b><br/>" + typeDescription + "</html>";
	}

	@Override
	protected String getDialogTitle() {
		return super.getDialogTitle() + ": " + typeKey.replace("_", " ");
	}

	/**
	 * True when the dialog was closed through its apply button.
	 */
	public boolean isOk() {
		return ok;
	}
}
