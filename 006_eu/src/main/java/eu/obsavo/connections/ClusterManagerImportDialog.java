/*
 * Collects a cluster manager URL, user name and password, then imports a connection entry on a
 * SwingWorker so the modal dialog stays responsive. ok locks the inputs, picks
 * ClouderaManagerHandler or AmbariHandler for the connection, lets the user choose a cluster if
 * there are several, and reads the other, Hadoop, Hive and Spark property maps into an
 * ObsavoConnectionEntry. done then either keeps this dialog open for another try, or disposes it
 * and shows a FinishImportDialog for success, certificate, proxy or general failure. The two
 * ignore flags are read when the parameters are built and when the other properties are read.
 */
package eu.obsavo.connections;

import com.google.common.base.Strings;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.PasswordDialog;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import eu.obsavo.connections.manager.AmbariHandler;
import eu.obsavo.connections.manager.ClouderaManagerHandler;
import eu.obsavo.connections.manager.ClusterManagerHandler;
import eu.obsavo.connections.manager.parameters.ClusterManagerConnectionParameters;
import eu.obsavo.exception.ObsavoProxyServiceNotAvailableException;

import jakarta.ws.rs.ProcessingException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Dialog for importing Obsavo connections using the Cloudera Manager or Ambari API.
 */
public class ClusterManagerImportDialog extends ButtonDialog {

    private static final long serialVersionUID = -5923757615308825491L;
    private JTextField userTextField;
    private JPasswordField passwordField;
    private JTextField clusterManagerUrlField;
    /**
     * Values run from 0 to 100; the worker raises it step by step from 5 to 100.
     */
    private JProgressBar progressBar = new JProgressBar(0, 100);
    private JButton okButton;
    private final ObsavoConnectionDialog obsavoConnectionDialog;
    private final transient Action importAction;
    /**
     * Stays null until the first ok; cancel checks for null before cancelling it.
     */
    private transient SwingWorker<ObsavoConnectionEntry, Void> worker = null;

    private static final Insets defaultInset = new Insets(5, 5, 5, 5);
    private static final int DEFAULT_COLUMN_LENGTH = 30;
    /**
     * Read by usedParameters to choose IGNORE or CHECK; resetValues sets it from the given
     * parameters and each import attempt clears it again.
     */
    private boolean ignoreUnsignedCert = false;
    /**
     * Passed to readOtherProperties when the non-service properties are read.
     */
    private boolean ignoreMissingObsavoProxy = false;

    /**
     * Creates a new cluster manager import dialog.
     */
    public ClusterManagerImportDialog(Action importAction, ObsavoConnectionDialog obsavoConnectionDialog, ClusterManagerConnectionParameters initialValues) {
        super(ApplicationFrame.getApplicationFrame(), "import_from_cluster_manager", Dialog.ModalityType.APPLICATION_MODAL, new Object[0]);
        this.obsavoConnectionDialog = obsavoConnectionDialog;
        this.importAction = importAction;
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(createBasicPanel(), BorderLayout.CENTER);
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        wrapper.add(progressBar, BorderLayout.SOUTH);

        okButton = makeOkButton("import_from_cluster_manager.import");
        layoutDefault(wrapper, new AbstractButton[]{okButton, makeCancelButton()});
        // Must run after createBasicPanel and makeOkButton, since it writes the text fields and
        // enableFields toggles okButton.
        resetValues(initialValues);
        revalidate();
        pack();
    }

    public void setIgnoreUnsignedCert(boolean check) {
        this.ignoreUnsignedCert = check;
    }

    public void setIgnoreMissingObsavoProxy(boolean ignore) {
        this.ignoreMissingObsavoProxy = ignore;
    }

    private boolean isIgnoreUnsignedCert() {
        return ignoreUnsignedCert;
    }

    /**
     * The password is always cleared, whatever the parameters hold, and the inputs and OK button
     * are unlocked with the progress bar hidden and at 0.
     */
    public void resetValues(ClusterManagerConnectionParameters params) {
        clusterManagerUrlField.setText(params.getClusterManagerUrl());
        userTextField.setText(params.getUsername());
        setIgnoreUnsignedCert(params.getCertHandler() == ClusterManagerConnectionParameters.CertHandleOption.IGNORE);
        passwordField.setText("");
        enableFields(true);
        progressBar.setVisible(false);
        progressBar.setValue(0);
    }

