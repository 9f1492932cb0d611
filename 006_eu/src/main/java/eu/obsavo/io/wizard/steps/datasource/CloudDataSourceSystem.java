/*
 * Provides a wizard page for importing from a cloud storage path into a Hive table. The user
 * enters a path, a file format and a sample size; the test button starts a background thread that
 * runs checkPath, then loadSampleData, then loadSampleWithDelimiter, and this reads sample rows
 * through a temporary external Hive table. The sample bytes are cached under the path, the
 * stored-as clause and the sample size. Document and item listeners compare the current inputs
 * with that cache key, so they switch the parent step's readiness without a new test.
 * getComponents must run before a test, because it sets the handlers, the shared sample size field
 * and the actions that later calls use. doWork runs at import time and creates the final external
 * table from the parser settings; subclasses supply the storage name and the path widgets.
 */
package eu.obsavo.io.wizard.steps.datasource;

import com.google.common.collect.Lists;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoTools;
import eu.obsavo.SimpleKillableOperation;
import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.connections.ConnectionLoggingViewer;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoDataType;
import eu.obsavo.io.ObsavoImportProcess;
import eu.obsavo.io.wizard.HiveOutputParameters;
import eu.obsavo.io.wizard.steps.SelectDataSourceSystemStep;
import eu.obsavo.nio.ObsavoImportCSV;
import eu.obsavo.tools.UnconditionalResourceAction;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Abstract class which offers basic functions for setting up an import process from a cloud storage
 * to a Hive table.
 */
public abstract class CloudDataSourceSystem extends AbstractDataSourceSystem {

    /**
     * Holds the source path. getPath trims its text, and both the cache check and the LOCATION
     * clause read it through getPath.
     */
    protected final JTextField pathTextField = new JTextField(60);
    /**
     * Holds file format names. getStoredAs turns the selected name into the STORED AS part of the
     * Hive DDL, and that string also serves as the cache key for the format.
     */
    private final JComboBox<String> fileFormatComboBox = new JComboBox<>();
    /**
     * These two labels and text fields are shown only when CUSTOM is selected on a non-Impala
     * connection, and their text is then used as the class names in STORED AS.
     */
    private final JLabel inputFormatLabel = new JLabel("Input Format: ");
    private final JLabel outputFormatLabel = new JLabel("Output Format: ");
    private final JTextField inputFormatTextField = new JTextField(30);
    private final JTextField outputFormatTextField = new JTextField(30);
    /**
     * Owned by the parent step and assigned in getComponents, so it is null until that method has
     * run.
     */
    private JTextField sampleSizeTextField;
    /**
     * Both actions are created in getComponents; setComponentState always enables one and disables
     * the other.
     */
    private Action TEST_PATH_ACTION;
    private Action STOP_TEST_ACTION;
    /**
     * Thread of the latest test. cancelRunningJobs cancels it, and the killable operation polls it
     * to stop the Hive read.
     */
    private ProgressThread loadDataThread = null;

    /**
     * Taken from the parent wizard in getComponents and used only for sampling; doWork uses the
     * handlers of its HadoopContext instead.
     */
    private MapReduceHDFSHandler mrhdfsHandler = null;
    private HiveHandler hiveHandler = null;

    /**
     * Cache of the last sample load. cachedBaos holds the bytes, and the next three fields form
     * the key that loadSampleData and the listeners compare with the current inputs.
     */
    private ByteArrayOutputStream cachedBaos = null;
    private String cachedPath = null;
    private String cachedFileFormat = null;
    private Integer cachedSampleSize = null;
    /**
     * Set only by checkPath after a finished test. While it is false, the listeners never change
     * readiness.
     */
    private boolean isReadyWithCached = false;

    /**
     * Set by cancelRunningJobs and cleared when a fresh load starts. While it is set, checkPath
     * leaves readiness alone and the cache is not reused.
     */
    private boolean wasTestCancelled = false;
    /**
     * Reported by the killable operation's isFinished. It is cleared at the start of a fresh load
     * and set once checkPath completes or a cancel is detected.
     */
    private boolean importJobFinished = false;
    private boolean finishedWithWarning = false;

    /**
     * Severity levels passed to the connection log through log.
     */
    public static final int LEVEL_NOTE = 2;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_WARNING = 5;
    public static final int LEVEL_ERROR = 8;

    /**
     * File formats offered on Impala connections.
     */
    private static final List<FileFormatImpala> whitelistedImpalaFileFormats = Arrays.asList(
            FileFormatImpala.DEFAULT,
            FileFormatImpala.TEXTFILE
    );

