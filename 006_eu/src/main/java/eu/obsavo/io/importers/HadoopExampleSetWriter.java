/*
 * Creates a Hive text table and gives callers an HDFS output stream to fill it. Each constructor
 * picks a table name, creates the table with the given columns and opens a new temporary HDFS
 * file. Callers write rows to getOutputStream and then call close once. close shuts the stream and
 * loads the temporary file's parent directory into the table, and temporary tables are registered
 * with the ObsavoNest.
 */
package eu.obsavo.io.importers;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.tools.LogService;

import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.exception.HiveTableException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HadoopExampleSetWriter {

    private final TempHDFSFile hiveTempFile;
    private final HadoopExampleSet hadoopExampleSet;
    private final Operator operator;
    private final ObsavoNest obsavoNest;
    private final HadoopContext hadoopContext;
    private final OutputStream outputStream;

    public HadoopExampleSetWriter(Operator op, ExampleSetMetaData metaData) throws OperatorException, IOException {
        this.operator = op;

        this.obsavoNest = ObsavoOperator.checkObsavoNest(operator);
        this.hadoopContext = ObsavoOperator.getHadoopContext(operator);

        // LinkedHashMap keeps the metadata's attribute order, and that order fixes the column
        // order of the created table.
        final Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();
        for (AttributeMetaData amd : metaData.getAllAttributes()) {
            attributesWithRole.put(AttributeFactory.createAttribute(amd.getName(), amd.getValueType()), amd.getRole());
        }

        String newTableName = ObsavoTools.getTempTableName(hadoopContext);
        // A saved table replaces any existing table with the same name, while the generated
        // temporary name is used as it is.
        if (!operator.getParameterAsBoolean("temporary_table")) {
            newTableName = op.getParameterAsString("saved_table_name");
            hadoopContext.getHiveHandler().dropIfExists(newTableName);
        }

        hadoopExampleSet = HadoopExampleSetFactory.createHiveTable(hadoopContext.getHiveHandler(), newTableName, attributesWithRole, false, "STORED AS TEXTFILE");
        // The parameter is read a second time here, and only temporary tables are put on the
        // nest's list.
        if (op.getParameterAsBoolean("temporary_table")) {
            obsavoNest.addTemporaryTableToList(newTableName);
        }

        hiveTempFile = new TempHDFSFile(hadoopContext, obsavoNest);

        // Writes go straight into the temporary file, and the stream stays open until close.
        outputStream = hadoopContext.getMapReduceHDFSHandler().getOutputStream(hiveTempFile.getFullPath(), false);

        hiveTempFile.getParent().setPermission();
    }

    public HadoopExampleSetWriter(Operator op, List<Attribute> attributes, String targetTableName) throws OperatorException {
        this.operator = op;

        this.obsavoNest = ObsavoOperator.checkObsavoNest(operator);
        this.hadoopContext = ObsavoOperator.getHadoopContext(operator);

        String newTableName;
        // A null or empty name selects a generated temporary table, which is registered with the
        // nest. Any other name first drops an existing table with that name.
        if (targetTableName != null && targetTableName.length() > 0) {
            newTableName = targetTableName;
            hadoopContext.getHiveHandler().dropIfExists(newTableName);
        } else {
            newTableName = ObsavoTools.getTempTableName(hadoopContext);
            obsavoNest.addTemporaryTableToList(newTableName);
        }

        int tableIndex = 0;
        final LinkedHashMap<Attribute, String> attributesWithRole = new LinkedHashMap<>(attributes.size());
        for (Attribute attr : attributes) {
            // This changes the caller's own attributes. Indexes follow list order, so three
            // attributes get 0, 1 and 2, and every role is null in this mode.
            attr.setTableIndex(tableIndex++);
            attributesWithRole.put(attr, null);
        }

        hadoopExampleSet = HadoopExampleSetFactory.createHiveTable(hadoopContext.getHiveHandler(), newTableName, attributesWithRole, false, "STORED AS TEXTFILE");

        hiveTempFile = new TempHDFSFile(hadoopContext, obsavoNest);
        try {
            outputStream = hadoopContext.getMapReduceHDFSHandler().getOutputStream(hiveTempFile.getFullPath(), false);

            hiveTempFile.getParent().setPermission();
        } catch (IOException e) {
            // IO failures are wrapped as an OperatorException here, whereas the metadata
            // constructor lets IOException propagate.
            throw ObsavoTools.formattedOperatorException("Problem with importer's IO operation.", e);
        }
    }

    public HadoopExampleSet getHadoopExampleSet() {
        return hadoopExampleSet;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public HadoopExampleSet close() throws OperatorException {
        try {
            // Closing first makes sure every written byte is in the file before its permission is
            // set and Hive reads it.
            outputStream.close();
            hiveTempFile.setPermission();

            // Loads the parent directory, not just the single file, into the table created by the
            // constructor.
            hiveTempFile.getParent().loadDataIntoHive(hadoopContext.getHiveHandler(), HadoopExampleSet.getTableName(hadoopExampleSet), true, false);

            // When breakpoint 1 is set, the table is explored. An explore failure becomes
            // UserError 1008, which names the table.
            if(operator.hasBreakpoint(1)) {
                try {
                    hadoopExampleSet.explore(KillableOperationWrapper.create(operator));
                } catch (HiveTableException e) {
                    LogService.getRoot().fine("Could not explore " + HadoopExampleSet.getTableName(hadoopExampleSet));
                    throw new UserError(operator, 1008, HadoopExampleSet.getTableName(hadoopExampleSet));
                }
            }

        } catch (IOException e) {
            throw ObsavoTools.formattedOperatorException("Problem with importer's IO operation.", e);
        }
        return hadoopExampleSet;
    }

}
