// Stand-in for the host application: a text field editing a connection parameter's value (kept in both directions),
// enabled while the parameter is enabled and the connection editable.
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ConnectionParameterTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public ConnectionParameterTextField(ConnectionParameterModel parameter) {
		super(parameter.getValue());
		setEditable(parameter.isEditable());
		setEnabled(parameter.isEnabled());
		parameter.enabledProperty().addListener((observable, oldValue, newValue) -> setEnabled(newValue));
		parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (!Objects.equals(getText(), newValue == null ? "" : newValue)) {
				setText(newValue);
			}
		});
		getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}

			private void changed() {
				if (!Objects.equals(getText(), parameter.getValue() == null ? "" : parameter.getValue())) {
					parameter.setValue(getText());
				}
			}
		});
	}

	/** The type (of the connection) is not needed by a plain text field. */
	public ConnectionParameterTextField(String type, ConnectionParameterModel parameter) {
		this(parameter);
	}
}
