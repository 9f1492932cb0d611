// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata.table;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

/** Meta data of a (column based) table: its column names and types. */
public class TableMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> columns = new LinkedHashMap<>();

	public TableMetaData() {
		super(IOObject.class);
	}

	public Map<String, Object> getColumns() {
		return columns;
	}

	void addColumn(String name, Object type) {
		columns.put(name, type);
	}

	@Override
	public String getDescription() {
		return "Table " + columns.keySet();
	}
}