    /**
     * File formats offered on Hive connections. CUSTOM reveals the input and output format fields.
     */
    private static final List<FileFormatHive> whitelistedHiveFileFormats = Arrays.asList(
            FileFormatHive.DEFAULT,
            FileFormatHive.TEXTFILE,
            FileFormatHive.SEQUENCEFILE,
            FileFormatHive.CUSTOM
    );

    /**
     * Leaves the combo box empty until getComponents fills it for the connection type.
     */
    public CloudDataSourceSystem() {
    }

    /**
     * Sets the path to import from. As the Hive connection is not known yet, the file format list is
     * filled with all whitelisted Impala and Hive formats.
     */
    public CloudDataSourceSystem(final int sampleSize, final String path) {
        super(sampleSize);
        pathTextField.setText(path);
        // The connection is unknown here, so the combo box gets both lists, and later setters can
        // select any whitelisted name.
        dummySetupFileFormatCB();
    }

    /**
     * Sets the path to import from along with the file format settings.
     */
    public CloudDataSourceSystem(final int sampleSize, final String path, final String fileFormat, final
    String inputFormat, final String outputFormat) {
        super(sampleSize);
        pathTextField.setText(path);
        dummySetupFileFormatCB();
        // Must follow dummySetupFileFormatCB: a non-editable JComboBox ignores setSelectedItem for
        // a value that is not in its list.
        setFileFormat(fileFormat);
        setInputFormat(inputFormat);
        setOutputFormat(outputFormat);
    }

    public void setFileFormat(final String fileFormat) {
        fileFormatComboBox.setSelectedItem(fileFormat);
    }

    public void setInputFormat(final String inputFormat) {
        inputFormatTextField.setText(inputFormat);
    }

    public void setOutputFormat(final String outputFormat) {
        outputFormatTextField.setText(outputFormat);
    }

    @Override
    public boolean supportsFirstLineAsAttributesNames() {
        // Cloud sources are read without treating the first line as a header.
        return false;
    }

    /**
     * Gives back the the path, where the source to import is located.
     *
     * @return The value of the path.
     */
    public String getPath() {
        // Trimmed, so stray spaces neither defeat the equality check against cachedPath nor end up
        // in the LOCATION clause.
        return pathTextField.getText().trim();
    }

    /**
     * Runs on every edit of the shared sample size field. After a successful test it marks the
     * step ready only when the typed value equals cachedSampleSize. For example, with 1000 cached,
     * typing 100 makes it not ready, and typing 1000 again makes it ready with no retest. State
     * changes are fired only when readiness flips. Text that is not an integer changes nothing.
     */
    private void sampleSizeTextFieldCacheCheck(final SelectDataSourceSystemStep parent) {
        try {
            int sampleSize = Integer.parseInt(sampleSizeTextField.getText());
            if (isReadyWithCached) {
                if (sampleSize != cachedSampleSize) {
                    boolean wasReady = parent.isReady();
                    parent.setReady(false);
                    if (wasReady) {
                        parent.fireStateChanged();
                    }
                } else {
                    boolean wasReady = parent.isReady();
                    parent.setReady(true);
                    if (!wasReady) {
                        parent.fireStateChanged();
                    }
                }
            }
        } catch (NumberFormatException e) {
            // ignore;
        }
    }

    /**
     * Same readiness check as for the sample size, but it compares the trimmed path with
     * cachedPath.
     */
    private void pathTextFieldCacheCheck(final SelectDataSourceSystemStep parent) {
        if (isReadyWithCached) {
            if (!getPath().equals(cachedPath)) {
                boolean wasReady = parent.isReady();
                parent.setReady(false);
                if (wasReady) {
                    parent.fireStateChanged();
                }
            } else {
                boolean wasReady = parent.isReady();
                parent.setReady(true);
                if (!wasReady) {
                    parent.fireStateChanged();
                }
            }
        }
    }

