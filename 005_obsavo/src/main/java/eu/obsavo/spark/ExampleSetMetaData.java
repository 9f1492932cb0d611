/*
 * Serializable holder for a set's attributes, the role of each attribute, and the Spark column
 * types of the input. The copy constructor builds new attribute objects and a new role map keyed
 * by those copies, so the copy's list and map can change without touching the source.
 */
package eu.obsavo.spark;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExampleSetMetaData implements Serializable {

	// =================================================================================================================
	// Attributes
	// =================================================================================================================
	private static final long serialVersionUID = 1L;

	// =================================================================================================================
	// Properties
	// =================================================================================================================
	public ArrayList<Attribute> attributes;
	public Map<Attribute, String> roleMap;
	public List<DataFrameType> inputDataFrameTypes;

	// =================================================================================================================
	// Constructors
	// =================================================================================================================
	public ExampleSetMetaData(ExampleSetMetaData value)
	{
		// The type list is assigned by reference, so both instances share one list.
		inputDataFrameTypes = value.inputDataFrameTypes;
		attributes = new ArrayList<>();
		// LinkedHashMap keeps roles in the order the attributes are copied.
		roleMap = new LinkedHashMap<>();

		// Clone the attributes

		value.attributes.forEach(a -> {
			// The copy is built from name, value type and block type; the nominal mapping and the
			// table index are then set explicitly.
			Attribute cloned = AttributeFactory.createAttribute(a.getName(), a.getValueType(), a.getBlockType());

			if (cloned.isNominal()) {
				cloned.setMapping(a.getMapping());
			}
			cloned.setTableIndex(a.getTableIndex());
			attributes.add(cloned);

			// The role is looked up under the original attribute and stored under the copy; when
			// there is no role, null is stored.
			roleMap.put(cloned, value.roleMap.get(a));
		});
	}

	/**
	 * Starts with empty, mutable collections that are filled later.
	 */
	public ExampleSetMetaData()
	{
		attributes = new ArrayList<>();
		roleMap = new LinkedHashMap<>();
		inputDataFrameTypes = new ArrayList<>();
	}
}
