/*
 * Uploads example sets into Hive tables and converts example set metadata into the Hadoop form.
 * Data is materialized in memory and attribute names are canonicalized. Each row is then written
 * as separator-delimited text to a temporary HDFS file, whose directory is loaded into Hive. The
 * target is either a freshly created temporary table or an existing table whose columns must match
 * one to one. writeDataRow defines the text form of each value type and counts each row in the
 * operator's data transfer measure, which loadData sets up before writing. A helper also declares
 * the temporary-table flag and the dependent table name parameter.
 */
package eu.obsavo.io.importers;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowReader;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.HiveAppend;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.tools.DataTransferMeasure;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Utility class to import a SolreVex table to Hive.
 */
public class HiveImport {

    public static final String PARAMETER_TEMPTABLE = "temporary_table";
    public static final String PARAMETER_SAVETABLE_NAME = "saved_table_name";

    /**
     * Column delimiter of the uploaded text: a one-character string built from the single byte
     * value 1. It is placed between values, never after the last one.
     */
    private static String fieldSeparator = new String(new byte[]{1}, StandardCharsets.UTF_8);

    /**
     * Written instead of a missing (NaN) value of any type; the Java literal is a backslash
     * followed by N.
     */
    public static final String MISSING_VALUE_OUTPUT = "\\N";

    /**
     * Adds the boolean flag (default true) before the name, and ties the name parameter to the
     * flag with a condition on the value false. The name therefore applies only when the table is
     * not temporary. Returns the list it was given.
     */
    public static List<ParameterType> addParameterTypes(Operator op, List<ParameterType> types) {
        ParameterType type = new ParameterTypeString(PARAMETER_SAVETABLE_NAME, "Table name");
        type.registerDependencyCondition(new BooleanParameterCondition(op, PARAMETER_TEMPTABLE, true, false));
        types.add(new ParameterTypeBoolean(PARAMETER_TEMPTABLE, "Temporary table", true));
        types.add(type);
        return types;
    }

    /**
     * A HadoopExampleSet is returned unchanged; any other ExampleSet is uploaded into a new
     * temporary table. An object that is neither raises UserError 1003.
     */
    public static HadoopExampleSet convert(IOObject exampleSet, Operator op) throws OperatorException {
        try {
            HadoopExampleSet inputHes = (HadoopExampleSet) (exampleSet);
            return inputHes;
        } catch (ClassCastException e) {
            try {
                return loadExampleSet(op, (ExampleSet) (exampleSet));
            } catch (ClassCastException e2) {
                throw new UserError(op, 1003, op.getName());
            }
        }
    }

    public static HadoopExampleSet loadExampleSet(Operator op, ExampleSet exampleSet) throws OperatorException {
        return loadExampleSet(op, exampleSet, null);
    }

