// Stand-in for the host application: a check box editing a connection parameter's value "true"/"false" (kept in both
// directions), enabled while the parameter is enabled and the connection editable.
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

import javax.swing.JCheckBox;

public class ConnectionParameterCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	public ConnectionParameterCheckBox(ConnectionParameterModel parameter) {
		this(null, parameter);
	}

	/** With the connection type, the box is labelled with the parameter's label. */
	public ConnectionParameterCheckBox(String type, ConnectionParameterModel parameter) {
		super(type == null ? null : ConnectionParameterLabel.getLabelText(type, parameter), Boolean.parseBoolean(parameter.getValue()));
		setEnabled(parameter.isEnabled() && parameter.isEditable());
		parameter.enabledProperty().addListener((observable, oldValue, newValue) -> setEnabled(newValue && parameter.isEditable()));
		parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (isSelected() != Boolean.parseBoolean(newValue)) {
				setSelected(Boolean.parseBoolean(newValue));
			}
		});
		addItemListener(e -> parameter.setValue(String.valueOf(isSelected())));
	}
}
