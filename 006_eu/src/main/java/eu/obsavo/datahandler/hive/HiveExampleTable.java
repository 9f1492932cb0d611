package eu.obsavo.datahandler.hive;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.AbstractExampleTable;
import com.solrevex.example.table.DataRow;

import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The example table of a Hive table or view: its name and columns. The rows stay in Hive; a HadoopExampleSet reads
 * them through its HiveHandler. A table created by the program may be marked immutable when several example sets
 * share it, so no operator changes it in place.
 */
public class HiveExampleTable extends AbstractExampleTable {

	private static final long serialVersionUID = 1L;

	private String tableName;
	private boolean table;
	private boolean immutable = false;

	/**
	 * @param tableName the Hive table or view
	 * @param attributes its columns
	 * @param isTable true for a table, false for a view
	 */
	public HiveExampleTable(String tableName, List<Attribute> attributes, boolean isTable) {
		super(attributes);
		this.tableName = tableName;
		this.table = isTable;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public boolean isTable() {
		return table;
	}

	public void setTable(boolean table) {
		this.table = table;
	}

	public boolean isImmutable() {
		return immutable;
	}

	public void setImmutable(boolean immutable) {
		this.immutable = immutable;
	}

	/** The rows are in Hive: this table holds none in memory. */
	@Override
	public int size() {
		return 0;
	}

	@Override
	public DataRow getDataRow(int index) {
		throw new UnsupportedOperationException("The rows of Hive object " + tableName + " are read through its HadoopExampleSet");
	}

	public HadoopExampleSet createExampleSet(HiveHandler hiveHandler) {
		return createExampleSet(hiveHandler, Collections.emptyMap());
	}

	/**
	 * The example set of this table: its columns in table order, each with the role the map gives it (null or
	 * missing: regular).
	 */
	public HadoopExampleSet createExampleSet(HiveHandler hiveHandler, Map<Attribute, String> specialAttributes) {
		Attributes attributes = new SimpleAttributes();
		for (Attribute attribute : getAttributes()) {
			if (attribute != null) {
				AttributeRole role = new AttributeRole(attribute);
				role.setSpecial(specialAttributes == null ? null : specialAttributes.get(attribute));
				attributes.add(role);
			}
		}
		return new HadoopExampleSet(this, attributes, hiveHandler);
	}
}
