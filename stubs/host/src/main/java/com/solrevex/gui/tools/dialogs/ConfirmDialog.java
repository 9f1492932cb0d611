// Stand-in for the host application: a question with the buttons of a JOptionPane mode (YES_NO_OPTION,
// YES_NO_CANCEL_OPTION, OK_CANCEL_OPTION); getReturnOption() gives the JOptionPane answer (CLOSED_OPTION when
// closed otherwise). Texts: "gui.dialog.confirm.<key>.title/.message".
package com.solrevex.gui.tools.dialogs;

import com.solrevex.gui.tools.ResourceAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;

public class ConfirmDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private int returnOption = JOptionPane.CLOSED_OPTION;

	public ConfirmDialog(Window owner, String key, int mode, boolean showAskAgainCheckbox, Object... arguments) {
		super(owner, "confirm." + key, ModalityType.APPLICATION_MODAL, arguments);
		Collection<AbstractButton> buttons = new ArrayList<>();
		if (mode == JOptionPane.OK_CANCEL_OPTION) {
			buttons.add(answerButton("ok", JOptionPane.OK_OPTION));
		} else {
			buttons.add(answerButton("yes", JOptionPane.YES_OPTION));
			buttons.add(answerButton("no", JOptionPane.NO_OPTION));
		}
		if (mode != JOptionPane.YES_NO_OPTION) {
			buttons.add(answerButton("cancel", JOptionPane.CANCEL_OPTION));
		}
		layoutDefault(null, buttons);
	}

	private JButton answerButton(String i18nKey, int option) {
		return new JButton(new ResourceAction(i18nKey) {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				returnOption = option;
				wasConfirmed = option == JOptionPane.YES_OPTION;
				dispose();
			}
		});
	}

	public int getReturnOption() {
		return returnOption;
	}
}
