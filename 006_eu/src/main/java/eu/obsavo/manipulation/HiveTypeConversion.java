/*
 * Converts the value types of chosen attributes of a Hive-backed example set by creating a view
 * whose select list casts those columns and passes the other columns through unchanged. Both
 * modifyExampleSetOutputMetaData and doWork build the same list of attribute and type pairs, and
 * the compatibility level decides how. At levels up to 2.1.1 it is a single attribute plus a list
 * that use Hive type names. Up to 7.3.1 it is the same with SolreVex type names. Above that it is
 * the list plus an optional default type for an attribute-filter subset. doWork wraps the casts of
 * boolean Hive columns in lower(), and it attaches fresh nominal mappings when a column becomes
 * binominal or turns from binominal into nominal.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.AndParameterCondition;
import com.solrevex.parameter.conditions.BelowOrEqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Changes the type of Attributes.
 */
public class HiveTypeConversion extends ObsavoAbstractManipulation {

	/**
	 * Key of the conversion list whose type column holds Hive type names; it is read only at
	 * compatibility levels up to VERSION_HIVE_TYPES_USED.
	 */
	public static final String PARAMETER_CONVERSION_OLD = "type_conversions";

	/**
	 * The trailing "_" gives the list of SolreVex type names its own key, so values saved under
	 * the old key are never read as SolreVex type names.
	 */
	public static final String PARAMETER_CONVERSION_NEW = PARAMETER_CONVERSION_OLD + "_";

	/**
	 * Key of the single-attribute target type given as a Hive type name, read in the same level
	 * range as PARAMETER_CONVERSION_OLD.
	 */
	public static final String PARAMETER_TYPE_OLD = "new_type";

	/**
	 * Uses the same trailing-underscore scheme as PARAMETER_CONVERSION_NEW: this key holds a
	 * SolreVex type name and is read above VERSION_HIVE_TYPES_USED up to VERSION_ATTRIBUTE_FILTER.
	 */
	public static final String PARAMETER_TYPE_NEW = PARAMETER_TYPE_OLD + "_";

	/**
	 * When true at levels above VERSION_ATTRIBUTE_FILTER, every attribute picked by the attribute
	 * filter gets the type stored under PARAMETER_DEFAULT_TYPE_CONVERSION, queued after the
	 * explicit list entries.
	 */
	public static final String PARAMETER_USE_DEFAULT_TYPE_CONVERSION = "use_default_type_conversion";

	public static final String PARAMETER_DEFAULT_TYPE_CONVERSION = "default_type_conversion";

