/*
 * A dialog for adding a new connection. It offers three routes: import from a cluster manager (the
 * larger default button), import from configuration files, or manual setup. Each route first
 * disposes this dialog and then hands control to a follow-up dialog tied to the owning
 * ObsavoConnectionDialog. The file route parses the selection on a SwingWorker while a
 * FinishImportDialog shows the outcome. The cluster-manager dialog is kept in a field so later
 * clicks reuse it, and Escape hides it and drops that reference.
 */
package eu.obsavo.connections;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.look.fc.FileChooserUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SimpleFileFilter;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.LogService;

import eu.obsavo.connections.manager.parameters.ClusterManagerConnectionParameters;
import eu.obsavo.stat.ObsavoUsageStatistics;
import eu.obsavo.tools.FileUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The dialog used for creating new obsavo connections.
 *
 */
public class NewConnectionDialog extends ButtonDialog {

    private static final long serialVersionUID = -3109103859168149583L;

    /**
     * Owner of every follow-up dialog; its mainPanel also parents the file chooser.
     */
    private final ObsavoConnectionDialog obsavoConnectionDialog;

    /**
     * Created on the first cluster-manager click and reused afterwards; the Escape action sets it
     * back to null so the next click builds a fresh one.
     */
    private ClusterManagerImportDialog clusterManagerImportDialog = null;
    
    private JPanel textComponent(String text) {
    	JLabel label = new JLabel(text);
    	return wrap(label);
    }
    
    /**
     * A one-cell GridBagLayout centres the component within the panel, while the insets add 5
     * pixels above and below it.
     */
    private JPanel wrap(JComponent comp) {
    	GridBagConstraints c = new GridBagConstraints();
    	JPanel p = new JPanel(new GridBagLayout());
    	
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		p.add(comp, c);
		
		return p;
    }

    /**
     * Primary buttons get 330 x (40 + 30) = 330x70, and the others get (330 - 50) x 40 = 280x40,
     * so the primary choice stands out.
     */
    private void formatButton(final JButton button, final boolean primaryButton) {
    	final int vertical = 40;
    	final int verticalIncreaseForPrimaryButton = 30;
    	final int horizontal = 330;
    	final int horizontalDecreaseForNonPrimaryButton = 50;
    	if (primaryButton) {
    		button.setPreferredSize(new Dimension(horizontal, vertical + verticalIncreaseForPrimaryButton));
    	} else {
    		button.setPreferredSize(new Dimension(horizontal-horizontalDecreaseForNonPrimaryButton, vertical));
    	}
    	// Non-primary buttons are only filled while hovered.
    	if (!primaryButton) {
    		button.setContentAreaFilled(false);
    	}
    	button.setBorder(new LineBorder(Color.LIGHT_GRAY));
    	button.setSelected(false);
    	// Entering always fills the button, but exiting clears the fill only for non-primary
    	// buttons, so a primary button stays filled after its first hover.
    	button.addMouseListener(new MouseAdapter() {
    		@Override
    		public void mouseEntered(MouseEvent evt) {
    			button.setContentAreaFilled(true);
    		}
    		@Override
    		public void mouseExited(MouseEvent evt) {
    			if (!primaryButton) {
    				button.setContentAreaFilled(false);
    			}
    		}
    	});

    }


