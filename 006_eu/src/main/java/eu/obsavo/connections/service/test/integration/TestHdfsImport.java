/*
 * Runs a MapReduce import job that turns the CSV file uploaded by TestUpload into an HDFS
 * directory. It then creates a Hive table over that directory and publishes the table name for
 * later tests. checkPreconditions takes the CSV settings and the source file from the shared
 * context and must succeed before call runs. call polls the job every half second until it
 * finishes or the user cancels. Errors that the job reports without failing turn the result into a
 * warning. cleanUp releases the table and the directory only if call created them.
 */
package eu.obsavo.connections.service.test.integration;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestContextProperty;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.ConnectionException.ErrorType;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.io.ObsavoCSVParserSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Tests if HDFS import is properly set up.
 * 
 */
public class TestHdfsImport extends AbstractObsavoTest {

    /**
     * Context key under which this test publishes the name of the table it created.
     */
    public static enum Property implements ObsavoTestContextProperty {
        IMPORT_TABLE
    }

    /**
     * Stays null until call picks a name, which lets cleanUp skip the drop.
     */
    private String importTable = null;

    /**
     * Owned by the upload test; read here but never closed.
     */
    private TempHDFSFile tempImportSourceFile;

    private ObsavoCSVParserSettings csvSettings;

    /**
     * Output directory of the import job, later loaded into the Hive table.
     */
    private TempHDFSDirectory tempImportTargetDir = null;

    private TestHdfsImport(ObsavoTestContext context) throws ConnectionException {
        super(ObsavoTestType.HDFS_IMPORT, context);
    }

    public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
        return new TestHdfsImport(context);
    }

    @Override
    public boolean checkPreconditions() {
        csvSettings = (ObsavoCSVParserSettings) getContextProperty(TestUpload.Property.CSV_SETTINGS);
        tempImportSourceFile = (TempHDFSFile) getContextProperty(TestUpload.Property.IMPORT_SOURCE_FILE);
        // The MapReduce/HDFS handler is required as well, since the whole job runs through it.
        return csvSettings != null && tempImportSourceFile != null && getTestContext().getMapReduceHDFSHandler() != null;
    }

    @Override
    public ObsavoTestStatus call() throws OperatorException, IOException {
        MapReduceHDFSHandler mrhdfsHandler = getTestContext().getMapReduceHDFSHandler();
        HiveHandler hiveHandler = getTestContext().getHiveHandler();

        // simple Import
        importTable = ObsavoTools.getTempTableName(mrhdfsHandler);
        tempImportTargetDir = new TempHDFSDirectory(mrhdfsHandler, getType().isCleaningEnabled());
        List<String> list = csvSettings.toSerializedFormat();
        // One extra "false" entry is appended to the serialized CSV settings before they are
        // passed to the job.
        list.add("false"); 
        // Starts as an empty map because only a successful job replaces it, and the warning check
        // below reads it in every case.
        Map<String, Throwable> errors = Collections.emptyMap();

        try {
            // Handler operations are invoked by name. startImportJob receives the source's parent
            // directory, the file name, the target directory and the serialized settings, and
            // returns the job handle used by every later call.
            Object job = mrhdfsHandler.importInvoke("startImportJob", null, tempImportSourceFile.getParent().getFullPath(),
                    tempImportSourceFile.getFileName(), tempImportTargetDir.getFullPath(),
                    ObsavoTools.SimpleStringSerializer.serialize(list.toArray(new String[0])));
            while (true) {
                Boolean isComplete = (Boolean) mrhdfsHandler.importInvoke("jobIsComplete", null, job);
                if (isComplete) {
                    Boolean isSuccessful = (Boolean) mrhdfsHandler.importInvoke("jobIsSuccesful", null, job);
                    String jobID = (String) getTestContext().getMapReduceHDFSHandler().importInvoke("getJobID", null, job);
                    // The application ID is registered before success is checked, so a failed job
                    // is still recorded in the context.
                    getTestContext().addApplicationId(ObsavoTools.getAppIdByJobId(jobID), getType());
                    if (isSuccessful) {
                        errors = (Map<String, Throwable>) mrhdfsHandler.importInvoke("getErrors", null, job);
                        break;
                    } else {
                        throw new Exception("Import job failed, see the job logs on the cluster for details.");
                    }
                } else {
                    // Cancellation is only seen between polls; the job is cancelled on the cluster
                    // before the test aborts.
                    if (getTestContext().getProgressThread().isCancelled()) {
                        mrhdfsHandler.importInvoke("cancelJob", null, job);
                        log(2, "Import test cancelled.");
                        throw new OperationKilledException("Import Job test cancelled.");
                    }
                    Thread.sleep(500);
                }
            }
        } catch (ConnectionException e) {
            // A ConnectionException passes through unchanged; any other throwable, including the
            // failed-job exception and an interrupted sleep, is wrapped as a HIVE_IMPORT error.
            throw e;
        } catch (Throwable e) {
            throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.HIVE_IMPORT, e);
        }

        // Load to Hive
        Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();
        // Six columns in insertion order: four real attributes, then nominal id and label columns
        // that carry the ID and label roles.
        attributesWithRole.put(AttributeFactory.createAttribute("a1", Ontology.REAL), null);
        attributesWithRole.put(AttributeFactory.createAttribute("a2", Ontology.REAL), null);
        attributesWithRole.put(AttributeFactory.createAttribute("a3", Ontology.REAL), null);
        attributesWithRole.put(AttributeFactory.createAttribute("a4", Ontology.REAL), null);
        attributesWithRole.put(AttributeFactory.createAttribute("id0", Ontology.NOMINAL), Attributes.ID_NAME);
        attributesWithRole.put(AttributeFactory.createAttribute("label0", Ontology.NOMINAL), Attributes.LABEL_NAME);
        HadoopExampleSetFactory.createHiveTable(hiveHandler, importTable, attributesWithRole, false, "STORED AS TEXTFILE");
        // The table name is published only after the load returns, so later tests never see a
        // table that was not filled.
        tempImportTargetDir.loadDataIntoHive(hiveHandler, importTable, true, true);
        setTestContextProperty(Property.IMPORT_TABLE, importTable);
        if (!errors.isEmpty()) {
            log(5, "Data import was succesful, but there were errors during execution, check Studio log for details.");

            // An AtomicBoolean is used because the lambda cannot assign a local variable; it
            // limits the history-format hint to one log line, even when several errors mention it.
            AtomicBoolean jsonWarningLogged = new AtomicBoolean(false);
            errors.forEach((msg, error) -> {
                if (!jsonWarningLogged.get() && msg.contains("Could not parse history file")) {
                    log(5, "Please add \"mapreduce.jobhistory.jhist.format = binary\" to Advanced Hadoop Parameters");
                    jsonWarningLogged.set(true);
                }
                // Every job error goes to the root logger at FINE, together with its throwable.
                LogService.getRoot().log(Level.FINE, "Import job: " + msg, error);
            });
            return ObsavoTestStatus.WARNING;
        } else {
            return ObsavoTestStatus.SUCCESS;
        }
    }

    @Override
    public boolean cleanUp() {
        // drop hive table
        if (importTable != null) {
            // The drop is handed to the Hive handler to run later, not now.
            getTestContext().getHiveHandler().dropLater(Collections.singletonList(importTable));
        }
        if (tempImportTargetDir != null) {
            close(tempImportTargetDir);
        }

        return true;
    }

}
