/*
 * Shows the result of a connection import that runs in a background SwingWorker, and lets the user
 * go on, go back or retry. The caller hands in the worker and the imported entry, then calls one
 * of the handle methods. Each handle method swaps the icon and status text and changes which
 * buttons are shown or enabled. The back, cancel, retry and continue-without-proxy buttons each
 * cancel the worker first when one is set. Retry and continue set a flag on the cluster manager
 * import dialog, close this dialog and run that dialog's ok again. Next opens the advanced
 * connection dialog with the imported entry.
 */
package eu.obsavo.connections;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.FixedWidthEditorPane;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import eu.obsavo.connections.manager.parameters.ObsavoHttpsIgnoreCertConnectionFactory;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;

public class FinishImportDialog extends ButtonDialog {

    private static final long serialVersionUID = -1872068589937089901L;

    /**
     * Assigned in the constructor rather than inline, so the initial import message and the fixed
     * 420 pixel width are set there.
     */
    final FixedWidthEditorPane statusLabel;
    final JLabel iconLabel = new JLabel("");
    /**
     * The buttons are built as field initializers, before the constructor body runs; their actions
     * read worker and clusterManagerImportDialog only when clicked, by which time the constructor
     * has set them.
     */
    final JButton nextButton = makeOkButton("next");
    final JButton backButton = makeBackButton();
    final JButton cancelButton = makeCancelButton();
    final JButton retry = makeRetryButton();
    final JButton ignoreMissingProxyButton = makeIgnoreMissingProxyButton();
    /**
     * Final, but assigned in the constructor only after centerComponent exists, because the toggle
     * adds its scroll pane into that panel.
     */
    final AbstractButton detailsButton;
    private JTextArea detailsArea = new JTextArea();
    /**
     * Stays null until setWorker is called, which is why every cancelling path checks for null
     * before calling cancel(true).
     */
    private SwingWorker<?, ?> worker;
    /**
     * Passed unchanged to openAdvancedConnectionDialog when Next is pressed; it is null if
     * setImportEntry was never called.
     */
    private ObsavoConnectionEntry importEntry;
    private final Action onBack;
    private final ClusterManagerImportDialog clusterManagerImportDialog;
    private final ObsavoConnectionDialog dialog;
    /**
     * Shared center area: the details toggle adds and removes its text pane here, and
     * handleCertFailure puts the certificate list here.
     */
    private final JPanel centerComponent = new JPanel(new BorderLayout());

