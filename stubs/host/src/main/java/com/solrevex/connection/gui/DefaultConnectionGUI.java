// Stand-in for the host application: the default connection editor: per group, a form with a label and a text field
// (with its information mark) for each parameter; subclasses change the parts through the protected methods.
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.repository.RepositoryLocation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DefaultConnectionGUI extends AbstractConnectionGUI {

	private static final long serialVersionUID = 1L;

	public DefaultConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 8, 4, 8);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		for (ConnectionParameterModel parameter : groupModel.getParameters()) {
			gbc.gridx = 0;
			gbc.weightx = 0;
			panel.add(getParameterLabelComponent(connectionModel.getType(), parameter), gbc);
			gbc.gridx = 1;
			gbc.weightx = 1;
			panel.add(wrapInformationIcon(connectionModel, parameter, getParameterInputComponent(connectionModel.getType(), parameter)), gbc);
		}
		gbc.gridx = 0;
		gbc.weighty = 1;
		panel.add(new JLabel(), gbc);
		return panel;
	}

	/** The parameters a value provider may inject (all of the group). */
	public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
		return new ArrayList<>(group.getParameters());
	}

	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		return new ConnectionParameterTextField(type, parameter);
	}

	protected JComponent getParameterLabelComponent(String type, ConnectionParameterModel parameter) {
		return new ConnectionParameterLabel(type, parameter);
	}

	protected JComponent wrapInformationIcon(ConnectionModel connectionModel, ConnectionParameterModel parameter, JComponent component) {
		return addInformationIcon(component, connectionModel.getType(), parameter, getParentDialog());
	}

	/** The component, shown only while the parameter is enabled. */
	protected JComponent visibilityWrapper(JComponent component, ConnectionParameterModel parameter) {
		component.setVisible(parameter.isEnabled());
		parameter.enabledProperty().addListener((observable, oldValue, newValue) -> {
			component.setVisible(newValue);
			revalidate();
		});
		return component;
	}
}
