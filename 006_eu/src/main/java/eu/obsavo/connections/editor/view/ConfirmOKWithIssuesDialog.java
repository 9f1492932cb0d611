package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.dialogs.ButtonDialog;

import java.awt.Window;

/**
 * Asks whether a connection with warnings is used anyway. OK accepts (closes) the connection
 * editor, if one is given, and this dialog; cancel only closes this dialog.
 */
public class ConfirmOKWithIssuesDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final ConnectionEditorDialog editorDialog;

	/**
	 * @param editorDialog the editor to accept on OK, or null
	 * @param showAskAgainCheckbox kept for the form of the host's confirm dialogs; no such check box is shown
	 */
	public ConfirmOKWithIssuesDialog(Window owner, ConnectionEditorDialog editorDialog, boolean showAskAgainCheckbox) {
		super(owner, "connection_ok_with_issues");
		this.editorDialog = editorDialog;
		layoutDefault(null, makeOkButton(), makeCancelButton());
	}

	@Override
	protected void ok() {
		if (editorDialog != null) {
			editorDialog.accept(true);
		}
		super.ok();
	}
}