    public NewConnectionDialog(ObsavoConnectionDialog dialog) {
        // The string is a resource key for the dialog; the empty array supplies no arguments.
        super("manage_obsavo_connections.new_connection", true, new Object[0]);
        obsavoConnectionDialog = dialog;

        setResizable(false);
        setLayout(new GridBagLayout());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        final String descriptionText = "<html><div style=\"text-align:center\">SolreVex Obsavo can import configurations automatically<br/>or you can configure a new connection manually.</div></html>";

        // The three action fields are declared below, but instance initializers run before this
        // constructor body, so they are already set here.
        final JButton addManuallyButton = new JButton(NEW_MANUAL_CONNECTION_ACTION);
        final JButton addAutomaticallyButton = new JButton(NEW_AUTO_CONNECTION_ACTION);
        final JButton clusterManagerButton = new JButton(IMPORT_FROM_CLUSTER_MANAGER_ACTION);

        formatButton(addManuallyButton, false);
        formatButton(addAutomaticallyButton, false);
        formatButton(clusterManagerButton, true);

        // Stacks, top to bottom: description, cluster-manager button, "Or", file import, manual
        // setup.
        final JPanel buttonPanel2 = new JPanel();
        buttonPanel2.setLayout(new BoxLayout(buttonPanel2, BoxLayout.Y_AXIS));
        buttonPanel2.add(textComponent(descriptionText));
        buttonPanel2.add(wrap(clusterManagerButton));
        buttonPanel2.add(textComponent(String.format("<html><div style=\"text-align:center\">%s</div></html>", "Or")));
        buttonPanel2.add(wrap(addAutomaticallyButton));
        buttonPanel2.add(wrap(addManuallyButton));

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(15, 40, 30, 40);
        c.anchor = GridBagConstraints.NORTH;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        add(buttonPanel2, c);

        // Enter triggers the cluster-manager import because it is the default button.
        getRootPane().setDefaultButton(clusterManagerButton);
        getRootPane().setFocusTraversalKeysEnabled(true);
        // Binding Escape at window level lets it close the dialog whichever child has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "CLOSE");
        getRootPane().getActionMap().put("CLOSE", new ResourceAction("manage_obsavo_connections.cancel") {

            private static final long serialVersionUID = 1L;

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                // Hides a cluster-manager dialog that may still be on screen before clearing the
                // cached reference and disposing this dialog.
                if (clusterManagerImportDialog != null) {
                    clusterManagerImportDialog.setVisible(false);
                }
                clusterManagerImportDialog = null;
                dispose();
            }
        });

