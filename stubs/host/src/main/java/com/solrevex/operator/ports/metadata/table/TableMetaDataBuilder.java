// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata.table;

/** Adds columns to a table's meta data. */
public class TableMetaDataBuilder {

	private final TableMetaData metaData;

	public TableMetaDataBuilder(TableMetaData metaData) {
		this.metaData = metaData;
	}

	/** Adds a column of a type; missing-value information is not kept. */
	public TableMetaDataBuilder add(String name, Object columnType, Object missings) {
		metaData.addColumn(name, columnType);
		return this;
	}

	public TableMetaData build() {
		return metaData;
	}
}
