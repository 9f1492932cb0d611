package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.dialogs.ButtonDialog;

import java.awt.Window;

/**
 * A {@link ButtonDialog} without the information text on top: only its component and buttons.
 */
public abstract class ButtonDialogWithoutInfoPanel extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	public ButtonDialogWithoutInfoPanel(Window owner, String key, ModalityType modalityType, Object... arguments) {
		super(owner, key, modalityType, arguments);
	}

	/**
	 * No text, so the default layout leaves out the information panel.
	 */
	@Override
	protected String getInfoText() {
		return "";
	}

	/**
	 * Closes the dialog without confirming it, as cancel does.
	 */
	protected void close() {
		cancel();
	}
}