    public FinishImportDialog(Action onBack,
                              ObsavoConnectionDialog obsavoConnectionDialog,
                              ClusterManagerImportDialog clusterManagerImportDialog) {
        super(ApplicationFrame.getApplicationFrame(),
                "manage_obsavo_connections.finish_import",
                Dialog.ModalityType.APPLICATION_MODAL);

        this.onBack = onBack;
        this.clusterManagerImportDialog = clusterManagerImportDialog;


        this.dialog = obsavoConnectionDialog;
        setTitle(getDialogTitle());
        setLayout(new BorderLayout());

        // Next stays disabled until handleSuccess or handleWarning enables it; the failure
        // handlers leave it disabled.
        nextButton.setEnabled(false);

        iconLabel.setIcon(SwingTools.createIcon("48/hourglass.png"));
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        JPanel infoPanel = new JPanel(new BorderLayout(20, 0));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 16, 4));
        infoPanel.add(iconLabel, BorderLayout.WEST);
        statusLabel = new FixedWidthEditorPane(420, "Importing Hadoop configuration files...");
        statusLabel.setBackground(infoPanel.getBackground());
        infoPanel.add(statusLabel, BorderLayout.CENTER);
        add(infoPanel, BorderLayout.NORTH);

        // the details area (and later the certificate list) is shown in the center component
        detailsButton = createDetailsButton(centerComponent);

        // Retry is hidden until handleCertFailure shows it. The continue-without-proxy button is
        // not hidden here; only handleSuccess and handleCertFailure hide it.
        retry.setVisible(false);
        add(makeButtonPanel(detailsButton,
                backButton,
                retry,
                ignoreMissingProxyButton,
                nextButton,
                cancelButton), BorderLayout.SOUTH);
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        centerPanel.add(centerComponent, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);

        // Packing after the north, south and center panels are all added sizes the dialog to fit
        // them.
        revalidate();
        pack();
        setDefaultLocation();
    }


    /**
     * The panel passed in is centerComponent, not a button panel. Each click adds or removes the
     * details scroll pane there and changes the dialog height by 150 pixels while keeping the
     * width. For example, a dialog 300 high grows to 450 when details are shown and shrinks back
     * to 300 when they are hidden.
     */
    private AbstractButton createDetailsButton(JPanel buttonPanel) {
        detailsArea.setLineWrap(true);
        detailsArea.setEditable(false);

        JScrollPane detailPane = new ExtendedJScrollPane(detailsArea);
        detailPane.setPreferredSize(new Dimension(this.getWidth(), 200));

        AbstractButton showDetailsButton = new JToggleButton(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.show_details.label"),
                SwingTools.createIcon("24/" + I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.show_details.icon")));
        showDetailsButton.setSelected(false);
        showDetailsButton.addActionListener(new ActionListener() {

            // Tracks the shown state on its own instead of reading the toggle's selected flag; it
            // flips after every click, so the add and remove calls alternate.
            private boolean detailsShown = false;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (detailsShown) {
                    // The current width is read first so that only the height changes when the
                    // dialog is packed again.
                    int width = FinishImportDialog.this.getWidth();
                    buttonPanel.remove(detailPane);
                    FinishImportDialog.this.setPreferredSize(new Dimension(width,
                            FinishImportDialog.this.getHeight() - 150));
                    FinishImportDialog.this.pack();
                } else {
                    int width = FinishImportDialog.this.getWidth();

                    buttonPanel.add(detailPane, BorderLayout.CENTER);
                    FinishImportDialog.this.setPreferredSize(new Dimension(width,
                            FinishImportDialog.this.getHeight() + 150));
                    FinishImportDialog.this.pack();
                }
                detailsShown = !detailsShown;
            }
        });
        return showDetailsButton;
    }

    /**
     * Holds the worker so that back, cancel, retry and continue can interrupt it with
     * cancel(true).
     */
    public void setWorker(SwingWorker<EntryFromConfigurationBuilder.EntrySuccessResult, Void> worker) {
        this.worker = worker;
    }

    public void setImportEntry(ObsavoConnectionEntry importEntry) {
        this.importEntry = importEntry;
    }

    /**
     * Back cancels the worker, disposes this dialog and only then forwards the same event to
     * onBack, so the earlier step reopens after this one has closed.
     */
    private JButton makeBackButton() {
        Action backAction = new ResourceAction("back") {

            private static final long serialVersionUID = 1L;

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                if (worker != null) {
                    worker.cancel(true);
                }
                dispose();
                onBack.actionPerformed(e);
            }
        };
        return new JButton(backAction);
    }

    /**
     * Retry turns on ignoring unsigned certificates in the import dialog, then closes this dialog,
     * runs the import dialog's ok and shows it again. If no import dialog was given, the worker is
     * still cancelled but this dialog stays open.
     */
    private JButton makeRetryButton() {
        Action retryAction = new ResourceAction("ignore_cert_and_retry") {

            private static final long serialVersionUID = 1L;

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                if (worker != null) {
                    worker.cancel(true);
                }

                if (clusterManagerImportDialog != null) {
                    clusterManagerImportDialog.setIgnoreUnsignedCert(true);
                    dispose();
                    clusterManagerImportDialog.ok();
                    clusterManagerImportDialog.setVisible(true);
                }
            }
        };
        return new JButton(retryAction);
    }

    /**
     * Works the same way as retry, but sets the flag to ignore a missing proxy service instead of
     * the certificate flag.
     */
    private JButton makeIgnoreMissingProxyButton() {
        Action retryAction = new ResourceAction("continue_without_proxy") {

            private static final long serialVersionUID = 1L;

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                if (worker != null) {
                    worker.cancel(true);
                }

                if (clusterManagerImportDialog != null) {
                    clusterManagerImportDialog.setIgnoreMissingObsavoProxy(true);
                    dispose();
                    clusterManagerImportDialog.ok();
                    clusterManagerImportDialog.setVisible(true);
                }
            }
        };
        return new JButton(retryAction);
    }

    /**
     * The base ok runs first, and then the connection dialog opens its advanced editor on the
     * imported entry.
     */
    @Override
    protected void ok() {
        super.ok();
        this.dialog.openAdvancedConnectionDialog(true, this.importEntry);
    }

    /**
     * Interrupts a running worker before the base cancel closes the dialog.
     */
    @Override
    protected void cancel() {
        if (worker != null) {
            worker.cancel(true);
        }
        super.cancel();
    }

    /**
     * The throwable must not be null. If it has no message, the details area shows "No message.".
     * Next is disabled and cancel is enabled, while the back and details buttons are left as they
     * were.
     */
    public void handleFailure(String message, Throwable e) {
        String exceptionMessage = e.getMessage();
        iconLabel.setIcon(SwingTools.createIcon("48/error.png"));
        statusLabel.setText(message);
        detailsArea.setText(exceptionMessage == null ? "No message." : exceptionMessage);
        nextButton.setEnabled(false);
        cancelButton.setEnabled(true);
    }

    private JLabel createBoldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    // builds a grid showing subject, issuer, validity period and SHA-256 fingerprint of the certificate
    private JPanel certPanel(Certificate cert) {
        JPanel certPanel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0);

        String subjectDomainNameLabel = I18N.getMessage(I18N.getGUIBundle(), "dialog.gui.dialog.import.warning.cert_subject_domain_name.label");
        String issuerDomainNameLabel = I18N.getMessage(I18N.getGUIBundle(), "dialog.gui.dialog.import.warning.cert_issuer_domain_name.label");
        String beginsOnLabel = I18N.getMessage(I18N.getGUIBundle(), "dialog.gui.dialog.import.warning.cert_begins_on.label");
        String expiresOnLabel = I18N.getMessage(I18N.getGUIBundle(), "dialog.gui.dialog.import.warning.cert_expires_on.label");
        String sha256Label = I18N.getMessage(I18N.getGUIBundle(), "dialog.gui.dialog.import.warning.cert_sha_256_fingerprint.label");


        String defaultTextValue = "Unable to determine value";
        Map<String, String> labelValueMap = new HashMap<>();

        // Only X509 certificates fill the map; for any other type every row below shows the
        // default text.
        if (cert instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) cert;

            // The subject is stored only when its name is non-empty; otherwise getOrDefault later
            // falls back to the default text.
            if (x509.getSubjectX500Principal() != null && StringUtils.isNotEmpty(x509.getSubjectX500Principal().getName())) {
                labelValueMap.put(subjectDomainNameLabel, x509.getSubjectX500Principal().getName());
            }

            if (x509.getIssuerX500Principal() != null && StringUtils.isNotEmpty(x509.getIssuerX500Principal().getName())) {
                labelValueMap.put(issuerDomainNameLabel, x509.getIssuerX500Principal().getName());
            }

            // %s formats each date with its toString form.
            labelValueMap.put(beginsOnLabel, String.format("%s", x509.getNotBefore()));
            labelValueMap.put(expiresOnLabel, String.format("%s", x509.getNotAfter()));

            // If building the fingerprint throws, the placeholder text stays and a warning is
            // logged, so the rest of the panel is still built.
            String sha256CertHash = "<error creating hash>";
            try {
                sha256CertHash = ObsavoHttpsIgnoreCertConnectionFactory.generateCertFingerPrint(x509);
            } catch (Exception ex) {
                LogService.getRoot().log(Level.WARNING, ex, () -> String.format("Was unable produce SHA-256 Hash for cert %s", x509));
            }
            labelValueMap.put(sha256Label, sha256CertHash);
        }

        // Each top row puts a bold label spanning columns 0 and 1 and the value from column 2 to
        // the end. Rows go in this order: subject at gridy 0, issuer 1, validity header 2, begins
        // 3, expires 4, fingerprint 5.
        c.gridwidth = 2;
        certPanel.add(createBoldLabel(subjectDomainNameLabel), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx += 2;


        certPanel.add(new JLabel(labelValueMap.getOrDefault(subjectDomainNameLabel, defaultTextValue)), c);
        ++c.gridy;
        c.gridx = 0;


        c.gridwidth = 2;
        certPanel.add(createBoldLabel(issuerDomainNameLabel), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx += 2;
        certPanel.add(new JLabel(labelValueMap.getOrDefault(issuerDomainNameLabel, defaultTextValue)), c);
        ++c.gridy;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;

        certPanel.add(createBoldLabel(I18N.getMessage(I18N.getGUIBundle(), "dialog.gui.dialog.import.warning.cert_period_of_validity.label")), c);
        // The begins and expires rows start at column 2, so their labels sit under the validity
        // header and their values start at column 3.
        ++c.gridy;
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridx = 2;

        certPanel.add(createBoldLabel(beginsOnLabel), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        ++c.gridx;

        certPanel.add(new JLabel(labelValueMap.getOrDefault(beginsOnLabel, defaultTextValue)), c);
        ++c.gridy;
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridx = 2;

        certPanel.add(createBoldLabel(expiresOnLabel), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        ++c.gridx;

        certPanel.add(new JLabel(labelValueMap.getOrDefault(expiresOnLabel, defaultTextValue)), c);
        ++c.gridy;
        c.gridx = 0;
        c.gridwidth = 2;
        c.gridx = 0;


        certPanel.add(createBoldLabel(sha256Label), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx += 2;
        certPanel.add(new JLabel(labelValueMap.getOrDefault(sha256Label, defaultTextValue)), c);
        ++c.gridy;

        return certPanel;
    }

    /**
     * Fetches the certificates for the url from the connection factory and stacks one certificate
     * panel and one separator per certificate, moving gridy by 2 each time. Two certificates
     * therefore fill rows 0 to 3 in the order cert, separator, cert, separator. An empty result
     * gives an empty scroll pane.
     */
    private JScrollPane generateCertPanel(String url) {
        JPanel mainCertPanel = new JPanel(new GridBagLayout());
        JScrollPane detailPane = new ExtendedJScrollPane(mainCertPanel);

        GridBagConstraints mainConstraints = new GridBagConstraints(0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                5,
                5);

        for (Certificate cert : ObsavoHttpsIgnoreCertConnectionFactory.getCertificates(url)) {
            JPanel certPanel = certPanel(cert);

            mainCertPanel.add(certPanel, mainConstraints);
            ++mainConstraints.gridy;
            mainCertPanel.add(new JSeparator(), mainConstraints);
            ++mainConstraints.gridy;
        }

        return detailPane;
    }

    /**
     * Shows the certificate list and leaves retry, back and cancel as the ways out; next, details
     * and the proxy button are hidden.
     */
    public void handleCertFailure(String url) {
        iconLabel.setIcon(SwingTools.createIcon("48/sign_warning.png"));
        statusLabel.setText(I18N.getMessage(I18N.getGUIBundle(), "dialog.gui.dialog.import.warning.cert_ca_issue", url));
        JScrollPane certPanel = generateCertPanel(url);

        centerComponent.add(certPanel, BorderLayout.CENTER);

        nextButton.setEnabled(false);
        nextButton.setVisible(false);

        detailsButton.setEnabled(false);
        detailsButton.setVisible(false);

        retry.setVisible(true);
        retry.setEnabled(true);

        ignoreMissingProxyButton.setVisible(false);
        ignoreMissingProxyButton.setEnabled(false);

        cancelButton.setEnabled(true);

        // Validation happens before a fixed preferred size is set, so the dialog is packed to that
        // size whatever the list length is, and it is made resizable so the user can enlarge it.
        this.validate();
        this.setPreferredSize(new Dimension(830, 421));
        this.setResizable(true);
        this.pack();
        this.setDefaultLocation();
    }

    /**
     * Shows only the continue-without-proxy choice beside back and cancel; unlike the certificate
     * case, nothing is added to the center area.
     */
    public void handleObsavoProxyFailure() {
        iconLabel.setIcon(SwingTools.createIcon("48/sign_warning.png"));
        statusLabel.setText(I18N.getMessage(I18N.getGUIBundle(), "dialog.gui.dialog.import.warning.obsavo_proxy_service"));

        nextButton.setEnabled(false);
        nextButton.setVisible(false);

        detailsButton.setEnabled(false);
        detailsButton.setVisible(false);

        retry.setVisible(false);
        retry.setEnabled(false);

        ignoreMissingProxyButton.setVisible(true);
        ignoreMissingProxyButton.setEnabled(true);

        cancelButton.setEnabled(true);

        this.validate();
        this.setPreferredSize(new Dimension(800, 210));
        this.setResizable(true);
        this.pack();
        this.setDefaultLocation();
    }

    /**
     * The status line shows a general warning text, while the given message goes only into the
     * details area, which the user sees after clicking the focused details button. Next is enabled
     * so the import can still go on.
     */
    public void handleWarning(String message) {
        detailsButton.requestFocusInWindow();
        iconLabel.setIcon(SwingTools.createIcon("48/sign_warning.png"));
        statusLabel.setText(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.import.warning.message"));
        detailsArea.setText(message);
        nextButton.setEnabled(true);
    }

    /**
     * On success the details button is disabled and the proxy button is hidden; Next is enabled
     * and takes focus so it can be confirmed right away.
     */
    public void handleSuccess() {
        nextButton.requestFocusInWindow();
        iconLabel.setIcon(SwingTools.createIcon("48/ok.png"));
        statusLabel.setText(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.import.success.message"));
        detailsButton.setEnabled(false);
        ignoreMissingProxyButton.setVisible(false);
        ignoreMissingProxyButton.setEnabled(false);
        nextButton.setEnabled(true);
    }

}
