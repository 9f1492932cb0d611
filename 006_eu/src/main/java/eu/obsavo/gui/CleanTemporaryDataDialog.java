/*
 * A modal dialog that counts and deletes the user's temporary Hive tables and temporary files or
 * directories older than a chosen number of days. The constructor builds the panel and then starts
 * a background thread that loads all temporary names into the ForUser sets. updateCounts filters
 * these into the ToDelete sets and shows their sizes, once after loading and again each time the
 * combo box selection changes. OK passes the ToDelete sets to a HiveOperation, which drops the
 * tables, removes matching nodes from an expanded connection node, deletes the paths and then
 * refreshes the tree.
 */
package eu.obsavo.gui;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.gui.actions.HiveOperation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CleanTemporaryDataDialog extends ButtonDialog {
    private static final long serialVersionUID = 1L;
    /**
     * This value is both the preselected combo item and the filter applied after loading.
     * setSelectedItem on an uneditable combo box ignores values not in its list, so it must stay
     * one of the offered choices.
     */
    private static final int DEFAULT_CLEAN_DAYS = 5;
    /**
     * Reassigned by the loading thread; updateCounts reads this set and the directory set to build
     * the ToDelete sets.
     */
    Set<String> tempTablesForUser = new HashSet();
    Set<String> tempDirsAndFilesForUser = new HashSet();
    /**
     * These two sets are what ok() deletes. They start empty, so if loading fails nothing is
     * removed.
     */
    Set<String> tempTableNamesToDelete = new HashSet();
    Set<String> tempDirsAndFilesToDelete = new HashSet();
    final HadoopContext hadoopContext;
    final HiveHandler hh;
    final MapReduceHDFSHandler mrhdfsHandler;
    final HiveTreePanel treePanel;
    final HiveConnectionNode hiveConnection;
    /**
     * Shows "Loading..." until the background load finishes, "Error!" if it fails, and otherwise
     * the count for the selected age.
     */
    final JLabel numberOfTablesLabel = new javax.swing.JLabel("Loading...");
    final JLabel numberOfDirsLabel = new javax.swing.JLabel("Loading...");
    final javax.swing.JComboBox<Integer> olderThanComboBox = new javax.swing.JComboBox();

    public CleanTemporaryDataDialog(HiveTreePanel tree, HiveConnectionNode hiveConnection, Object... i18nArgs) throws OperatorException {
        super("input.clean_temporary_data", true, i18nArgs);
        treePanel = tree;
        hadoopContext = hiveConnection.getHadoopContext();
        hh = hadoopContext.getHiveHandler();
        mrhdfsHandler = hadoopContext.getMapReduceHDFSHandler();
        this.hiveConnection = hiveConnection;

        setResizable(false);
        setLayout(new java.awt.BorderLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(10, 10, 10, 10);

        JPanel buttonPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());

        JLabel olderThanLabel = new JLabel("Delete temporary data older than");
        JLabel daysLabel = new JLabel(" days");
        JLabel tempTablesToDeleteLabel = new JLabel("Temporary tables to delete: ");
        JLabel tempDirsToDeleteLabel = new JLabel("Temporary files/directories to delete: ");
        // The choices are 0, 1, 2 and 5 days.
        olderThanComboBox.addItem(0);
        olderThanComboBox.addItem(1);
        olderThanComboBox.addItem(2);
        olderThanComboBox.addItem(5);
        // This runs before the listener is attached below, so selecting the default fires no
        // updateCounts against the still-empty sets.
        olderThanComboBox.setSelectedItem(DEFAULT_CLEAN_DAYS);

        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        buttonPanel.add(olderThanLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        c.weighty = 1;
        Box b = Box.createHorizontalBox();
        b.add(olderThanComboBox);
        b.add(daysLabel);
        buttonPanel.add(b, c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        buttonPanel.add(tempTablesToDeleteLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        buttonPanel.add(numberOfTablesLabel, c);

        c.gridy++;
        c.gridx = 0;
        c.weightx = 0;
        buttonPanel.add(tempDirsToDeleteLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        buttonPanel.add(numberOfDirsLabel, c);

        // *** OK/Cancel ***
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        c.anchor = GridBagConstraints.SOUTHWEST;
        JButton okB = makeOkButton("ok");
        buttonPanel.add(okB, c);
        getRootPane().setDefaultButton(okB);

        c.gridx = 1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.SOUTHEAST;
        JButton closeB = makeCancelButton("close");
        buttonPanel.add(closeB, c);

        buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY));

        add(buttonPanel, BorderLayout.SOUTH);


        pack();
        setLocationRelativeTo(SolreVexGUI.getMainFrame());

        // Called after pack and positioning, so the dialog appears with "Loading..." labels while
        // the counts are fetched.
        getDefaultValues(numberOfTablesLabel, numberOfDirsLabel);

        olderThanComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Unboxes the selected Integer. For example, choosing 2 recomputes both counts
                // with Duration.ofDays(2) against the sets already loaded.
                int days = ((Integer) olderThanComboBox.getSelectedItem()).intValue();
                updateCounts(Duration.ofDays(days));
            }
        });
    }

    /**
     * Queries for the list of temporary tables and temporary files/directories and updates the numberOfTablesLabel and
     * the numberOfDirsLabel respectively.
     *
     * @param numberOfTablesLabel
     *            label that is displaying the number of temporary tables
     * @param numberOfDirsLabel
     *            label that is displaying the number of temporary files/directories
     */
    private void getDefaultValues(final JLabel numberOfTablesLabel, final JLabel numberOfDirsLabel) throws OperatorException {
        // The loading runs on a plain thread, so the Hive and HDFS listing calls do not block the
        // dialog. The labels and the combo box are updated from this thread, not from the event
        // dispatch thread.
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    // Disabled while loading so the user cannot filter sets that are still empty.
                    // If loading fails, the catch blocks return before it is re-enabled.
                    olderThanComboBox.setEnabled(false);
                    tempTablesForUser = ObsavoTools.getTempTablesForUser(true, hadoopContext);
                    tempDirsAndFilesForUser = mrhdfsHandler.getTempDirsAndFiles();
                } catch (OperatorException e) {
                    // On either failure both labels show "Error!" and the ToDelete sets stay
                    // empty.
                    LogService.getRoot().warning(e.getMessage());
                    numberOfTablesLabel.setText("Error!");
                    numberOfDirsLabel.setText("Error!");
                    return;
                } catch (IOException e) {
                    LogService.getRoot().warning(e.getMessage());
                    numberOfTablesLabel.setText("Error!");
                    numberOfDirsLabel.setText("Error!");
                    return;
                }
                // Applies the default five-day filter once the sets are loaded, matching the
                // preselected combo item.
                updateCounts(Duration.ofDays(DEFAULT_CLEAN_DAYS));
                olderThanComboBox.setEnabled(true);
            }
        };
        t.start();
    }

    /**
     * Recomputes both ToDelete sets from the loaded ForUser sets using the same age threshold,
     * then shows their sizes.
     */
    private void updateCounts(Duration cleanup) {
        tempTableNamesToDelete = ObsavoTools.getTempFilesOrTablesOlderThan(cleanup, tempTablesForUser);
        numberOfTablesLabel.setText(String.valueOf(tempTableNamesToDelete.size()));
        tempDirsAndFilesToDelete = ObsavoTools.getTempFilesOrTablesOlderThan(cleanup, tempDirsAndFilesForUser);
        numberOfDirsLabel.setText(String.valueOf(tempDirsAndFilesToDelete.size()));
    }

    @Override
    protected void ok() {
        super.ok();

        // doWork reads the ToDelete sets as they stand when it runs, so the last filter applied
        // before OK decides what is removed.
        HiveOperation<Boolean, Void> cleanTmpWorker = new HiveOperation<Boolean, Void>(hadoopContext, "clean_temporary_data") {

            @Override
            protected Boolean doWork() throws Exception {
                for (String tableName : tempTableNamesToDelete) {
                    hh.dropIfExists(tableName);
                    // The node list in the tree is updated only when the connection node is
                    // expanded; the children of a collapsed node are not touched here.
                    if (hiveConnection != null && hiveConnection.isExpanded()) {
                        HiveObjectNode hon = hiveConnection.getChildByName(tableName);
                        if (hon != null) {
                            hiveConnection.dropObjectFromList(hon);
                        }
                    }
                }
                // Each temporary file or directory path goes to deleteExternalDirectory, after all
                // the tables have been dropped.
                for (String directory : tempDirsAndFilesToDelete) {
                    mrhdfsHandler.deleteExternalDirectory(directory);
                }
                // Returns true whenever no exception escapes, even when both sets were empty, so
                // workDone refreshes the tree after every successful run.
                return true;
            }

            @Override
            public void workDone() {
                try {
                    // get() returns doWork's result, or throws an ExecutionException that wraps
                    // whatever doWork threw.
                    boolean droppedAny = get().booleanValue();
                    if (droppedAny) {
                        treePanel.fireRefreshed();
                    }
                } catch (InterruptedException e) {
                    // not happening
                } catch (ExecutionException e) {
                    // Takes the most specific text available: the cause's message, otherwise the
                    // wrapper's message, otherwise toString. This way setError never receives
                    // null.
                    String why = null;
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        why = cause.getMessage();
                    } else {
                        why = e.getMessage();
                    }
                    if (why == null) {
                        why = e.toString();
                    }
                    setError("clean_error", why);
                }
            }

            @Override
            protected void cancelled() {
                // On cancellation only the lead selected node is refreshed, whereas a successful
                // run refreshes the whole tree.
                treePanel.fireRefreshed(treePanel.getLeadSelectedNode());
            }
        };
        cleanTmpWorker.execute();
    }
}
