/*
 * Customizes the generic connection editor for one connection type by overriding the hooks that
 * build parameter widgets, group components and the injectable-parameter list.
 * getParameterInputComponent sends the connection XML to a read-only syntax-highlighted viewer,
 * the two toggles to checkboxes and the proxy name to a text field with a repository chooser
 * button, and leaves every other parameter to the superclass. getComponentForGroup binds each
 * dependent parameter's enabled property to a toggle's value before the superclass builds the
 * group, and the chooser button follows that property through a listener. The XML viewer is kept
 * in a field that the two helpers building it share, so they must run in order.
 */
package eu.obsavo.connection;

import static eu.obsavo.connection.ObsavoConnectionHandler.GROUP_HIVE;
import static eu.obsavo.connection.ObsavoConnectionHandler.GROUP_OBSAVO;
import static eu.obsavo.connection.ObsavoConnectionHandler.GROUP_OBSAVO_PROXY;
import static eu.obsavo.connection.ObsavoConnectionHandler.GROUP_SECURITY;
import static eu.obsavo.connection.ObsavoConnectionHandler.PARAM_HIVE_PASSWORD;
import static eu.obsavo.connection.ObsavoConnectionHandler.PARAM_PROXY_NAME;
import static eu.obsavo.connection.ObsavoConnectionHandler.PARAM_OBSAVO_CONNECTION_XML;
import static eu.obsavo.connection.ObsavoConnectionHandler.PARAM_SECURITY_ENABLE_KERBEROS;
import static eu.obsavo.connection.ObsavoConnectionHandler.PARAM_SECURITY_KERBEROS_KEYTAB;
import static eu.obsavo.connection.ObsavoConnectionHandler.PARAM_SECURITY_KERBEROS_PRINCIPAL;
import static eu.obsavo.connection.ObsavoConnectionHandler.PARAM_USE_PROXY;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.LogService;

import eu.obsavo.connections.proxy.ObsavoProxyConfigurator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Connection editor for Obsavo connections. It swaps in an XML viewer, checkboxes and a proxy
 * chooser for chosen parameters, and ties the enabled state of dependent fields to their toggles.
 */
public class ObsavoConnectionGUI extends DefaultConnectionGUI {

    /**
     * Minimum and preferred size, 200 wide by 300 high, given to both the XML viewer and its
     * scroll pane.
     */
    private static final Dimension XML_EDITOR_DIMENSION = new Dimension(200, 300);

    private static final Dimension HOSTS_EDITOR_DIMENSION = new Dimension(200, 300);

    /**
     * The XML viewer last built by getObsavoConnectionXmlEditor; getRTextScrollPane reads this
     * field, so it must be assigned before that call, and each new viewer replaces the previous
     * one.
     */
    private RSyntaxTextArea editor;

