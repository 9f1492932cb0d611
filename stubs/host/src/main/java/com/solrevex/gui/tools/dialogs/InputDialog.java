// Stand-in for the host application: asks for a text ("gui.dialog.input.<key>.title/.message"); OK stays disabled
// while the validator reports an error, which is shown below the field.
package com.solrevex.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InputDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField textField;

	public InputDialog(Window owner, String key, String text, InputValidator<String> validator, Object... arguments) {
		super(owner, "input." + key, ModalityType.APPLICATION_MODAL, arguments);
		textField = new JTextField(text, 30);
		JLabel errorLabel = new JLabel(" ");
		errorLabel.setForeground(Color.RED);
		JButton okButton = makeOkButton();
		Runnable check = () -> {
			String error = validator != null ? validator.validateInput(textField.getText()) : null;
			okButton.setEnabled(error == null);
			errorLabel.setText(error == null ? " " : error);
		};
		textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				check.run();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				check.run();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				check.run();
			}
		});
		check.run();
		JPanel center = new JPanel(new BorderLayout());
		center.add(textField, BorderLayout.NORTH);
		center.add(errorLabel, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		layoutDefault(center, okButton, makeCancelButton());
	}

	public String getInputText() {
		return textField.getText();
	}
}