	/**
	 * Supplies the attribute filter parameters and resolves the filtered subset, from metadata in
	 * the metadata pass and from the real input set in doWork.
	 */
	private final ObsavoAttributeSubsetSelector attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort());

	/**
	 * If {@link #getCompatibilityLevel()} is lower or equals to this version, Hive type names are used for the conversions.
	 */
	public static final OperatorVersion VERSION_HIVE_TYPES_USED = new OperatorVersion(2, 1, 1);

	/**
	 * If {@link #getCompatibilityLevel()} is below or equal to this version, a single attribute and a conversion list are used
	 * instead of the attribute filter.
	 */
	public static final OperatorVersion VERSION_ATTRIBUTE_FILTER = new OperatorVersion(7, 3, 1);

	/**
	 * Three preconditions check that the named attributes exist in the input: the single
	 * "attribute" parameter, and column 0 (the attribute name) of each entry in the old and the
	 * new conversion lists.
	 */
	public HiveTypeConversion(OperatorDescription description) {
		super(description);

		getExampleSetInputPort()
				.addPrecondition(
						new ObsavoAttributeSetPrecondition(getExampleSetInputPort(),
								AttributeSetPrecondition.getAttributesByParameter(this, "attribute")));
		getExampleSetInputPort().addPrecondition(
				new ObsavoAttributeSetPrecondition(getExampleSetInputPort(), AttributeSetPrecondition.getAttributesByParameterListEntry(
						this, PARAMETER_CONVERSION_OLD, 0)));
		getExampleSetInputPort().addPrecondition(
				new ObsavoAttributeSetPrecondition(getExampleSetInputPort(), AttributeSetPrecondition.getAttributesByParameterListEntry(
						this, PARAMETER_CONVERSION_NEW, 0)));
	}

	/**
	 * Mirrors the pair collection in doWork so that the predicted output types match the view. The
	 * first pair naming an attribute decides its type and later pairs for it are ignored, which
	 * agrees with the break in doWork. Attributes absent from the metadata are skipped.
	 */
	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData esmd) {
		try {
			List<String[]> convertedAttrs = new ArrayList<>();

			// Levels up to 2.1.1 put the single attribute with its Hive type name first and then
			// append the old list, so that single pair wins over any list entry for the same
			// attribute.
			if (getCompatibilityLevel().isAtMost(VERSION_HIVE_TYPES_USED)) {

				convertedAttrs.add(new String[] { getParameterAsString("attribute"),
					getParameterAsString(PARAMETER_TYPE_OLD)
				});
				if (isParameterSet(PARAMETER_CONVERSION_OLD)) {
					convertedAttrs.addAll(getParameterList(PARAMETER_CONVERSION_OLD));
				}

			} else if (getCompatibilityLevel().isAtMost(VERSION_ATTRIBUTE_FILTER)) {

				convertedAttrs.add(new String[] { getParameterAsString("attribute"),
					getParameterAsString(PARAMETER_TYPE_NEW)
				});
				if (isParameterSet(PARAMETER_CONVERSION_NEW)) {
					convertedAttrs.addAll(getParameterList(PARAMETER_CONVERSION_NEW));
				}

			} else {

				if (isParameterSet(PARAMETER_CONVERSION_NEW)) {
					convertedAttrs.addAll(getParameterList(PARAMETER_CONVERSION_NEW));
				}

				// Default-type pairs come after the explicit list, so an attribute found in both
				// keeps its explicit type. Example: list {age→real}, default integer, filter picks
				// age and id gives the pairs age→real, age→integer, id→integer, and age ends up
				// real.
				if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_TYPE_CONVERSION)) {
					for (AttributeMetaData a : attributeSelector.getMetaDataSubset(esmd, false).getAllAttributes()) {
						convertedAttrs.add(new String[] { a.getName(), getParameterAsString(PARAMETER_DEFAULT_TYPE_CONVERSION) });
					}
				}

			}

			// Changing metadata types
			Set<String> alreadyConverted = new HashSet<>();
			for (String[] convertedAttr : convertedAttrs) {
				String attribute = convertedAttr[0];
				if (!alreadyConverted.contains(attribute)) {
					alreadyConverted.add(attribute);

					int newType;
					// Type names are decoded with the scheme that stored them: Hive names through
					// HiveHandler, SolreVex names through the ontology's name table.
					if (getCompatibilityLevel().isAtMost(VERSION_HIVE_TYPES_USED)) {
						newType = HiveHandler.convertHiveAttributeToSolreVexAttribute(convertedAttr[1]);
					} else {
						newType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(convertedAttr[1]);
					}

					AttributeMetaData attributeMetaData = esmd.getAttributeByName(attribute);
					if (attributeMetaData != null) {
						attributeMetaData.setType(newType);
						// The value set of a converted attribute can no longer be taken from the
						// input, so it is marked UNKNOWN.
						attributeMetaData.setValueSetRelation(SetRelation.UNKNOWN);
					}
				}
			}
			return esmd;
		} catch (UndefinedParameterError e) {
			// Every parameter read happens before any type is changed, so an undefined parameter
			// returns the input metadata exactly as it came in instead of failing the metadata
			// pass.
			return esmd;
		}
	}

	/**
	 * Builds the parameters of all compatibility levels at once; version and boolean dependency
	 * conditions decide which of them are shown for the operator's level.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		ParameterType type = new ParameterTypeBoolean(PARAMETER_USE_DEFAULT_TYPE_CONVERSION,
				"If checked you can select a default type conversion for a subset of the attributes.", false, false);
		type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_ATTRIBUTE_FILTER));
		types.add(type);

		List<ParameterType> parameterTypes = attributeSelector.getParameterTypes();
		for (ParameterType t : parameterTypes) {
			// The selector's own "attribute" parameter doubles as the single-attribute field of
			// older levels, so its conditions are replaced. It is shown at levels up to
			// VERSION_ATTRIBUTE_FILTER, or when the default conversion is on and the filter type
			// equals entry 1 of CONDITION_NAMES.
			if (t.getKey().equals("attribute")) {
				t.getDependencyConditions().clear();
				t.registerDependencyCondition(new OrParameterCondition(this, true, new ParameterCondition[] {
						new BelowOrEqualOperatorVersionCondition(this, VERSION_ATTRIBUTE_FILTER),
						new AndParameterCondition(this, true, new ParameterCondition[] {
								new BooleanParameterCondition(this, PARAMETER_USE_DEFAULT_TYPE_CONVERSION, true, true),
								new EqualTypeCondition(this, "attribute_filter_type",
										AttributeSubsetSelector.CONDITION_NAMES, true, 1)

						})

				}));
			} else {
				// Every other filter parameter serves only the default conversion, so it needs
				// both a level above VERSION_ATTRIBUTE_FILTER and use_default_type_conversion
				// switched on.
				t.registerDependencyCondition(new AndParameterCondition(this, false, new ParameterCondition[] {
						new AboveOperatorVersionCondition(this, VERSION_ATTRIBUTE_FILTER),
						new BooleanParameterCondition(this, PARAMETER_USE_DEFAULT_TYPE_CONVERSION, false, true) }));
			}
			types.add(t);
		}

		String[] listOld = HiveHandler.getHiveAttributeTypes();
		String[] listNew = HiveHandler.getSolreVexAttributeTypes();

		// The default type is chosen from the SolreVex type names, starting at index 0, so doWork
		// can map it through the ontology like entries of the new list.
		type = new ParameterTypeCategory(PARAMETER_DEFAULT_TYPE_CONVERSION, "Default Type Conversion", listNew, 0, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_DEFAULT_TYPE_CONVERSION, false, true));
		type.setExpert(false);
		types.add(type);

		// Hive-name parameters are tied to VERSION_HIVE_TYPES_USED by an equality version
		// condition, in line with the isAtMost branch that reads them.
		ParameterTypeCategory catOld = new ParameterTypeCategory(PARAMETER_TYPE_OLD, "Type", listOld, 0, false);
		catOld.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_HIVE_TYPES_USED));

		ParameterType typeListOld = new ParameterTypeList(PARAMETER_CONVERSION_OLD, "List of type conversions.",
				new ParameterTypeAttribute("attribute", "Attribute", getExampleSetInputPort(), false),
				new ParameterTypeCategory(PARAMETER_TYPE_OLD, "Type", listOld, 0, false), false);
		typeListOld.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_HIVE_TYPES_USED));

		ParameterTypeCategory catNew = new ParameterTypeCategory(PARAMETER_TYPE_NEW, "Type", listNew, 0, false);
		// The single new-type selector is shown only between the two versions, the range in which
		// the pair collection combines it with the single attribute.
		catNew.registerDependencyCondition(new AndParameterCondition(this, false, new ParameterCondition[] {
				new AboveOperatorVersionCondition(this, VERSION_HIVE_TYPES_USED),
				new BelowOrEqualOperatorVersionCondition(this, VERSION_ATTRIBUTE_FILTER) }));
		ParameterType typeListNew = new ParameterTypeList(PARAMETER_CONVERSION_NEW, "List of type conversions.",
				new ParameterTypeAttribute("attribute", "Attribute", getExampleSetInputPort(), false),
				new ParameterTypeCategory(PARAMETER_TYPE_NEW, "Type", listNew, 0, false), false);
		// The SolreVex-name list stays visible at every level above VERSION_HIVE_TYPES_USED, since
		// both newer branches of the pair collection read it.
		typeListNew.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_HIVE_TYPES_USED));

		types.add(catOld);
		types.add(typeListOld);
		types.add(catNew);
		types.add(typeListNew);

		return types;
	}

	/**
	 * Collects the pairs as the metadata pass does, then builds a view whose select list keeps
	 * every input column in its original order and casts the converted ones. Only the first pair
	 * for a column is used.
	 */
	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();

		String newTableName = getTempTableName();

		// The three trailing arguments given to runFastScript follow the placeholder order: view
		// name, select list, source table.
		final String script = "CREATE VIEW ? AS SELECT ? FROM ?";
		String attrs = "";

		List<String[]> convertedAttrs = new ArrayList<>();

		if (getCompatibilityLevel().isAtMost(VERSION_HIVE_TYPES_USED)) {

			convertedAttrs.add(new String[] { getParameterAsString("attribute"),
					getParameterAsString(PARAMETER_TYPE_OLD) });
			if (isParameterSet(PARAMETER_CONVERSION_OLD)) {
				convertedAttrs.addAll(getParameterList(PARAMETER_CONVERSION_OLD));
			}

		} else if (getCompatibilityLevel().isAtMost(VERSION_ATTRIBUTE_FILTER)) {

			convertedAttrs.add(new String[] { getParameterAsString("attribute"),
					getParameterAsString(PARAMETER_TYPE_NEW) });
			if (isParameterSet(PARAMETER_CONVERSION_NEW)) {
				convertedAttrs.addAll(getParameterList(PARAMETER_CONVERSION_NEW));
			}

		} else {

			if (isParameterSet(PARAMETER_CONVERSION_NEW)) {
				convertedAttrs.addAll(getParameterList(PARAMETER_CONVERSION_NEW));
			}

			if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_TYPE_CONVERSION)) {
				for (Attribute a : attributeSelector.getAttributeSubset(getInputHes(), false)) {
					convertedAttrs.add(new String[] { a.getName(), getParameterAsString(PARAMETER_DEFAULT_TYPE_CONVERSION) });
				}
			}

		}

		Map<String, NominalMapping> newMapping = null;
		Iterator<Attribute> it = inputHes.getAttributes().allAttributes();

		// Maps each nominal attribute bound for a nominal-like type to whether its Hive column is
		// boolean; false stays the value until the column types are read below.
		Map<Attribute, Boolean> possiblyBooleanAttributes = new HashMap<>();
		if (getCompatibilityLevel().isAtMost(VERSION_HIVE_TYPES_USED)) {
			while (it.hasNext()) {
				Attribute attr = it.next();
				for (String[] convertedAttr : convertedAttrs) {
					if (attr.getName().equals(convertedAttr[0])) {
						// Old levels compare against the Hive name STRING exactly as written, case
						// included.
						if (attr.isNominal() && convertedAttr[1].equals("STRING")) {
							possiblyBooleanAttributes.put(attr, false);
						}
					}
				}
			}
		} else {
			while (it.hasNext()) {
				Attribute attr = it.next();
				for (String[] convertedAttr : convertedAttrs) {
					if (attr.getName().equals(convertedAttr[0])) {
						int rmOntologyType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(convertedAttr[1]);
						// Newer levels count both nominal and binominal targets as candidates.
						if (attr.isNominal() && (rmOntologyType == Ontology.NOMINAL || rmOntologyType == Ontology.BINOMINAL)) {
							possiblyBooleanAttributes.put(attr, false);
						}
					}
				}
			}
		}
		// Column types are fetched from Hive only when a candidate exists. The boolean test
		// ignores case, so BOOLEAN matches too.
		if (!possiblyBooleanAttributes.isEmpty()) {
			// Boolean Hive columns are wrapped in lower() after the cast
			try {
				Map<String, String> attributeNameToColumnType = getHiveHandler().getColumnTypes(
						HadoopExampleSet.getTableName(inputHes));
				for (Attribute binominalAttribute : possiblyBooleanAttributes.keySet()) {
					if (attributeNameToColumnType.get(binominalAttribute.getName()).equalsIgnoreCase("boolean")) {
						possiblyBooleanAttributes.put(binominalAttribute, true);
					}
				}
			} catch (HiveTableException e) {
				// A table lookup failure becomes an OperatorException that carries the Hive
				// message and the cause.
				throw new OperatorException("Could not find object: " + e.getMessage(), e);
			}
		}

		// A fresh iterator is required because the candidate scan above used up the first one.
		Iterator<Attribute> iterator = inputHes.getAttributes().allAttributes();
		if (getCompatibilityLevel().isAtMost(VERSION_HIVE_TYPES_USED)) {
			//OLD Intended behaviour
			while (iterator.hasNext()) {
				Attribute attr = iterator.next();
				String attrName = attr.getName();
				// Each name is looked up again among the set's attributes; a miss raises user
				// error 160 with that name.
				if (inputHes.getAttributes().get(attrName) == null) {
					throw new UserError(this, 160, attrName);
				}

				String newType = null;
				for (String[] convertedAttr : convertedAttrs) {
					if (attrName.equals(convertedAttr[0])) {
						newType = convertedAttr[1];
						break;
					}
				}

				if (newType != null) {
					Boolean lowerNeeded = possiblyBooleanAttributes.get(attr);
					if (lowerNeeded == null) {
						lowerNeeded = false;
					}
					// Example: with attributes a, flag and b, where only flag is converted to
					// STRING and its Hive column is boolean, the list becomes a,lower(cast(flag AS
					// STRING)) AS flag,b. The alias keeps the original column name.
					attrs += (lowerNeeded ? "lower(" : "") + "cast(" + attrName + " AS " + newType + ")" + (lowerNeeded ? ")" : "")
							+ " AS " + attrName;
				} else {
					attrs += attrName;
				}

				// A comma is added only while more attributes follow, so the list never ends with
				// a separator.
				if (iterator.hasNext()) {
					attrs += ",";
				}
			}

		} else {

			while (iterator.hasNext()) {
				Attribute oldAttr = iterator.next();
				String attrName = oldAttr.getName();
				if (inputHes.getAttributes().get(attrName) == null) {
					throw new UserError(this, 160, attrName);
				}

				String rmType = null;
				for (String[] convertedAttr : convertedAttrs) {
					if (attrName.compareTo(convertedAttr[0]) == 0) {
						rmType = convertedAttr[1];
						break;
					}
				}

				// The SolreVex name becomes an ontology code and then the Hive type used in the
				// cast; the result is used only when rmType is set.
				int rmOntologyType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(rmType);
				String hiveType = HiveHandler.convertSolreVexAttributeToHiveAttribute(rmOntologyType);

				if (rmType != null) {
					Boolean lowerNeeded = possiblyBooleanAttributes.get(oldAttr);
					if (lowerNeeded == null) {
						lowerNeeded = false;
					}
					attrs += (lowerNeeded ? "lower(" : "") + "cast(" + attrName + " AS " + hiveType + ")"
							+ (lowerNeeded ? ")" : "") + " AS " + attrName;
				} else {
					attrs += attrName;
				}

				if (iterator.hasNext()) {
					attrs += ",";
				}

				//If a new binominal attribute created see if a mapping is needed
				if (rmType != null) {
					// A column that becomes binominal from another type gets a new
					// BinominalMapping, and one that turns from binominal into nominal gets a new
					// PolynominalMapping; other conversions add no entry. The map is created on
					// first need, so it stays null when neither case occurs.
					if (rmType.equals(Ontology.VALUE_TYPE_NAMES[Ontology.BINOMINAL]) && oldAttr.getValueType() != Ontology.BINOMINAL) {
						if (newMapping == null) {
							newMapping = new HashMap<>();
						}
						newMapping.put(attrName, new BinominalMapping());
					} else if (oldAttr.getValueType() == Ontology.BINOMINAL && rmType.equals(Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL])) {
						if (newMapping == null) {
							newMapping = new HashMap<>();
						}
						newMapping.put(attrName, new PolynominalMapping());
					}
				}
			}

		}

		// The input's UDF dependencies are passed along with the script that creates the view over
		// its table.
		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, attrs,
				HadoopExampleSet.getTableName(inputHes));

		// The view becomes the output set, built from the input set and newMapping, which is null
		// when no mapping entry was added.
		createExampleSet(newTableName, inputHes, false, null, newMapping);
	}

	@Override
	public int getCost() {
		return 0;
	}

	/**
	 * Listing both versions lets the compatibility-level checks above keep selecting the older
	 * pair collection and type naming.
	 */
	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[] { VERSION_HIVE_TYPES_USED, VERSION_ATTRIBUTE_FILTER };
	}

}
