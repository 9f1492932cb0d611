// Stand-in for the host application: the editor panel of a connection: one tab per parameter group, its content from
// getComponentForGroup. The panel edits a ConnectionModel; getConnectionModel().asConnectionInformation() gives the result.
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;


public abstract class AbstractConnectionGUI extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final ConnectionModel connectionModel;
	private final Window parentDialog;

	protected AbstractConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(new BorderLayout());
		this.parentDialog = parent;
		this.connectionModel = new ConnectionModel(connection, location, editable);
		JTabbedPane tabs = new JTabbedPane();
		for (ConnectionParameterGroupModel group : new ArrayList<>(connectionModel.getParameterGroups())) {
			String title = I18N.getMessageOrNull(I18N.getGUIBundle(),
					"gui.label.connection.group." + connectionModel.getType() + "." + group.getName() + ".label");
			tabs.addTab(title != null ? title : group.getName(), getComponentForGroup(group, connectionModel));
		}
		add(tabs, BorderLayout.CENTER);
	}

	protected abstract JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel);

	public ConnectionModel getConnectionModel() {
		return connectionModel;
	}

	/** The window the editor is shown in. */
	public Window getParentDialog() {
		return parentDialog;
	}

	/**
	 * The component with an information mark after it whose tool tip is the parameter's tip
	 * ("gui.label.connection.parameter.<type>.<group>.<name>.tip"); the component alone if there is no tip.
	 */
	protected JComponent addInformationIcon(JComponent component, String type, ConnectionParameterModel parameter, Window dialog) {
		String tip = I18N.getMessageOrNull(I18N.getGUIBundle(),
				"gui.label.connection.parameter." + type + "." + parameter.getGroupName() + "." + parameter.getName() + ".tip");
		if (tip == null) {
			return component;
		}
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(component, BorderLayout.CENTER);
		JLabel information = new JLabel("(?)");
		information.setToolTipText(tip);
		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalStrut(4));
		box.add(information);
		panel.add(box, BorderLayout.EAST);
		return panel;
	}
}