    /**
     * Builds three label and field rows: labels in column 0 with no weight or fill, fields in
     * column 1 with weight 1 and horizontal fill. Only the last row gets vertical weight, so extra
     * height goes below it, and the NORTHWEST anchor keeps the rows at the top.
     */
    private JPanel createBasicPanel() {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = defaultInset;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0d;
        c.fill = GridBagConstraints.NONE;
        clusterManagerUrlField = new JTextField("", DEFAULT_COLUMN_LENGTH);
        mainPanel.add(new JLabel(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.import_from_cluster_manager.cluster_manager_url.label")), c);
        c.gridx += 1;
        c.weightx = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(clusterManagerUrlField, c);

        c.weightx = 0d;
        c.gridx = 0;
        c.gridy += 1;
        c.fill = GridBagConstraints.NONE;
        mainPanel.add(new JLabel(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.import_from_cluster_manager.username.label")), c);
        c.gridx += 1;
        c.weightx = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        userTextField = new JTextField("", DEFAULT_COLUMN_LENGTH);
        mainPanel.add(userTextField, c);

        c.weightx = 0d;
        c.weighty = 1d;
        c.gridx = 0;
        c.gridy += 1;
        c.fill = GridBagConstraints.NONE;
        mainPanel.add(new JLabel(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.import_from_cluster_manager.password.label")), c);
        c.gridx += 1;
        c.weightx = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        passwordField = new JPasswordField("", DEFAULT_COLUMN_LENGTH);
        mainPanel.add(passwordField, c);

        return mainPanel;
    }

    /**
     * Reads the fields as they are at call time. The worker calls it before it clears the cert
     * flag, so an attempt started with the flag set still uses IGNORE.
     */
    public ClusterManagerConnectionParameters usedParameters() {
        return new ClusterManagerConnectionParameters(getURL(),
                getUserName(), getPassword(),
                isIgnoreUnsignedCert() ? ClusterManagerConnectionParameters.CertHandleOption.IGNORE : ClusterManagerConnectionParameters.CertHandleOption.CHECK, 30,
                ClusterManagerConnectionParameters.AuthType.BASIC);
    }

    private String getPassword() {
        return new String(passwordField.getPassword());
    }

    private String getUserName() {
        return userTextField.getText();
    }

    private String getURL() {
        return clusterManagerUrlField.getText();
    }

    /**
     * The OK button is switched together with the inputs, so no second import can start while a
     * worker is running.
     */
    private void enableFields(boolean enable) {
        userTextField.setEnabled(enable);
        passwordField.setEnabled(enable);
        clusterManagerUrlField.setEnabled(enable);
        okButton.setEnabled(enable);
    }

    @Override
    protected void cancel() {
        // Cancelling with true interrupts the worker; its done then receives a
        // CancellationException from get and only disposes the dialog.
        super.cancel();
        if (worker != null) {
            worker.cancel(true);
        }
    }

    @Override
    protected void ok() {
        // The inputs stay locked until done or an early null return from the worker unlocks them.
        enableFields(false);
        progressBar.setVisible(true);

        worker = new SwingWorker<ObsavoConnectionEntry, Void>() {

            @Override
            protected ObsavoConnectionEntry doInBackground() throws Exception {

                progressBar.setValue(5);

                ClusterManagerConnectionParameters params = usedParameters();
                ClusterManagerConnectionParameters.ClusterConnection clusterConnection = params.getClusterConnection();
                // Paired with removeSuppression in the finally block of done, which runs on every
                // outcome.
                PasswordDialog.addSuppression();

                boolean isCloudera = ClouderaManagerHandler.isCloudera(clusterConnection);

                // Clears the flag after the parameters are built, so a later attempt uses CHECK
                // unless setIgnoreUnsignedCert(true) is called again.
                setIgnoreUnsignedCert(false);
                progressBar.setValue(15);
                ClusterManagerHandler cmh = isCloudera ? new ClouderaManagerHandler(clusterConnection) : new AmbariHandler(clusterConnection);

                List<String> clusterNames = cmh.getClusterNames();
                progressBar.setValue(30);

                // With no clusters, returning null keeps this dialog open and resets the progress
                // bar to 0; the inputs are unlocked for another try.
                if (clusterNames.isEmpty()) {
                    SwingTools.showVerySimpleErrorMessage("manage_obsavo_connections.manager_import.no_clusters_found");
                    enableFields(true);
                    return null;
                }

                String selectedCluster = null;
                // A single cluster is taken without asking. With more than one, the user picks
                // from a list that starts on the first name.
                if (clusterNames.size() == 1) {
                    selectedCluster = clusterNames.get(0);
                } else {
                    selectedCluster = (String) SwingTools.showInputDialog("manage_obsavo_connections.manager_import.select_cluster", clusterNames.toArray(), clusterNames.get(0));
                }

                // A null or empty choice, for example a dismissed selection, is handled like the
                // no-cluster case: return null and unlock the inputs.
                if (Strings.isNullOrEmpty(selectedCluster)) {
                    enableFields(true);
                    return null;
                }

                // Must be set before the connection name and the property maps are read, since
                // those calls follow it on the same handler.
                cmh.setClusterName(selectedCluster);
                String obsavoConnectionName = cmh.getObsavoConnectionName();

                progressBar.setValue(40);
                ConfigurationMapBuilder.ConfigurationMap otherProps = cmh.readOtherProperties(ignoreMissingObsavoProxy);
                progressBar.setValue(50);
                ConfigurationMapBuilder.ConfigurationMap hadoopProps = cmh.readServiceProperties(ClusterManagerHandler.ServiceType.HADOOP);
                progressBar.setValue(70);
                ConfigurationMapBuilder.ConfigurationMap hiveProps = cmh.readServiceProperties(ClusterManagerHandler.ServiceType.HIVE);
                progressBar.setValue(80);
                ConfigurationMapBuilder.ConfigurationMap sparkProps = cmh.readServiceProperties(ClusterManagerHandler.ServiceType.SPARK);

                progressBar.setValue(95);

                EntryFromConfigurationBuilder entryBuilder = new EntryFromConfigurationBuilder();
                ObsavoConnectionEntry entry = entryBuilder.createEntry(hadoopProps, hiveProps, sparkProps, obsavoConnectionName, cmh.getHadoopVersion());
                // Each optional value is copied only when the other-properties map exists and
                // holds the key. Proxy use and forcing the proxy on the server are set to true in
                // every case.
                if (otherProps != null && otherProps.containsKey("KDC_HOST")) {
                    entry.setKdc(otherProps.get("KDC_HOST"));
                }
                if (otherProps != null && otherProps.containsKey("hiveserver2.address")) {
                    entry.setHiveserverAddress(otherProps.get("hiveserver2.address"));
                }
                entry.setUseObsavoProxy(true);
                if (otherProps != null && otherProps.containsKey("obsavo.proxy.appServer")) {
                    entry.setProxyAppServer(otherProps.get("obsavo.proxy.appServer"));
                }
                entry.setForceProxyOnServer(true);
                progressBar.setValue(100);

                return entry;
            }

            @Override
            protected void done() {
                // The finish dialog is created up front so that each catch branch can hand it the
                // outcome.
                ObsavoConnectionEntry entry = null;
                FinishImportDialog finishDialog = new FinishImportDialog(importAction, obsavoConnectionDialog, ClusterManagerImportDialog.this);
                try {
                    // get rethrows what doInBackground threw, wrapped in an ExecutionException,
                    // which the branches below sort out.
                    entry = get();
                    // A null entry means no cluster was found or chosen. Returning here skips the
                    // dispose and the finish dialog, so this dialog stays open; the finally block
                    // still runs.
                    if (entry == null) {
                        progressBar.setValue(0);
                        return;
                    }
                    finishDialog.setImportEntry(entry);
                    finishDialog.handleSuccess();

                } catch (InterruptedException | CancellationException e) {
                    LogService.getRoot().info("Connection import was cancelled.");
                    dispose();
                    return;
                } catch (ExecutionException e) {
                    // The order of checks matters: certificate failure first, then missing proxy
                    // service, and anything else falls to the general failure message with the
                    // exception attached.
                    if (isSSLHandshakeFailure(e)) {
                        finishDialog.handleCertFailure(getURL());
                    } else if (isObsavoProxyNotAvailable(e)) {
                        finishDialog.handleObsavoProxyFailure();
                    } else {
                        finishDialog.handleFailure("<html>Hadoop Configuration import failed. Please import the configuration files, or configure the connection manually.<br/>"
                                + " Click on <i>Show Details</i> for more information.", e);
                    }
                } finally {
                    PasswordDialog.removeSuppression();
                }

                // Reached after success or any execution failure. This dialog closes before the
                // finish dialog becomes visible.
                dispose();
                finishDialog.setVisible(true);
            }
        };

        worker.execute();
    }

    /**
     * Only the direct cause is checked. A proxy exception wrapped one level deeper counts as a
     * general failure.
     */
    private boolean isObsavoProxyNotAvailable(ExecutionException ee) {
        if (ee != null) {
            return ee.getCause() instanceof ObsavoProxyServiceNotAvailableException;
        }
        return false;
    }

    /**
     * Matches only an SSLHandshakeException that is exactly two levels down, wrapped in a
     * ProcessingException; other nesting falls through to the general failure.
     */
    private boolean isSSLHandshakeFailure(ExecutionException ee) {
        if (ee != null && ee.getCause() instanceof ProcessingException) {
            return ee.getCause().getCause() instanceof SSLHandshakeException;
        }
        return false;
    }

}
