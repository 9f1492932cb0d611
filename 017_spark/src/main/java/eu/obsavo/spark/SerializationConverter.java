/*
 * Prepares IOObjects for two kinds of serialization. convertForTOSerialization turns an IOTable
 * into the view that tableViewCreator builds and returns anything else as is.
 * convertForSparkSerialization recurses through collections, turns IOTables into ExampleSets with
 * BeltConverter, and copies example sets that are not already columnar into a new
 * ColumnarExampleTable. The no-argument constructor uses TableViewCreator.INSTANCE and a new
 * DebugLogger, while the other lets callers supply both.
 */
package eu.obsavo.spark;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.TableViewCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.table.internal.ColumnarExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SerializationConverter implements Serializable {

    private final TableViewCreator tableViewCreator;
    private final DebugLogger debugLogger;

    public SerializationConverter() {
        this.tableViewCreator = TableViewCreator.INSTANCE;
        this.debugLogger = new DebugLogger();
    }

    public SerializationConverter(TableViewCreator tableViewCreator, DebugLogger debugLogger) {
        this.tableViewCreator = tableViewCreator;
        this.debugLogger = debugLogger;
    }

    public IOObject convertForTOSerialization(IOObject source) {
        if (source instanceof ExampleSet) {
            ExampleSet es = (ExampleSet) source;
            // Only logs the table class; an ExampleSet that is not an IOTable is still returned
            // unchanged.
            debugLogger.debug("Driver result ExampleSet table: " + es.getExampleTable().getClass().getCanonicalName());
        }

        if (source instanceof IOTable) {
            return tableViewCreator.convertOnWriteView((IOTable) source, false);
        } else {
            return source;
        }
    }

    public IOObject convertForSparkSerialization(IOObject source) {
        try {
            if (source instanceof IOObjectCollection) {
                return convertIOObjectCollection((IOObjectCollection<?>) source);
            } else if (source instanceof ExampleSet) {
                return convertExampleSet((ExampleSet) source);
            } else if (source instanceof IOTable) {
                return convertIOTable((IOTable) source);
            } else {
                return source;
            }
        } catch (Throwable t) {
            debugLogger.debug("Convert error: " + t);
            t.printStackTrace(System.out);
            throw t;
        }
    }

    private ExampleSet convertIOTable(IOTable source) {
        debugLogger.debug("process result IOTable table: " + source.getTable());
        return BeltConverter.convertSequentially(source);
    }

    private ExampleSet convertExampleSet(ExampleSet source) {
        ExampleTable exampleTable = source.getExampleTable();
        debugLogger.debug("process result exampleset table: " + exampleTable.getClass().getCanonicalName());
        // A set that is already columnar is returned as the same instance, not copied.
        if (exampleTable instanceof ColumnarExampleTable) {
            return source;
        }
        // Copies the set's rows and attributes into a new columnar table, keeping attribute roles.
        List<Attribute> originals = new ArrayList<>();
        List<Attribute> copies = new ArrayList<>();
        Map<Attribute, String> specialAttributes = new LinkedHashMap<>();
        // Roles cover regular and special attributes, and index i of originals and copies always
        // refers to the same attribute, so column i of the new table is filled from the matching
        // source attribute. Special roles are keyed by the copy so createExampleSet assigns them
        // to the new attributes.
        Iterator<AttributeRole> roles = source.getAttributes().allAttributeRoles();
        while (roles.hasNext()) {
            AttributeRole role = roles.next();
            Attribute copy = (Attribute) role.getAttribute().clone();
            originals.add(role.getAttribute());
            copies.add(copy);
            if (role.isSpecial()) {
                specialAttributes.put(copy, role.getSpecialName());
            }
        }
        ColumnarExampleTable convertedExampleTable = new ColumnarExampleTable(copies);
        for (Example example : source) {
            double[] values = new double[originals.size()];
            for (int i = 0; i < values.length; i++) {
                // Values are read through the source attributes, because the copies belong to the
                // new table; nominal entries keep the same index numbers.
                values[i] = example.getValue(originals.get(i));
            }
            convertedExampleTable.addDataRow(new DoubleArrayDataRow(values));
        }
        return convertedExampleTable.createExampleSet(specialAttributes);
    }

    private IOObjectCollection<?> convertIOObjectCollection(IOObjectCollection<?> source) {
        // Nested collections go back through convertForSparkSerialization, so the conversion
        // applies at every depth; an empty collection yields an empty one.
        List<IOObject> collect = source.getObjects().stream().map(this::convertForSparkSerialization).collect(Collectors.toList());
        return new IOObjectCollection(collect);
    }
}