        pack();
        setLocationRelativeTo(SolreVexGUI.getMainFrame());
    }

    private final Action NEW_MANUAL_CONNECTION_ACTION = new ResourceAction("manage_obsavo_connections.add_manually") {


        private static final long serialVersionUID = -3443577924232463072L;

        @Override
        public void loggedActionPerformed(ActionEvent e) {
            ObsavoUsageStatistics.log(ObsavoUsageStatistics.NEW_CONNECTION, "manual", "");
            // This dialog is disposed before the advanced dialog opens, so only the follow-up
            // stays on screen.
            dispose();
            obsavoConnectionDialog.openAdvancedConnectionDialog(false, null);
        }
    };

    private final Action NEW_AUTO_CONNECTION_ACTION = new ResourceAction("manage_obsavo_connections.add_automatically") {

    	private static final long serialVersionUID = -6418716786050520997L;

        @Override
        public void loggedActionPerformed(ActionEvent e) {


            ObsavoUsageStatistics.log(ObsavoUsageStatistics.NEW_CONNECTION, "auto", "");
            dispose();

            // Offers one filter covering XML and archive files; with FILES_AND_DIRECTORIES below,
            // whole directories can also be chosen.
            JFileChooser fileChooser = SwingTools.createFileChooser("import_config_file", null, false, new FileFilter[] { new SimpleFileFilter("XML file (.xml), Zip file (*.zip), Tar file (*.tar), Tar.gz file (*.tar.gz), Tgz file (*.tgz)",
                    new String[] { ".xml", ".zip", ".tar", ".tar.gz", ".tgz" }, -1) });
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fileChooser.setMultiSelectionEnabled(true);

            // Relies on the chooser using the application's FileChooserUI, since the cast is what
            // gives access to the approve button.
            JButton approveButton = ((FileChooserUI) fileChooser.getUI()).getApproveButton();
            approveButton.setToolTipText("Please select the file or directory that contains the client configuration.");

            // Any result other than approve, such as cancel or close, ends the action without
            // importing.
            int returnValue = fileChooser.showDialog(obsavoConnectionDialog.mainPanel, "Import Configuration");

            if (returnValue == JFileChooser.APPROVE_OPTION) {

                final File[] selectedFiles = fileChooser.getSelectedFiles();
                // Only the first selected path is stored as the last directory.
                if (selectedFiles.length > 0) {
                    SwingTools.storeLastDirectory(selectedFiles[0].toPath());
                }

                // Receives this same action; on cancellation, done() below clicks the dialog's
                // back button.
                final FinishImportDialog dialog = new FinishImportDialog(NEW_AUTO_CONNECTION_ACTION, obsavoConnectionDialog, null);

                SwingWorker<EntryFromConfigurationBuilder.EntrySuccessResult, Void> worker = new SwingWorker<EntryFromConfigurationBuilder.EntrySuccessResult, Void>() {

                    {
                        // The instance initializer registers the worker with the dialog before
                        // execute() runs, so the dialog already holds it when shown.
                        dialog.setWorker(this);
                    }

                    /**
                     * Signals that the user cancelled the import.
                     */
                    class CancelledException extends Exception {

                        private static final long serialVersionUID = 1L;
                    }

                    @Override
                    protected EntryFromConfigurationBuilder.EntrySuccessResult doInBackground() throws Exception {
                        List<String> files = new ArrayList<>();
                        for (File file : Arrays.asList(selectedFiles)) {
                            files.add(file.getAbsolutePath());
                        }

                        // The confirmation only appears when checkFileNumberLimit fails for the
                        // 250 limit; any answer other than Yes aborts the import.
                        int limit = 250;
                        if (!FileUtils.checkFileNumberLimit(files, limit) && SwingTools.showConfirmDialog("import_wizard.too_many_files", JOptionPane.YES_NO_OPTION, limit) != JOptionPane.YES_OPTION) {
                            throw new CancelledException();
                        }

                        // Returns both the entry and a status that done() dispatches on.
                        EntryFromConfigurationBuilder.EntrySuccessResult entry = EntryFromConfigurationBuilder.createEntry(files, "");
                        return entry;
                    }

                    @Override
                    protected void done() {
                        try {
                            // get() rethrows a background failure wrapped in an
                            // ExecutionException, which the catches below inspect.
                            EntryFromConfigurationBuilder.EntrySuccessResult result = get();
                            // The entry is handed over before the status is examined, so the
                            // warning path also receives it.
                            dialog.setImportEntry(result.entry);
                            switch (result.status) {
                                case SUCCESS:
                                    dialog.handleSuccess();
                                    break;
                                case WARNING:
                                    dialog.handleWarning(result.message);
                                    break;
                                default:
                                    // Any status other than SUCCESS or WARNING raises
                                    // IllegalArgumentException, which the catches below do not
                                    // handle.
                                    throw new IllegalArgumentException("Unsupported status:" + result.status);
                            }
                        } catch (InterruptedException e) {
                            dialog.handleFailure("<html>Hadoop Configuration import is interrupted.<br/>", e);
                            LogService.getRoot().log(Level.WARNING, e.getMessage(), e.getCause());
                        } catch (ExecutionException e) {
                            // A user cancellation returns through the back button instead of
                            // reporting a failure.
                            if (e.getCause() instanceof CancelledException) {
                                dialog.backButton.doClick();
                            } else {
                                dialog.handleFailure("<html>Hadoop Configuration import failed.<br/> Click on <i>Show Details</i> for more information.", e);
                                LogService.getRoot().log(Level.WARNING, e.getMessage(), e.getCause());
                            }
                        }
                    }
                };

                // The worker starts before the dialog is shown, so parsing runs while the dialog
                // is visible.
                worker.execute();
                dialog.setVisible(true);
            }
        }

    };
    
    private final Action IMPORT_FROM_CLUSTER_MANAGER_ACTION = new ResourceAction("manage_obsavo_connections.import_from_cluster_manager") {

    	private static final long serialVersionUID = -4080998715147254743L;

    	@Override
        public void loggedActionPerformed(ActionEvent e) {
    		
    		// This dialog is disposed before the cluster-manager dialog is shown.
    		dispose(); 
    		if (clusterManagerImportDialog == null) {
    			// The first use creates the dialog with empty connection parameters.
    			clusterManagerImportDialog =
    					new ClusterManagerImportDialog(IMPORT_FROM_CLUSTER_MANAGER_ACTION,
								obsavoConnectionDialog,
								ClusterManagerConnectionParameters.createEmpty());
    		} else { // Reset again if the value was previously set.
    			// Later uses reset the cached dialog with the parameters it reports through
    			// usedParameters().
    			clusterManagerImportDialog.resetValues(clusterManagerImportDialog.usedParameters());
    		}
            clusterManagerImportDialog.setVisible(true);
    		
    	}
    };
}