    @Override
    public JComponent getComponents(final SelectDataSourceSystemStep parent) {
        // Must come before setupFileFormatCB, which reads the Hive connection entry from
        // hiveHandler to choose between the Impala and Hive lists.
        this.hiveHandler = parent.parent.hiveHandler;
        this.mrhdfsHandler = parent.parent.mrhdfsHandler;
        this.sampleSizeTextField = parent.getSampleSizeTextField();
        // Rebuilds the combo box for the real connection type and keeps the earlier selection when
        // the new list contains it.
        setupFileFormatCB();

        final JTextField sampleSizeTextField = parent.getSampleSizeTextField();

        // Any change to the sample size text re-runs the cache check, so readiness follows the
        // value typed.
        sampleSizeTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(final DocumentEvent e) {
                sampleSizeTextFieldCacheCheck(parent);
            }

            @Override
            public void insertUpdate(final DocumentEvent e) {
                sampleSizeTextFieldCacheCheck(parent);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                sampleSizeTextFieldCacheCheck(parent);
            }
        });

        // Any edit of the path re-runs the cache check against cachedPath.
        pathTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(final DocumentEvent e) {
                pathTextFieldCacheCheck(parent);
            }

            @Override
            public void insertUpdate(final DocumentEvent e) {
                pathTextFieldCacheCheck(parent);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                pathTextFieldCacheCheck(parent);
            }
        });

        // Starts the layout at row 0 across all columns; addComponent and the subclass advance
        // c.gridy row by row.
        final JPanel parentPanel = getContentPanel();
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridy = 0;

        // The subclass adds its own path rows here and must leave c.gridy on the last row it used.
        setupCloudSpecificPathComponents(parent, parentPanel, c);

        addComponent(parentPanel, new JLabel("File Format: "), fileFormatComboBox, c, false);

        // The custom input and output rows are added hidden; the combo box item listener reveals
        // them.
        addComponent(parentPanel, inputFormatLabel, inputFormatTextField, c, true);
        inputFormatLabel.setVisible(false);
        inputFormatTextField.setVisible(false);
        addComponent(parentPanel, outputFormatLabel, outputFormatTextField, c, true);
        c.weighty = 0.0;
        outputFormatLabel.setVisible(false);
        outputFormatTextField.setVisible(false);

        // Listens to every selection change. It first applies the same cached-key readiness check
        // to the stored-as string, then shows the custom format fields only when CUSTOM is chosen.
        fileFormatComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (isReadyWithCached) {
                    if (getStoredAs().equals(cachedFileFormat)) {
                        boolean wasReady = parent.isReady();
                        parent.setReady(true);
                        if (!wasReady) {
                            parent.fireStateChanged();
                        }
                    } else {
                        boolean wasReady = parent.isReady();
                        parent.setReady(false);
                        if (wasReady) {
                            parent.fireStateChanged();
                        }
                    }
                }

                // Runs only for Hive connections. The Impala list has no CUSTOM entry, so on
                // Impala the custom fields stay hidden.
                if (!hiveHandler.getConnectionEntry().getHiveVersion().isImpala()) {
                    if (getFileFormat().equals(FileFormatHive.CUSTOM.name())) {
                        inputFormatLabel.setVisible(true);
                        outputFormatLabel.setVisible(true);
                        inputFormatTextField.setVisible(true);
                        outputFormatTextField.setVisible(true);
                    } else {
                        inputFormatLabel.setVisible(false);
                        outputFormatLabel.setVisible(false);
                        inputFormatTextField.setVisible(false);
                        outputFormatTextField.setVisible(false);
                    }
                }
            }
        });

        // force update of Input/Output Format by File Format
        Object selected = fileFormatComboBox.getSelectedItem();
        // Clears the selection and sets it again, because reselecting the same item alone fires no
        // item event. The round trip makes the listener above set the custom field visibility for
        // the restored format.
        if (selected != null) {
            fileFormatComboBox.setSelectedItem(null);
            fileFormatComboBox.setSelectedItem(selected);
        }

        // Skips two rows below the format fields before the button row.
        c.gridx = 0;
        c.gridy++;
        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 0;

        // Each click creates a new thread that disables the inputs, runs checkPath and re-enables
        // them in finally, so the page unlocks even when checkPath throws.
        TEST_PATH_ACTION = new ResourceAction("wizard.test_path") {

            private static final long serialVersionUID = 3101044299795877416L;

            @Override
            public void loggedActionPerformed(final ActionEvent e) {
                // The field is replaced on every click so that cancelRunningJobs and
                // checkForOperationStop act on the newest test.
                loadDataThread = new ProgressThread("load_data") {

                    @Override
                    public void run() {
                        setComponentState(false);
                        try {
                            checkPath(parent);
                        } finally {
                            if (wasTestCancelled) {
                                log(LEVEL_INFO, "Test cancelled.");
                            }
                            setComponentState(true);
                        }
                    }
                };
                loadDataThread.start();
            }
        };

        // Disables itself first so that a second click cannot cancel twice, then delegates to
        // cancelRunningJobs, which sets wasTestCancelled and cancels the thread.
        STOP_TEST_ACTION = new UnconditionalResourceAction(false, "wizard.stop_test") {

            private static final long serialVersionUID = -8547853071074982219L;

            @Override
            public void loggedActionPerformed(final ActionEvent e) {
                STOP_TEST_ACTION.setEnabled(false);
                log(LEVEL_INFO, "Cancelling Test...");
                cancelRunningJobs();
            }
        };

        // Row with the test button, using 6-pixel insets on every side.
        int gap = 6;
        c.insets = new Insets(gap, gap, gap, gap);
        Box vbox = Box.createHorizontalBox();
        vbox.add(new JButton(TEST_PATH_ACTION));
        parentPanel.add(vbox, c);

        vbox = Box.createHorizontalBox();
        vbox.setBorder(BorderFactory.createTitledBorder("Import Log"));
        // The log box takes the remaining rows and vertical space (weighty 0.6) and fills both
        // directions.
        c.weighty = 0.6;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.gridy++;
        // The viewer receives the stop action, so a running test is cancelled from the log panel.
        final ConnectionLoggingViewer logViewer = new ConnectionLoggingViewer(null, false);
        logViewer.setStopAction(STOP_TEST_ACTION);
        vbox.add(logViewer);
        parentPanel.add(vbox, c);

        return parentPanel;
    }

    /**
     *  Overridable abstract method to set up components and GUI relevant only for the specific cloud storage.
     */
    protected abstract void setupCloudSpecificPathComponents(SelectDataSourceSystemStep parent, JPanel parentPanel, GridBagConstraints c);

    /**
     * Should be overwritten by implementations if the result set of the data import process should
     * not be dropped.
     *
     * @return true if the result set of the data import process is retained.
     */
    protected boolean isResultSetRetained() {
        // Passed to getExampleTable as its last argument when the sample is read.
        return false;
    }

    /**
     * Stores the sample size with setSampleSize before loading, because the cache key and the row
     * count inside loadSampleData both read getSampleSize. Returns early on an empty path or a
     * non-integer size and then leaves readiness unchanged.
     */
    private void checkPath(final SelectDataSourceSystemStep parent) {
        final String path = getPath();
        if (path == null || path.isEmpty()) {
            log(LEVEL_NOTE, getCloudStorageName() + "Path is empty, request ignored.");
            return;
        }

        try {
            setSampleSize(Integer.parseInt(sampleSizeTextField.getText()));
        } catch (NumberFormatException ex) {
            log(LEVEL_ERROR, "Sample size should be an integer value!");
            return;
        }

        byte[] sampleData = loadSampleData(StandardCharsets.UTF_8);

        // loadSampleData returns null on error, so both a failed read and an empty result count as
        // not ready.
        boolean ready = (sampleData != null && sampleData.length > 0);
        // A cancelled test leaves readiness and isReadyWithCached as they were.
        if (!wasTestCancelled) {
            if (!ready) {
                log(LEVEL_ERROR, "Retrieved sample data is empty. Please check your " + getCloudStorageName() +
                        " Path and the File Format.");
            } else {
                log(LEVEL_INFO, "Loading sample data finished " + (finishedWithWarning ? "with warnings" : "successfully") +
                        ". Click Next to proceed.");
            }
            isReadyWithCached = ready;
            parent.setReady(ready);
            parent.fireStateChanged();
        }
        // Set in every case that reaches this line, so the killable operation reports the job as
        // finished.
        importJobFinished = true;
    }

    @Override
    public byte[] loadSampleData(final Charset encoding) {

        // Built on each call. isFinished mirrors importJobFinished, and checkForOperationStop
        // throws OperationKilledException once the test thread is cancelled; loadSampleData
        // catches that exception below. Notes are also sent to the connection logger at fine
        // level.
        KillableOperation killableOperation = new SimpleKillableOperation("Obsavo " + getCloudStorageName() + " Import Job",
                hiveHandler, mrhdfsHandler) {

            @Override
            public boolean isFinished() {
                return importJobFinished;
            }

            @Override
            public void checkForOperationStop() throws OperationKilledException {
                if (loadDataThread.isCancelled()) {
                    importJobFinished = true;
                    throw new OperationKilledException(this);
                }
            }

            @Override
            public void logNote(final String message) {
                ConnectionLogService.getLogger().fine(message);
                super.logNote(message);
            }
        };

        // Cache hit only when path, stored-as clause and sample size all match the last load and
        // the test was not cancelled. For example, path p, TEXTFILE and 1000 again reuse the
        // bytes, while 500 rows or another format reload.
        if (cachedPath != null && cachedBaos != null &&
                cachedPath.equals(getPath()) &&
                cachedFileFormat != null &&
                cachedFileFormat.equals(getStoredAs()) &&
                cachedSampleSize != null &&
                getSampleSize() == cachedSampleSize &&
                !wasTestCancelled) {
            log(LEVEL_INFO, "Cached result is available.");
            return cachedBaos.toByteArray();
        } else {
            // Records the new key before loading, so the listeners compare against this attempt,
            // and resets all test flags.
            cachedPath = getPath();
            cachedFileFormat = getStoredAs();
            cachedSampleSize = getSampleSize();
            finishedWithWarning = false;
            isReadyWithCached = false;
            importJobFinished = false;
            cachedBaos = new ByteArrayOutputStream();
            wasTestCancelled = false;

            boolean success = false;
            try {
                // The two candidate separators are tried in order until one yields rows with no
                // second column.
                Deque<String> possibleSeparators = Lists.newLinkedList(Arrays.asList("\\005", "\\006"));
                boolean first = true;
                StringBuilder triedSeparators = new StringBuilder();
                while (!success && !possibleSeparators.isEmpty()) {
                    String nextPossibleSeparator = possibleSeparators.pop();
                    if (!first) {
                        log(LEVEL_INFO, "Trying \"" + nextPossibleSeparator + "\" as separator...");
                    }
                    // Clears the output of a failed attempt, so only the lines from the last
                    // separator tried remain.
                    cachedBaos.reset();
                    success = loadSampleWithDelimiter(cachedPath, nextPossibleSeparator, cachedBaos, killableOperation, encoding);
                    // Collects the tried separators, comma separated, for the warning below.
                    triedSeparators.append((first ? "" : ", ") + nextPossibleSeparator);
                    first = false;
                }
                // When every separator occurs in the data, a warning is logged, but the lines of
                // the last attempt are still returned.
                if (!success) {
                    log(LEVEL_WARNING, "Obsavo could not read a full line from the " + getCloudStorageName() +
                            " source, because it contains all internal Hive separators (" + triedSeparators.toString() +
                            "). You may need to use different File Format.");
                    finishedWithWarning = true;
                }
            } catch (OperationKilledException e1) {
                // ignore
            } catch (Exception e1) {
                // Any other failure is logged, adds a hint when the message mentions a non-file
                // source, drops the cache and returns null. A cancelled load instead falls through
                // and returns whatever bytes were written.
                logSampleLoadingError(e1);
                if (e1 instanceof OperatorException || e1 instanceof IOException) {
                    if (e1.getMessage() != null && e1.getMessage().contains("Not a file")) {
                        log(LEVEL_ERROR, "Please check that the source directory does not contain a subfolder.");
                    }
                }
                cachedBaos = null;
                return null;
            }

            return cachedBaos.toByteArray();
        }
    }

    /**
     * Writes the same text to the connection log at error level and to the root logger at fine
     * level.
     */
    private void logSampleLoadingError(Exception e1) {
        log(LEVEL_ERROR, "Could not read " + getCloudStorageName() + " source " + getPath() + ": " + e1.getMessage());
        LogService.getRoot().fine("Could not read " + getCloudStorageName() + " source " + getPath() + ": " + e1.getMessage());
    }

    /**
     * Creates a temporary external table over path with two nominal columns split by delimiter. It
     * reads up to sampleSize rows and writes each row's first column as one line into baos. If any
     * row has a value in the second column, the delimiter occurs in the data and the method
     * returns false. For example, the line "a<sep>b" sets dummy2 to b, so the result is false, yet
     * "a" is still written.
     */
    public boolean loadSampleWithDelimiter(final String path, final String delimiter, final ByteArrayOutputStream baos,
            final KillableOperation op, Charset encoding)
            throws OperatorException, HiveTableException, IOException {
        boolean separatorError = false;
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(baos, encoding));
        // A LinkedHashMap keeps dummy1 before dummy2, matching the column order of the table. Both
        // roles are null.
        Map<Attribute, String> dummyAttributes = new LinkedHashMap<>();
        Attribute dummyAttr1 = AttributeFactory.createAttribute("dummy1", Ontology.NOMINAL);
        Attribute dummyAttr2 = AttributeFactory.createAttribute("dummy2", Ontology.NOMINAL);
        dummyAttributes.put(dummyAttr1, null);
        dummyAttributes.put(dummyAttr2, null);
        String tempTableName = ObsavoTools.getTempTableName(mrhdfsHandler);
        String fileFormat = getStoredAs();
        try {
            log(LEVEL_NOTE, "Creating external table in " + getFileFormat() + " format...");
            // The delimiter goes into the quoted clause exactly as given, while the path is
            // escaped with escapeHiveString.
            HadoopExampleSet hes = HadoopExampleSetFactory.createHiveTable(hiveHandler, tempTableName, dummyAttributes, true,
                    "ROW FORMAT DELIMITED FIELDS TERMINATED BY '" + delimiter + "'" + fileFormat + " LOCATION '" + escapeHiveString(path) + "'");

            log(LEVEL_INFO, "Reading " + getSampleSize() + " sample records...");
            ExampleTable met = hes.getExampleTable(op, hiveHandler, getSampleSize(), false, isResultSetRetained());
            ExampleSet es = met.createExampleSet();
            int index = 0;
            for (Example e : es) {
                index++;
                // A missing second column reads as NaN, so a value that is not NaN means the line
                // was split by the delimiter.
                if (!Double.isNaN(e.getValue(dummyAttr2))) {
                    if (!separatorError) {
                        // Only the first offending line is logged, but every row is still written.
                        String msg = getCloudStorageName() + " import: internal separator (" + delimiter + ") exists in the source (line " + index + ").";
                        log(LEVEL_INFO, msg);
                        LogService.getRoot().fine(msg);
                    }
                    separatorError = true;
                }
                bw.write(e.getValueAsString(dummyAttr1) + Tools.getLineSeparator());
            }
        } catch (OperatorException e) {
            throw e;
        } catch (HiveTableException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // The temporary table is scheduled for dropping even when reading fails.
            hiveHandler.dropLater(Collections.singletonList(tempTableName));
            // Closing flushes the BufferedWriter into baos; without it the last lines could stay
            // in the buffer.
            bw.close();
        }
        return !separatorError;
    }

    /**
     * Returns "" for no selection or DEFAULT, " STORED AS INPUTFORMAT '...' OUTPUTFORMAT '...'"
     * for CUSTOM, and otherwise " STORED AS " followed by the name, such as " STORED AS TEXTFILE".
     * The leading space lets callers append the result directly.
     */
    private String getStoredAs() {
        String selectedFormat = (String) fileFormatComboBox.getSelectedItem();
        String storedAs = "";
        if (selectedFormat == null) {
            return storedAs;
        }
        if (selectedFormat.equals(FileFormatHive.CUSTOM.name())) {
            String inputFormat = inputFormatTextField.getText();
            String outputFormat = outputFormatTextField.getText();
            storedAs = " STORED AS INPUTFORMAT '" + escapeHiveString(inputFormat) + "' OUTPUTFORMAT '" + escapeHiveString(outputFormat) + "'";
        } else if (!selectedFormat.equals(FileFormatHive.DEFAULT.name())) {
            storedAs = " STORED AS " + selectedFormat;
        }
        return storedAs;
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
     * for a quote would be doubled too. For example, a'b\c becomes a\'b\\c, and null becomes "".
     */
    private static String escapeHiveString(final String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Unlike escapeHiveString, it keeps each backslash pair as it stands, so "\44" stays an escape
     * sequence for Hive. A trailing lone backslash is doubled and quotes are escaped: "ab\"
     * becomes "ab\\", and "'" becomes "\'".
     */
    private static String escapeHiveSeparator(final String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\') {
                if (i + 1 < value.length()) {
                    sb.append(ch).append(value.charAt(++i));
                } else {
                    sb.append("\\\\");
                }
            } else if (ch == '\'') {
                sb.append("\\'");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Maps no selection to "", so callers can call equals without a null check.
     */
    public String getFileFormat() {
        final String selectedFormat = (String) fileFormatComboBox.getSelectedItem();
        return selectedFormat == null ? "" : selectedFormat;
    }

    public String getInputFormat() {
        String inputFormat = inputFormatTextField.getText();
        return inputFormat == null ? "" : inputFormat;
    }

    public String getOutputFormat() {
        String outputFormat = outputFormatTextField.getText();
        return outputFormat == null ? "" : outputFormat;
    }

    /**
     * Fills the list only while it is empty, with the Impala names followed by the Hive names.
     */
    private void dummySetupFileFormatCB() {
        if (fileFormatComboBox.getItemCount() == 0) {
            for (FileFormatImpala ff : whitelistedImpalaFileFormats) {
                fileFormatComboBox.addItem(ff.name());
            }

            for (FileFormatHive ff : whitelistedHiveFileFormats) {
                fileFormatComboBox.addItem(ff.name());
            }
        }
    }

    /**
     * A remembered format missing from the new list is ignored by the combo box, so the first
     * entry added stays selected.
     */
    private void setupFileFormatCB() {
        String currentFileFormat = getFileFormat();
        fileFormatComboBox.removeAllItems();
        ObsavoConnectionEntry rce = hiveHandler.getConnectionEntry();
        if (rce.getHiveVersion().isImpala()) {
            for (FileFormatImpala ff : whitelistedImpalaFileFormats) {
                fileFormatComboBox.addItem(ff.name());
            }
        } else {
            for (FileFormatHive ff : whitelistedHiveFileFormats) {
                fileFormatComboBox.addItem(ff.name());
            }
        }
        if (currentFileFormat != null) {
            this.setFileFormat(currentFileFormat);
        }
    }

    /**
     * Runs the real import. It maps the configured attributes to typed columns, chooses the table
     * name, builds the row format, stored-as and location clause, and creates the external table
     * with the handlers from hadoopContext. It then hands the table to the operator when one is
     * given.
     */
    @Override
    public void doWork(final ObsavoImportCSV op, final HadoopContext hadoopContext, final ObsavoCSVParserSettings parserSettings,
            final HiveOutputParameters hiveParams, final ObsavoImportProcess process)
            throws OperatorException {
        HiveHandler hiveHandler = hadoopContext.getHiveHandler();
        MapReduceHDFSHandler mrhdfsHandler = hadoopContext.getMapReduceHDFSHandler();

        if (process != null) {
            process.setState(ObsavoImportProcess.ProcessState.INITIALIZATION);
        }

        Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();
        // An importer with no attributes configured is rejected before any table work.
        if (parserSettings.getAttributes().size() == 0) {
            throw new OperatorException("Importer is not configured! Please open the configuration wizard.");
        }
        for (ObsavoAttribute attribute : parserSettings.getAttributes()) {
            // BIGINT maps to INTEGER, DOUBLE to REAL and BINOMINAL to BINOMINAL; SKIP columns are
            // left out, and every other type becomes NOMINAL.
            int solreVexType = Ontology.NOMINAL;
            if (attribute.getType() == ObsavoDataType.BIGINT) {
                solreVexType = Ontology.INTEGER;
            } else if (attribute.getType() == ObsavoDataType.DOUBLE) {
                solreVexType = Ontology.REAL;
            } else if (attribute.getType() == ObsavoDataType.BINOMINAL) {
                solreVexType = Ontology.BINOMINAL;
            } else if (attribute.getType() == ObsavoDataType.SKIP) {
                continue;
            }

            // Writes the canonical name back into the parser settings attribute, so later readers
            // of those settings see the same name as the column.
            attribute.setName(HiveStaticUtils.getCanonicalAttributeName(attribute.getName()));
            AttributeMetaData amd = new AttributeMetaData(attribute.getName(), solreVexType);
            // The plain role "attribute" is stored as a null role, and only special roles are
            // passed on.
            if (!attribute.getRole().equals("attribute")) {
                amd.setRole(attribute.getRole());
            }
            attributesWithRole.put(AttributeFactory.createAttribute(amd.getName(), amd.getValueType()), amd.getRole());
        }

        String newTableName = "";
        // A permanent, special table gets a generated name. A permanent, named table may be
        // dropped first, with or without purge. Otherwise the operator's temporary name is used.
        if (hiveParams.isPermanentTable()) {
            if (hiveParams.isSpecial()) {
                newTableName = ObsavoTools.getTempTableName(mrhdfsHandler);
            } else {
                newTableName = hiveParams.getTableName();
                if (hiveParams.isDropFirst()) {
                    hiveHandler.dropIfExists(newTableName, hiveParams.isPurge());
                }
            }
        } else {
            newTableName = op.getTempTableName();
        }

        final String path = getPath();
        // A regexp is used as is; otherwise the separator becomes a backslash followed by its
        // decimal char code, so a comma (44) gives "\44".
        final String columnSeparator = (parserSettings.isUseRegexp() ? parserSettings.getRegexp() : "\\" + (int) parserSettings.getColumnSeparator());
        String lineSeparator = "\\n"; // Not yet supported, should always be a \n
        String otherOptions = "";

        // The field clause is omitted only when the separator string is the single character with
        // code 1, which is Hive's default field delimiter.
        String fieldFormat = (columnSeparator.equals(String.valueOf((char) 1)) ? "" : "FIELDS TERMINATED BY '" + escapeHiveSeparator(columnSeparator) + "' ");
        // lineSeparator is fixed to "\n", so this clause is always empty.
        String lineFormat = (lineSeparator.equals("\\n") ? "" : "LINES TERMINATED BY '" + lineSeparator + "' ");
        // The stored-as clause is appended only inside this branch, so it is left out whenever no
        // row format clause is written.
        if (!fieldFormat.isEmpty() || !lineFormat.isEmpty()) {
            otherOptions += "ROW FORMAT DELIMITED " + fieldFormat + lineFormat + getStoredAs();
        }
        // The LOCATION clause is always added, with the path escaped.
        otherOptions += " LOCATION '" + escapeHiveString(path) + "' ";

        HadoopExampleSetFactory.createHiveTable(hiveHandler, newTableName, attributesWithRole, true, otherOptions);

        // With no operator, only the table is created and no example set is produced.
        if (op != null) {
            op.createExampleSet(op.exampleSetOutput, newTableName, null, true, null, null, null, null, null);
        }

        if (process != null) {
            process.setState(ObsavoImportProcess.ProcessState.FINISHED);
        }

    }

    @Override
    public void initGui(final SelectDataSourceSystemStep parent) {
        // intentionally blank
    }

    @Override
    public void setFile(final String file) {
        // Posting an action event notifies the text field's action listeners of the new path.
        pathTextField.setText(file);
        pathTextField.postActionEvent();
    }

    @Override
    public String getFile() {
        return getPath();
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    @Override
    public void cancelRunningJobs() {
        // Cancels only a thread that is still running, but always sets wasTestCancelled, so the
        // next loadSampleData skips the cache.
        if (loadDataThread != null && !loadDataThread.isCancelled()) {
            loadDataThread.cancel();
        }
        wasTestCancelled = true;
        super.cancelRunningJobs();
    }

    /**
     * Adds one row on the next c.gridy: the label in column 0 at 100 pixels wide, the component in
     * column 1 at 400 pixels wide, and an empty spacer panel in column 2. fill is reset to NONE at
     * the end so a horizontal fill does not carry into later rows.
     */
    protected void addComponent(final JPanel panel, final JLabel jlabel, final JComponent comp, final GridBagConstraints c,
            final boolean fill) {
        Box b = Box.createHorizontalBox();
        b.add(jlabel);
        b.add(Box.createHorizontalGlue());
        b.setPreferredSize(new Dimension(100, b.getPreferredSize().height));
        c.weighty = 0;
        c.gridwidth = 1;
        c.gridy++;
        c.gridx = 0;
        c.weightx = 0;
        panel.add(b, c);
        c.weightx = 0.4;
        c.gridx = 1;
        if (fill) {
            c.fill = GridBagConstraints.HORIZONTAL;
        }
        b = Box.createHorizontalBox();
        b.add(comp);
        b.add(Box.createHorizontalGlue());
        b.setPreferredSize(new Dimension(400, b.getPreferredSize().height));
        panel.add(b, c);
        c.gridx = 2;
        c.weightx = 0.3;
        JPanel p = new JPanel();
        p.setPreferredSize(new Dimension(p.getWidth(), 30));
        panel.add(p, c);
        c.fill = GridBagConstraints.NONE;
    }

    /**
     * Static, so the anonymous actions and threads can log to the shared connection log.
     */
    public static void log(final int level, final String message) {
        ConnectionLogService.getConnectionLog().log(message, level);
    }

    /**
     * The test and stop actions are always set opposite to each other. The shared sample size
     * field is locked as well, so the cache key cannot change during a test.
     */
    public void setComponentState(boolean toEnabled) {
        TEST_PATH_ACTION.setEnabled(toEnabled);
        STOP_TEST_ACTION.setEnabled(!toEnabled);
        fileFormatComboBox.setEnabled(toEnabled);
        pathTextField.setEnabled(toEnabled);
        inputFormatTextField.setEnabled(toEnabled);
        outputFormatTextField.setEnabled(toEnabled);
        sampleSizeTextField.setEnabled(toEnabled);
    }

    /**
     * Should give back the name of the cloud storage.
     */
    public abstract String getCloudStorageName();
}