    /**
     * With appendTo null, rows go into a new table; otherwise they are appended to appendTo's
     * table, and appendTo is returned with the input's annotations added.
     */
    public static HadoopExampleSet loadExampleSet(Operator op, ExampleSet exampleSet, HadoopExampleSet appendTo) throws OperatorException {
        // The first data row's type chooses the storage type for materializing; an empty table
        // throws on row 0 and falls back to 0.
        int data_type = 0; //determine from the data
        try {
            data_type = exampleSet.getExampleTable().getDataRow(0).getType();
        } catch (IndexOutOfBoundsException ex) {
            data_type = 0;
        }
        ExampleSet inputExampleSet = MaterializeDataInMemory.materializeExampleSet(exampleSet, data_type);
        ExampleTable inputExampleTable = inputExampleSet.getExampleTable();
        DataRowReader drr = inputExampleTable.getDataRowReader();

        if (appendTo != null) {
            // Slots are indexed by the target column's table index, so the written column order
            // follows the existing table, not the input.
            Attribute[] sourceAttributes = new Attribute[appendTo.getAttributes().allSize()];

            String errorAttr = null;

            // get uniquified attribute names of the existig table
            Iterator<Attribute> attrIter = appendTo.getAttributes().allAttributes();
            Map<String, Attribute> attrMap = new HashMap<String, Attribute>();
            while (attrIter.hasNext()) {
                Attribute attr = attrIter.next();
                attrMap.put(attr.getName(), attr);
            }

            // match each attribute of the example set to an attribute of the existing table
            attrIter = inputExampleSet.getAttributes().allAttributes();
            while (attrIter.hasNext()) {
                Attribute attr = attrIter.next();

                String attrName = HiveStaticUtils.getCanonicalAttributeName(attr.getName());
                // Lookup uses the canonical form of the input name against the existing table's
                // names as they stand.
                Attribute targetAttr = attrMap.get(attrName);

                // A missing column or a value type that does not fit ends matching at the first
                // such input attribute.
                if (targetAttr == null || !HiveAppend.fitsInto(attr.getValueType(), targetAttr.getValueType())) {
                    errorAttr = attr.getName();
                    break;
                }

                // The materialized input attribute is renamed in place and keeps its own table
                // index; it is placed in the slot of the target column.
                attr.setName(attrName);
                sourceAttributes[targetAttr.getTableIndex()] = attr;

                // Removing matched names has two effects. Two input attributes with the same
                // canonical name cannot both match: the second lookup returns null and is
                // reported. Any entries left afterwards are target columns the input does not
                // supply.
                attrMap.remove(attrName);
            }

            if (errorAttr == null && !attrMap.isEmpty()) {
                // attrMap is a HashMap, so which leftover column gets reported does not follow
                // column order.
                errorAttr = (String) attrMap.keySet().iterator().next();
            }

            if (errorAttr != null) {
                throw new UserError(op, 1007, errorAttr, "");
            }

            appendToHadoopExampleSetFromReader(op, drr, Arrays.asList(sourceAttributes), HadoopExampleSet.getTableName(appendTo));
            appendTo.getAnnotations().addAll(inputExampleSet.getAnnotations());
            return appendTo;
        } else {
            // Insertion order is kept so roles, table indexes and written columns all follow the
            // input table's attribute order.
            LinkedHashMap<Attribute, String> sourceAttributeRoles = new LinkedHashMap<Attribute, String>();
            Attribute[] attributesArray = inputExampleTable.getAttributes();

            for (Attribute attribute : attributesArray) {
                // The role is read before the rename. An attribute without a role is stored with a
                // null special name.
                AttributeRole role = inputExampleSet.getAttributes().getRole(attribute);
                attribute.setName(HiveStaticUtils.getCanonicalAttributeName(attribute.getName()));
                sourceAttributeRoles.put(attribute, role == null ? null : role.getSpecialName());
            }

            HadoopExampleSet hes = createHadoopExampleSetFromReader(op, drr, sourceAttributeRoles, false, null);
            hes.getAnnotations().addAll(inputExampleSet.getAnnotations());

            return hes;
        }
    }

    private static HadoopExampleSet createHadoopExampleSetFromReader(Operator op, DataRowReader reader, Map<Attribute, String> attributesWithRole,
                                                                     boolean autoColumnNames, String targetTableName) throws OperatorException {
        //table create
        ObsavoNest obsavoNest = ObsavoOperator.checkObsavoNest(op);
        HadoopContext context = ObsavoOperator.getHadoopContext(op);

        String newTableName;

        // An explicit name drops any existing table of that name first. Without one, a temporary
        // name is generated and registered with the nest. The call in loadExampleSet passes null,
        // so it takes the temporary path.
        if (targetTableName != null && targetTableName.length() > 0) {
            newTableName = targetTableName;
            obsavoNest.getHiveHandler().dropIfExists(newTableName);
        } else {
            newTableName = ObsavoTools.getTempTableName(context);
            obsavoNest.addTemporaryTableToList(newTableName);
        }

        int tableIndex = 0;
        // Reassigns table indexes 0..n-1 in key order so they match the column order used to
        // create and fill the table. For example, three attributes get indexes 0, 1, 2, and with
        // autoColumnNames the names attribute1, attribute2, attribute3.
        for (Attribute attr : attributesWithRole.keySet()) {
            if (autoColumnNames) {
                attr.setName("attribute" + (tableIndex + 1));
            }
            attr.setTableIndex(tableIndex++);
        }

        //create table
        HadoopExampleSet hes = HadoopExampleSetFactory.createHiveTable(context.getHiveHandler(), newTableName, attributesWithRole, false, "STORED AS TEXTFILE");

        //load
        loadData(op, reader, newTableName, attributesWithRole.keySet(), true);

        //explore if necessary
        if (op.hasBreakpoint(1)) {
            // Runs only when the operator has breakpoint 1 set; a failed exploration becomes
            // UserError 1008 naming the table.
            try {
                hes.explore(KillableOperationWrapper.create(op));
            } catch (HiveTableException e) {
                LogService.getRoot().fine("Could not explore " + HadoopExampleSet.getTableName(hes));
                throw new UserError(op, 1008, HadoopExampleSet.getTableName(hes));
            }
        }

        return hes;
    }

