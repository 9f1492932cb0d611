// Stand-in for the host application: the label of a connection parameter, from the GUI texts
// ("gui.label.connection.parameter.<type>.<group>.<name>.label"), else the parameter's name.
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.tools.I18N;

import javax.swing.JLabel;

public class ConnectionParameterLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public ConnectionParameterLabel(String type, ConnectionParameterModel parameter) {
		super(getLabelText(type, parameter));
		setEnabled(parameter.isEnabled());
		parameter.enabledProperty().addListener((observable, oldValue, newValue) -> setEnabled(newValue));
	}

	static String getLabelText(String type, ConnectionParameterModel parameter) {
		String text = I18N.getMessageOrNull(I18N.getGUIBundle(),
				"gui.label.connection.parameter." + type + "." + parameter.getGroupName() + "." + parameter.getName() + ".label");
		return text != null ? text : parameter.getName();
	}
}
