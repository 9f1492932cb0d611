/*
 * Prepares process results for two kinds of serialization. convertForTOSerialization, which
 * LoopHdfsDriver calls for each collected output, turns an IOTable into a write view through the
 * TableViewCreator and returns any other object unchanged, first logging the table class of
 * example sets. convertForSparkSerialization walks collections recursively, copies any ExampleSet
 * that is not already columnar into a ColumnarExampleTable, and converts IOTables sequentially
 * into example sets. Any throwable raised during that conversion is logged, printed to standard
 * output and rethrown.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * IOObjects converter helper class.
 */
public class SerializationConverter implements Serializable {

	/**
	 * Both fields are final and set only by the constructors; the no-argument constructor uses the
	 * shared TableViewCreator.INSTANCE and a new DebugLogger.
	 */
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
		if(source instanceof ExampleSet) {
			ExampleSet es = (ExampleSet) source;
			debugLogger.debug("Driver result ExampleSet table: " + es.getExampleTable().getClass().getCanonicalName());
		}

		if (source instanceof IOTable) {
			// The second argument is always passed as false; every other IOObject type, example
			// sets included, is returned as it is.
			return tableViewCreator.convertOnWriteView(((IOTable)source), false);
		} else {
			return source;
		}
	}

	/**
	 * Converts process result IOObjects to {@link ExampleSet} with {@link ColumnarExampleTable} table representation.
	 */
	public IOObject convertForSparkSerialization(IOObject source) {
		// Any failure, errors included, is logged and printed and then rethrown unchanged, so the
		// caller still sees the original exception type.
		try {
			// The collection check comes first so that the elements of a collection, including
			// nested collections, pass through this method again.
			if (source instanceof IOObjectCollection) {
				return convertIOObjectCollection((IOObjectCollection) source);
			} else if (source instanceof ExampleSet) {
				return convertExampleSet((ExampleSet) source);
			} else if (source instanceof IOTable) {
				return convertIOTable((IOTable) source);
			} else {
				return source;
			}
		} catch(Throwable t){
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
		if(exampleTable instanceof ColumnarExampleTable) {
			//no need to convert table
			return source;
		}
		// Copies the set's rows and attributes into a new columnar table, keeping attribute roles.
		List<Attribute> originals = new ArrayList<>();
		// originals and copies are parallel lists: index i names both the source attribute whose
		// value is read and the column it fills in the new table.
		List<Attribute> copies = new ArrayList<>();
		// A LinkedHashMap keeps the special roles in iteration order. They are keyed by the copy
		// so that they refer to the new table's attributes.
		Map<Attribute, String> specialAttributes = new LinkedHashMap<>();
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
			// For example, attributes [a, b] give each row a two-slot array, filled with that
			// row's value of a and then b, and added as one data row.
			double[] values = new double[originals.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = example.getValue(originals.get(i));
			}
			convertedExampleTable.addDataRow(new DoubleArrayDataRow(values));
		}
		return convertedExampleTable.createExampleSet(specialAttributes);
	}

	private IOObjectCollection<?> convertIOObjectCollection(IOObjectCollection<?> source) {
		// Each element goes through convertForSparkSerialization, so example sets, tables and
		// inner collections are converted at any depth; element order is kept.
		List<IOObject> collect = source.getObjects().stream().map(this::convertForSparkSerialization).collect(Collectors.toList());
		return new IOObjectCollection<>(collect);
	}
}
