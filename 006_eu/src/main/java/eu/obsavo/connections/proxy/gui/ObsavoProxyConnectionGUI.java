/*
 * Builds the Swing form for the proxy connection's parameter groups: getComponentForGroup lays out
 * a two-column grid, labels on the left and editors on the right, and dispatches by group name to
 * a Setup or TLSTrust builder. Editors are wrapped with information icons, and disableWrapper ties
 * a field's enabled state to a checkbox parameter, so credential fields follow Use_Token and
 * keystore fields follow Use_SSL. fileSelectionComponent stores only the chosen file's name in the
 * parameter and keeps the connection model's list of other files in step, adding the chosen path
 * and dropping the previous one by file name.
 */
package eu.obsavo.connections.proxy.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.repository.RepositoryLocation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.beans.value.ChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * GUI definition for the Obsavo Proxy connection
 *
 */
public class ObsavoProxyConnectionGUI extends AbstractConnectionGUI {

	public static final int RP_VERTICAL_COMPONENT_SPACING = 5;

	/**
	 * Constructor required tab GUI
	 *
	 * @param parent
	 * 		the parent
	 * @param connection
	 * 		the connection information object
	 * @param location
	 * 		the location of the connection
	 * @param editable
	 * 		if the information is editable
	 */
	public ObsavoProxyConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}

	/**
	 * Returns the updated component for the Obsavo Proxy
	 */
	protected JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		// The outer panel stacks the group grid above an empty filler in a single column, so the
		// fields stay at the top left.
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		// A top inset of 15 and side insets of 32 pad the group grid from the panel edges.
		gbc.insets = new Insets(15, 32, 0, 32);
		JPanel components = new JPanel(new GridBagLayout());
		GridBagConstraints left = new GridBagConstraints();
		GridBagConstraints right = new GridBagConstraints();
		// Only the right column takes extra width, so labels keep their natural size and editors
		// stretch.
		right.weightx = 1.0;
		left.insets = new Insets(0,0,12, 16);
		left.fill = GridBagConstraints.HORIZONTAL;
		right.fill = GridBagConstraints.HORIZONTAL;
		right.insets = new Insets(0,0,12,0);
		left.gridwidth = 1;
		// REMAINDER ends the row after each right cell, so every add to left followed by an add to
		// right forms exactly one row.
		right.gridwidth = GridBagConstraints.REMAINDER;
		left.gridx = 0;
		right.gridx = 1;

		// Any other group name falls through, leaving the grid empty so the group shows only the
		// filler.
		switch (groupModel.getName()){
			case "Setup":
				getComponentForSetupGroup(components, left, right, groupModel, connectionModel);
				break;
			case "TLSTrust":
				getComponentForTLSTrustGroup(components, left, right, groupModel, connectionModel);
				break;
		}

		panel.add(components, gbc);

		// adds filler
		gbc.weighty = 1.0;
		// With weighty 1.0 this empty label absorbs all spare vertical space, pushing the grid to
		// the top.
		gbc.fill = GridBagConstraints.VERTICAL;
		panel.add(new JLabel(), gbc);
		return panel;
	}

	/**
	 * Generates the component for the Setup group of RPs Connection
	 */
	protected void getComponentForSetupGroup(JPanel components, GridBagConstraints left, GridBagConstraints right, ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		// The connection type is handed to each label, field and information icon together with
		// its parameter.
		String type = connectionModel.getType();
		// socks server host
		ConnectionParameterModel socksServerHost = groupModel.getParameter("Obsavo_Proxy_server_host");
		components.add(new ConnectionParameterLabel(type, socksServerHost),left);
		components.add(addInformationIcon(new ConnectionParameterTextField(type, socksServerHost),type, socksServerHost, getParentDialog()),right);

		// socks server port
		ConnectionParameterModel socksServerPort = groupModel.getParameter("Obsavo_Proxy_server_port");
		components.add(new ConnectionParameterLabel(type, socksServerPort), left);
		components.add(addInformationIcon(new ConnectionParameterTextField(type, socksServerPort),type, socksServerPort, getParentDialog()),right);

		// Use Token auth
		ConnectionParameterModel useToken = groupModel.getParameter("Use_Token");
		// Checkboxes get an empty label in the left cell so they line up in the right column and
		// each row keeps two cells.
		components.add(new JLabel(), left);
		components.add(addInformationIcon(new ConnectionParameterCheckBox(type, useToken), type, useToken, getParentDialog()), right);

		// username
		ConnectionParameterModel userName = groupModel.getParameter("SolreVex_Server_username");
		// Username and password are enabled only while Use_Token parses as false; any value other
		// than "true" in any letter case counts as false, so they stay enabled while token auth is
		// off.
		components.add(disableWrapper(new ConnectionParameterLabel(type, userName), userName, useToken, false), left);
		components.add(disableWrapper(addInformationIcon(new ConnectionParameterTextField(type, userName), type, userName, getParentDialog()), userName, useToken, false), right);

		// password
		ConnectionParameterModel password = groupModel.getParameter("SolreVex_Server_password");
		components.add(disableWrapper(new ConnectionParameterLabel(type, password), password, useToken, false), left);
		components.add(disableWrapper(addInformationIcon(new ConnectionParameterTextField(type, password), type, password, getParentDialog()),password, useToken, false),right);

		// use SSL
		ConnectionParameterModel useSSL = groupModel.getParameter("Use_SSL");
		components.add(new JLabel(), left);
		components.add(addInformationIcon(new ConnectionParameterCheckBox(type, useSSL), type, useSSL, getParentDialog()), right);

		// ssl certificate file
		ConnectionParameterModel sslKeyStoreFile = groupModel.getParameter("Keystore_file");
		// Keystore fields follow the opposite rule and are enabled only while Use_SSL parses as
		// true.
		components.add(disableWrapper(new ConnectionParameterLabel(type, sslKeyStoreFile), sslKeyStoreFile, useSSL,true), left);
		// The file selector's starting state comes from Use_SSL's current value; after that, its
		// enabledProperty listener follows the param.setEnabled calls made by disableWrapper.
		components.add(disableWrapper(addInformationIcon(fileSelectionComponent(sslKeyStoreFile,Boolean.parseBoolean(useSSL.getValue())), type, sslKeyStoreFile, getParentDialog()), sslKeyStoreFile, useSSL,true), right);

		// ssl certificate password
		ConnectionParameterModel sslKeyStorePassword = groupModel.getParameter("Keystore_password");
		components.add(disableWrapper(new ConnectionParameterLabel(type, sslKeyStorePassword), sslKeyStorePassword, useSSL, true), left);
		components.add(disableWrapper(addInformationIcon(new ConnectionParameterTextField(type, sslKeyStorePassword), type, sslKeyStorePassword, getParentDialog()),sslKeyStorePassword, useSSL,true),right);
	}

	/**
	 * Generates the component for the TLTS trust (ssl certificates)
	 */
	protected void getComponentForTLSTrustGroup(JPanel components, GridBagConstraints left, GridBagConstraints right, ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		String type = connectionModel.getType();
		ConnectionParameterModel trustedCertsFile = groupModel.getParameter("trusted_ca_cert");
		components.add(new ConnectionParameterLabel(type, trustedCertsFile), left);
		// The trusted CA file selector starts enabled, as no checkbox controls it in this group.
		components.add(addInformationIcon(fileSelectionComponent(trustedCertsFile, true), type, trustedCertsFile, getParentDialog()), right);
	}

	/**
	 * Generates the component for the file selection and display ssl certificates
	 */
	private JComponent fileSelectionComponent(final ConnectionParameterModel parameter, boolean initiallyEnabled){
		JPanel retPanel = new JPanel(new GridBagLayout());
		// Editability comes from the connection model rather than from the parameter, so a
		// read-only connection gets a plain field with no buttons.
		boolean isEditable = getConnectionModel().isEditable();

		// text field for the file name
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		// if editable: show file selection component, else show readonly text field

		if(isEditable) {
			gbc.weightx = 0.85;
			JTextComponent textFieldComponent = new JTextField(15);
			textFieldComponent.setEnabled(initiallyEnabled);
			// The text field only displays the stored name and is never editable; the value
			// changes only through the choose and delete buttons.
			textFieldComponent.setEditable(false);
			textFieldComponent.setText(parameter.getValue());
			retPanel.add(textFieldComponent, gbc);


			// file selection component
			gbc.weightx = 0.15;
			// gbc is reused, so both buttons share this 0.15 weight and 5-pixel left inset.
			gbc.insets = new Insets(0,5,0,0);
			JComponent chooseFileComponent = new JButton(new ResourceAction("choose_file") {

				private static final long serialVersionUID = 1L;

				@SuppressWarnings("synthetic-access")
				@Override
				public void actionPerformed(ActionEvent e) {
					// Captured before the dialog opens, so the old entry can be removed from the
					// other-files list once a new file is approved.
					final String previousFileName = parameter.getValue();
					// The chooser always opens in the user's home directory, not in the folder of
					// the current file.
					final Path openPath = Paths.get(System.getProperty("user.home"));
					JFileChooser fc = new JFileChooser(openPath.toFile());
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.setMultiSelectionEnabled(false);
					final int returnValue = fc.showOpenDialog(getParent());
					if (JFileChooser.APPROVE_OPTION == returnValue) {
						// Only the bare file name goes into the parameter, while the full path
						// goes into the model's other files, and entries are matched by name.
						// Example: choosing /home/u/ca.jks stores "ca.jks" and adds that path.
						parameter.setValue(fc.getSelectedFile().getName());
						textFieldComponent.setText(fc.getSelectedFile().getName());
						// If no file was set before, previousFileName is null, equals never
						// matches and nothing is removed.
						connectionModel.getOtherFiles().removeIf((path) -> path.getFileName().toString().equals(previousFileName));
						connectionModel.getOtherFiles().add(fc.getSelectedFile().toPath());
					}
				}
			});
			chooseFileComponent.setEnabled(initiallyEnabled);
			JComponent deleteFileComponent = new JButton(new ResourceAction("delete_file") {

				private static final long serialVersionUID = 1L;

				@SuppressWarnings("synthetic-access")
				@Override
				public void actionPerformed(ActionEvent e) {
					String previousFileNAme = parameter.getValue();
					// Clearing sets the parameter to null and removes every other-file entry whose
					// name matches the old value.
					parameter.setValue(null);
					textFieldComponent.setText(null);
					connectionModel.getOtherFiles().removeIf((path) -> path.getFileName().toString().equals(previousFileNAme));
				}
			});
			deleteFileComponent.setEnabled(initiallyEnabled);
			// Follows the parameter's enabled state, which disableWrapper sets, so the text field
			// and both buttons switch on and off together.
			parameter.enabledProperty().addListener((observable, oldValue, newValue) ->{
				textFieldComponent.setEnabled(newValue);
				chooseFileComponent.setEnabled(newValue);
				deleteFileComponent.setEnabled(newValue);
			});

			retPanel.add(chooseFileComponent, gbc);
			// With gridx left at RELATIVE, the text field and the two buttons sit side by side in
			// one row.
			retPanel.add(deleteFileComponent, gbc);

		} else{
			gbc.weightx = 1.0;
			// In read-only mode a standard parameter field shows the stored value across the full
			// width.
			retPanel.add(new ConnectionParameterTextField(parameter), gbc);
		}

		return retPanel;
	}

	/**
	 * Handles the enabled state of the components based on the selected parameter value.
	 * A listener is added to the controlling parameter, to get notified about all relevant changes
	 * ({@link ConnectionParameterModel#getInjectorName()}, {@link ConnectionParameterModel#getValue()})
	 *
	 * @param component
	 * 		the component (e.g. {@link ConnectionParameterTextField})
	 * @param param
	 * 		the parameter which might be disabled
	 * @param parameter
	 *      parameter based on which to disable (e.g. Use_SSL)
	 * @param value
	 *      value w.r.t which to disable
	 * @return
	 * 		the same component where non editable elements may be disabled based on the related parameter
	 */
	private JComponent disableWrapper(JComponent component, ConnectionParameterModel param, ConnectionParameterModel parameter, boolean value) {
		// The state is recomputed from the controlling parameter's current value rather than from
		// newValue, so one lambda serves both the value and the injector-name properties. Example:
		// with value false and Use_Token "true", both component and param are disabled; unchecking
		// enables them again.
		ChangeListener<String> listener = (observable, oldValue, newValue) -> {
			component.setEnabled(value == Boolean.parseBoolean(parameter.getValue()));
			param.setEnabled(value == Boolean.parseBoolean(parameter.getValue()));
		};

		parameter.valueProperty().addListener(listener);
		parameter.injectorNameProperty().addListener(listener);
		// Called once directly so the initial state matches the current value before any change
		// occurs; the lambda ignores the null arguments.
		listener.changed(null, null, null);
		return component;
	}
}