    private static void appendToHadoopExampleSetFromReader(Operator op, DataRowReader reader, Collection<Attribute> attributes, String targetTableName) throws OperatorException {
        // Appends (overwrite false) in the given attribute order, which loadExampleSet arranges to
        // match the target table's columns.
        loadData(op, reader, targetTableName, attributes, false);
    }

    /**
     * Writes every row to one temporary HDFS file, then loads that file's parent directory into
     * targetTableName, replacing existing contents only when overwrite is true. The measure must
     * be initialised here before the first row, because writeDataRow looks it up for each row.
     */
    private static void loadData(final Operator op, DataRowReader reader, String targetTableName, Collection<Attribute> attributes, boolean overwrite) throws OperatorException {
        HadoopContext hadoopContext = ObsavoOperator.getHadoopContext(op);
        ObsavoNest obsavoNest = ObsavoOperator.checkObsavoNest(op);
        TempHDFSFile tempFile = new TempHDFSFile(hadoopContext, obsavoNest);

        // measure data transfer and provide notification and log
        final DataTransferMeasure.Measure measure = DataTransferMeasure.INSTANCE.initMeasure(op);
        measure.setNotifier(new DataTransferMeasure.ProgressNotifier() {
            @Override
            public void doNotify() {
                LogService.getRoot().fine("Data upload: " + measure);
            }
        });

        OutputStream outputStream = null;
        try {
            //copy data in temporary files
            outputStream = hadoopContext.getMapReduceHDFSHandler().getOutputStream(tempFile.getFullPath(), true);
            int rowIndex = 0;
            while (reader.hasNext()) {
                DataRow dr = reader.next();
                writeDataRow(outputStream, op, dr, attributes, HiveStaticUtils.SIMPLE_DATETIME_FORMATTER);
                rowIndex++;
                // Checks for a stop request once every 1001 rows: the counter reaches 1001, passes
                // the test and is reset to 0.
                if (rowIndex > 1000) {
                    rowIndex = 0;
                    op.checkForStop();
                }
            }
            LogService.getRoot().info("Data upload: " + measure);
            // The stream is closed before the load so the file is complete when Hive reads it.
            // Nulling it keeps the finally block from closing it a second time.
            outputStream.close();
            outputStream = null;

            // Permissions are set on both the directory and the file before Hive loads from the
            // directory.
            tempFile.getParent().setPermission();
            tempFile.setPermission();

            //load to HIVE table
            tempFile.getParent().loadDataIntoHive(hadoopContext.getHiveHandler(), targetTableName, overwrite, false);

        } catch (IOException e) {
            throw ObsavoTools.formattedOperatorException("Error during creating a Hive table.", e);
        } finally {
            // Runs on success and failure alike. The stream is closed only if an exception left it
            // open, and a close error is only logged so it cannot replace the original exception.
            measure.stop();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogService.getRoot().fine("Could not close upload stream: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Builds one text line: values in the collection's order, joined by fieldSeparator and ended
     * by a newline, written as UTF-8. A value that cannot be written as text raises UserError.
     */
    public static void writeDataRow(OutputStream out, Operator op, DataRow row, Collection<Attribute> attributes, DateTimeFormatter dateTimeFormatter) throws IOException, UserError {
        boolean firstColumn = true;
        StringBuilder buffer = new StringBuilder();

        for (Attribute attr : attributes) {
            if (firstColumn) {
                firstColumn = false;
            } else {
                buffer.append(fieldSeparator);
            }

            // The NaN check comes before type dispatch, so a missing value of any type becomes
            // MISSING_VALUE_OUTPUT.
            if (Double.isNaN(attr.getValue(row))) {
                buffer.append(MISSING_VALUE_OUTPUT);
            } else {
                if (attr.isNominal()) {
                    int index = (int) attr.getValue(row);
                    String stringValue = attr.getMapping().mapIndex(index);
                    // Rows are newline-terminated, so a nominal value containing CR or LF would
                    // split its row; it is rejected with UserError 1032.
                    if (stringValue.contains("\r") || stringValue.contains("\n")) {
                        throw new UserError(op, 1032, attr.getName());
                    }
                    buffer.append(stringValue);
                } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attr.getValueType(), Ontology.DATE_TIME)) {
                    // The stored value is epoch milliseconds and is converted in the JVM's default
                    // zone, so the written text depends on that zone.
                    LocalDateTime localDateTime = Instant.ofEpochMilli((long) attr.getValue(row)).atZone(ZoneId.systemDefault()).toLocalDateTime();
                    buffer.append(localDateTime.format(dateTimeFormatter));
                } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attr.getValueType(), Ontology.INTEGER)) {
                    // Integer values are cast to long, so 3.0 is written as "3", not "3.0".
                    buffer.append((long) attr.getValue(row));
                } else if (attr.isNumerical()) {
                    // Other numerical values use the double's string form, e.g. 2.5 becomes "2.5".
                    buffer.append(attr.getValue(row));
                } else {
                    int unknownType = attr.getValueType();
                    String unknownTypeStr = "Unknown";
                    // The range check guards the array lookup; a type code outside
                    // VALUE_TYPE_NAMES is reported as "Unknown".
                    if( unknownType >= 0 && unknownType < Ontology.VALUE_TYPE_NAMES.length ){
                        unknownTypeStr = Ontology.VALUE_TYPE_NAMES[attr.getValueType()];
                    }
                    throw new UserError(op, 1011, attr.getName(), unknownTypeStr);
                }
            }
        }
        buffer.append("\n");

