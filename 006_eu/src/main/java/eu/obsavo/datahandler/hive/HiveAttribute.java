package eu.obsavo.datahandler.hive;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.NominalAttribute;

/**
 * The attribute of a Hive column: name, value type and, for nominal columns, the mapping of the attribute it is
 * made from, placed at the column's position in the table.
 */
public class HiveAttribute extends NominalAttribute {

	private static final long serialVersionUID = 1L;

	/**
	 * @param attribute the attribute read from the column's type and comment
	 * @param columnIndex the column's position in the table
	 */
	public HiveAttribute(Attribute attribute, int columnIndex) {
		super(attribute.getName(), attribute.getValueType(), attribute.getBlockType(),
				attribute.isNominal() ? attribute.getMapping() : null);
		setTableIndex(columnIndex);
	}
}