    protected ObsavoConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
        super(parent, connection, location, editable);
    }

    /**
     * Picks a widget by group name and parameter name together, so a parameter with the same name
     * in another group gets the default widget. The checks run in order, the first match wins, and
     * anything unmatched falls through to the superclass.
     */
    @Override
    protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
        if (GROUP_OBSAVO.equals(parameter.getGroupName()) && PARAM_OBSAVO_CONNECTION_XML.equals(parameter.getName())) {
            return getObsavoConnectionXmlEditor(parameter);
        }

        // Both toggles become checkboxes; their string values are later compared with "true" in
        // the enabled bindings and in validation.
        if ((GROUP_SECURITY.equals(parameter.getGroupName()) && PARAM_SECURITY_ENABLE_KERBEROS.equals(parameter.getName())) ||
                (GROUP_OBSAVO_PROXY.equals(parameter.getGroupName()) && PARAM_USE_PROXY.equals(parameter.getName()))) {
            return new ConnectionParameterCheckBox(parameter);
        }

        if (GROUP_OBSAVO_PROXY.equals(parameter.getGroupName()) && PARAM_PROXY_NAME.equals(parameter.getName())) {
            return getProxySelectorComponent(type, parameter);
        }

        return super.getParameterInputComponent(type, parameter);
    }

    /**
     * Builds a panel holding a text field for the proxy name and a button that opens a repository
     * chooser. A parameter that is not editable gets the default widget instead, so no chooser
     * button appears.
     */
    private JComponent getProxySelectorComponent(String type, ConnectionParameterModel parameter) {
        if (!parameter.isEditable()) {
            return super.getParameterInputComponent(type, parameter);
        }
        // The repository name is captured here so the chooser's filter can accept only the current
        // repository.
        RepositoryLocation repositoryLocation = connectionModel.getLocation();
        String repositoryName = repositoryLocation.getRepositoryName();

        JPanel retPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        // The text field takes 85% of the spare width and the button 15%, with a 5 pixel gap on
        // the button's left.
        gbc.weightx = 0.85;

        JComponent textFieldcomponent = new ConnectionParameterTextField(parameter);
        // The text field is enabled here regardless of the parameter's enabled state; only the
        // button is tied to that state below.
        textFieldcomponent.setEnabled(true);
        retPanel.add(textFieldcomponent, gbc);

        gbc.weightx = 0.15;
        gbc.insets = new Insets(0, 5, 0, 0);
        JComponent chooseObsavoProxy = new JButton(new ResourceAction(true, "repository_select_location") {
            private static final long serialVersionUID = 1L;

            // Opens the chooser at the current location and value, and writes back only the last
            // path segment of the chosen entry; a cancelled chooser returns null, which leaves the
            // value unchanged.
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // only show the current repository, its connections folder and Obsavo Proxy connections
                Predicate<Entry> obsavoConnectionEntriesOnlyPredicate = (entry) ->
                        entry instanceof Repository &&((Repository) entry).supportsConnections() && repositoryName.equals(entry.getName())
                                || entry instanceof Folder && ((Folder) entry).isSpecialConnectionsFolder()
                                || entry instanceof ConnectionEntry && ObsavoProxyConfigurator.INSTANCE.getType().equals(((ConnectionEntry) entry).getConnectionType());

                String selectedProxyLocation = RepositoryLocationChooser.selectLocation(repositoryLocation, parameter.getValue(),
                        null, true, false, true, true, false,
                        obsavoConnectionEntriesOnlyPredicate, "obsavo_proxy_repository_chooser");

                if (selectedProxyLocation != null) {
                    parameter.setValue(keepNameOnly(selectedProxyLocation));
                }
            }

            // Keeps the text after the last slash, so "/repo/Connections/proxyA" becomes "proxyA".
            // With no slash, lastIndexOf gives -1, the start index becomes 0 and the whole string
            // is kept.
            private String keepNameOnly(String selectedProxyLocation) {
                return selectedProxyLocation.substring(selectedProxyLocation.lastIndexOf('/') + 1);
            }
        });
        chooseObsavoProxy.setEnabled(parameter.isEnabled());
        // The button starts with the parameter's enabled state. From then on the button mirrors the
        // parameter's enabled property, which getComponentForGroup binds to use_proxy.
        parameter.enabledProperty().addListener((observable, oldValue, newValue) -> chooseObsavoProxy.setEnabled(newValue));
        retPanel.add(chooseObsavoProxy, gbc);

        return retPanel;
    }

    /**
     * Builds the field editor first and then wraps it; the order matters because
     * getRTextScrollPane reads the field rather than taking the editor as an argument.
     */
    private RTextScrollPane getObsavoConnectionXmlEditor(ConnectionParameterModel parameter) {
        editor = initEditorWithSyntax(parameter, SyntaxConstants.SYNTAX_STYLE_XML);
        return getRTextScrollPane(parameter, XML_EDITOR_DIMENSION);
    }

    /**
     * Creates a read-only highlighted text area holding the parameter's current value, showing
     * null as empty text. The caret is set to position 0 so the view opens at the top of the text.
     * The local variable shadows the field, which the caller assigns from the return value.
     */
    private RSyntaxTextArea initEditorWithSyntax(ConnectionParameterModel parameter, String syntax) {
        RSyntaxTextArea editor = new RSyntaxTextArea(new RSyntaxDocument(syntax));
        editor.setAnimateBracketMatching(true);
        editor.setAutoIndentEnabled(true);
        editor.setBorder(null);
        String xmlConnectionString = parameter.getValue() == null ? "" : parameter.getValue();
        editor.setText(xmlConnectionString);
        editor.setCaretPosition(0);
        // Read-only, so later changes reach the viewer only through the value listener added in
        // getRTextScrollPane.
        editor.setEditable(false);
        return editor;
    }

    private RTextScrollPane getRTextScrollPane(ConnectionParameterModel parameter, Dimension editorDimension) {
        editor.setMinimumSize(editorDimension);
        // Keeps the viewer in step with later value changes. The text comparison skips updates
        // that already match, and invokeLater queues the setText call on the Swing event thread.
        parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!editor.getText().equals(newValue)) {
                SwingUtilities.invokeLater(() -> editor.setText(newValue));
            }
        });

        // Both sizes are fixed and the border is removed, so the viewer opens at 200 by 300 inside
        // the group layout.
        RTextScrollPane rTextScrollPane = new RTextScrollPane(editor);
        rTextScrollPane.setMinimumSize(editorDimension);
        rTextScrollPane.setPreferredSize(editorDimension);
        rTextScrollPane.setBorder(null);
        return rTextScrollPane;
    }

    /**
     * Narrows the superclass list: it drops every parameter of the connection-XML group, the
     * Kerberos toggle and the proxy toggle, then drops any parameter whose enabled flag is false.
     * For example, when use_proxy is not "true", the bound proxy name is disabled and so left out.
     */
    @Override
    public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
        return super.getInjectableParameters(group).stream()
                .filter(parameter -> !GROUP_OBSAVO.equals(parameter.getGroupName()))
                .filter(parameter -> !(GROUP_SECURITY.equals(parameter.getGroupName()) && PARAM_SECURITY_ENABLE_KERBEROS.equals(parameter.getName())))
                .filter(parameter -> !(GROUP_OBSAVO_PROXY.equals(parameter.getGroupName()) && PARAM_USE_PROXY.equals(parameter.getName())))
                .filter(ConnectionParameterModel::isEnabled)
                .collect(Collectors.toList());
    }

    /**
     * Installs enabled bindings for three groups before the superclass builds the group's
     * component. A parameter missing from its group makes getParameterForGroup throw, and the
     * group is then not built.
     */
    @Override
    public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
        if (groupModel.getName().equals(GROUP_SECURITY)) {
            ConnectionParameterModel enableKerberosSecurity = getParameterForGroup(groupModel, PARAM_SECURITY_ENABLE_KERBEROS);
            ConnectionParameterModel kerberosPrincipal = getParameterForGroup(groupModel, PARAM_SECURITY_KERBEROS_PRINCIPAL);
            ConnectionParameterModel kerberosKeytab = getParameterForGroup(groupModel, PARAM_SECURITY_KERBEROS_KEYTAB);

            // isEqualTo is an exact string comparison, so only the value "true" enables principal
            // and keytab; null, "false" or "TRUE" disable them. Once bound, the enabled properties
            // follow the toggle and cannot be set directly.
            kerberosPrincipal.enabledProperty().bind(enableKerberosSecurity.valueProperty().isEqualTo("true"));
            kerberosKeytab.enabledProperty().bind(enableKerberosSecurity.valueProperty().isEqualTo("true"));
        }

        if (groupModel.getName().equals(GROUP_HIVE)) {
            ConnectionParameterModel hivePassword = getParameterForGroup(groupModel, PARAM_HIVE_PASSWORD);
            // The Hive password reads the toggle from the security group and is enabled exactly
            // when that value is not "true", the reverse of the principal and keytab binding.
            ConnectionParameterGroupModel securityGroup = connectionModel.getOrCreateParameterGroup(GROUP_SECURITY);
            ConnectionParameterModel enableKerberosSecurity = getParameterForGroup(securityGroup, PARAM_SECURITY_ENABLE_KERBEROS);
            hivePassword.enabledProperty().bind(enableKerberosSecurity.valueProperty().isNotEqualTo("true"));
        }

        if (groupModel.getName().equals(GROUP_OBSAVO_PROXY)) {
            ConnectionParameterModel useProxy = getParameterForGroup(groupModel, PARAM_USE_PROXY);
            ConnectionParameterModel proxyName = getParameterForGroup(groupModel, PARAM_PROXY_NAME);
            // The proxy name, and through its listener the chooser button, are enabled only while
            // use_proxy is "true".
            proxyName.enabledProperty().bind(useProxy.valueProperty().isEqualTo("true"));
        }
        return super.getComponentForGroup(groupModel, connectionModel);
    }

    /**
     * Labels are passed through visibilityWrapper together with their parameter, as are the
     * information-icon wrappers below.
     */
    @Override
    protected JComponent getParameterLabelComponent(String type, ConnectionParameterModel parameter) {
        return visibilityWrapper(super.getParameterLabelComponent(type, parameter), parameter);
    }

    @Override
    protected JComponent wrapInformationIcon(ConnectionModel connectionModel, ConnectionParameterModel parameter, JComponent component) {
        return visibilityWrapper(super.wrapInformationIcon(connectionModel, parameter, component), parameter);
    }

    /**
     * Looks up a parameter by name in one group; a null result is logged as a warning and thrown
     * as an IllegalStateException naming both the parameter and the group.
     */
    private ConnectionParameterModel getParameterForGroup(ConnectionParameterGroupModel group, String paramName) throws IllegalStateException {
        ConnectionParameterModel parameter = group.getParameter(paramName);
        if (parameter != null) {
            return parameter;
        }
        String message = String.format("Parameter %s not found in group %s!", paramName, group.getName());
        LogService.getRoot().warning(message);
        throw new IllegalStateException(message);
    }

}