        out.write(buffer.toString().getBytes(StandardCharsets.UTF_8));

        // measure data transfer
        DataTransferMeasure.INSTANCE.getMeasure(op).record(buffer.length());
        DataTransferMeasure.INSTANCE.getMeasure(op).notifyProgress();

    }
    /**
     * Convert from a simple ExampleSetMetaData to HadoopExampleSetMetaData
     */
    public static HadoopExampleSetMetaData convertToHadoopExampleSetMetaData(ExampleSetMetaData emd, boolean uniquify) {
        // Each attribute is rebuilt with its role kept and its value type converted by HiveHandler
        // to a supported type. The example count and attribute set relation are then copied from
        // emd.
        HadoopExampleSetMetaData tempMetaData = new HadoopExampleSetMetaData();

        // add all attributes
        for (int i = 0; i < emd.getAllAttributes().size(); i++) {
            AttributeMetaData amd = (AttributeMetaData) emd.getAllAttributes().toArray()[i];
            //for looping through to convert the attribute metadata
            String hiveName = amd.getName();
            // Without uniquify, each name is canonicalized on its own here. With uniquify, names
            // are kept for now and handled together at the end.
            if (!uniquify) {
                hiveName = HiveStaticUtils.getCanonicalAttributeName(amd.getName());
            }
            // convert attribute type to a supported attribute type and create attribute metadata (keep role)
            int type = HiveHandler.convertToSupportedSolreVexAttribute(amd.getValueType());
            AttributeMetaData tempAMD = new AttributeMetaData(hiveName, type, amd.getRole());
            tempMetaData.addAttribute(tempAMD);
        }

        // set number of examples
        tempMetaData.setNumberOfExamples(emd.getNumberOfExamples());

        // copy attribute set relation
        tempMetaData.mergeSetRelation(emd.getAttributeSetRelation());

        if (uniquify) {
            // Canonizes and uniquifies the names as one group, in the order tempMetaData lists its
            // attributes.
            ObsavoTools.canonizeAndUniquifyAttributeMetaDatas(new LinkedHashSet<AttributeMetaData>(tempMetaData.getAllAttributes()));
        }

        return tempMetaData;
    }
}
