/*
 * Fills missing (NULL) values in the selected columns of a Hive-backed example set with either a
 * user-given constant or the column's average, minimum or maximum. It does this by creating a view
 * that wraps those columns in IF(col IS NULL, ...). doesReplaceMethodSupportValueType decides
 * which attributes a method may touch: the metadata check warns about the others and doWork skips
 * them. The aggregate methods first run one Hive query that computes every statistic, then build
 * the view from the returned numbers. The handling of integer columns and of NaN statistics
 * depends on whether the compatibility level is at most
 * VERSION_ZERO_IF_ALL_MISSING_AND_ROUND_CUSTOM_VALUE.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeTypeException;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveUtils;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiveReplaceMissing extends ObsavoAbstractManipulation{

	public static final String PARAMETER_REPLACE_METHOD = "replace_method";

	public static final String PARAMETER_REPLACE_VALUE = "replace_value";

	/**
	 * Display names for replace_method; the REPLACE_METHOD_* constants index this array, because
	 * the category parameter is read back as an int.
	 */
	private static final String	REPLACE_METHODS[] = { "Value", "Average", "Minimum", "Maximum" };

	public final static int REPLACE_METHOD_VALUE = 0;

	public final static int REPLACE_METHOD_AVERAGE = 1;

	public final static int REPLACE_METHOD_MINIMUM = 2;

	public final static int REPLACE_METHOD_MAXIMUM = 3;

	public HiveReplaceMissing(OperatorDescription description) {
		super(description);
	}

	private final ObsavoAttributeSubsetSelector attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort());

	/**
	 * Processes at or below this level keep the older behaviour: NaN statistics become 0, averages
	 * are not rounded and custom values are neither checked nor formatted as integers.
	 */
	private static final OperatorVersion VERSION_ZERO_IF_ALL_MISSING_AND_ROUND_CUSTOM_VALUE = new OperatorVersion(2, 7, 1);

	/**
	 * Value accepts any type, while Average, Minimum and Maximum accept only non-nominal types, so
	 * nominal columns are excluded from them.
	 */
	private static boolean doesReplaceMethodSupportValueType(int replaceMethod, int valueType) {
		if (replaceMethod == REPLACE_METHOD_MINIMUM || replaceMethod == REPLACE_METHOD_MAXIMUM || replaceMethod == REPLACE_METHOD_AVERAGE) {
			return !Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
		}
		return true;
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData unmodifiedExampleSetMetaData) {
		ExampleSetMetaData subset = attributeSelector.getMetaDataSubset(unmodifiedExampleSetMetaData, false);
		// With nothing selected doWork just passes its input on, which this warning reports.
		if (subset.getAllAttributes().isEmpty()) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
					Collections.singletonList(new ParameterSettingQuickFix(this, "attribute_filter_type", "change_parameter", "attribute_filter_type")),
					"empty_attribute_set", getName()));
		} else {
			try {
				// If the method is undefined at design time the empty catch below skips the type
				// check and the metadata is returned as is.
				int replaceMethod = getParameterAsInt(PARAMETER_REPLACE_METHOD);
				Set<AttributeMetaData> unsupportedAttributes = new HashSet<>();
				for (AttributeMetaData amd : subset.getAllAttributes()) {
					if (!doesReplaceMethodSupportValueType(replaceMethod, amd.getValueType())) {
						unsupportedAttributes.add(amd);
					}
				}
				// Unsupported names are joined as "a", "b" into one warning on the input port, in
				// the HashSet's iteration order.
				if (!unsupportedAttributes.isEmpty()) {
					StringBuilder builder = new StringBuilder();
					boolean first = true;
					for (AttributeMetaData amd : unsupportedAttributes) {
						if (!first) {
							builder.append(", ");
						} else {
							first = false;
						}
						
						builder.append("\"");
						builder.append(amd.getName());
						builder.append("\"");
					}
					getExampleSetInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, getExampleSetInputPort(),
							"missing_value_replenishment.value_type_not_supported_by_replenishment", 
							REPLACE_METHODS[replaceMethod], builder.toString()));
				}
				
			} catch (UndefinedParameterError e) {
				
			}
			
		}
		return unmodifiedExampleSetMetaData;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type;
		types.addAll(attributeSelector.getParameterTypes());
		// Default index 0 selects Value.
		type = new ParameterTypeCategory(PARAMETER_REPLACE_METHOD, "Replace method", REPLACE_METHODS, 0, false);
		types.add(type);
		type = new ParameterTypeString(PARAMETER_REPLACE_VALUE, "Value", true);
		// replace_value is shown only while replace_method equals "Value", the only method that
		// reads it.
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_REPLACE_METHOD, true, REPLACE_METHODS[REPLACE_METHOD_VALUE]));
		type.setExpert(false);
		types.add(type);

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		String inputTableName = HadoopExampleSet.getTableName(inputHes);
		int replaceMethod = getParameterAsInt(PARAMETER_REPLACE_METHOD);
		// The temp name is taken even when no view ends up being created.
		String newTableName = getTempTableName();

		List<String> attributes = new ArrayList<String>();
		Set<Attribute> attributeSubset = attributeSelector.getAttributeSubset(inputHes, false);
		Map<String, NominalMapping> newMappings = null;
		for (Iterator<Attribute> attrIter = attributeSubset.iterator(); attrIter.hasNext();){
			Attribute currentAttr = attrIter.next();
			// Unsupported attributes are dropped without an error; later lookups lowercase each
			// attribute name before searching this list.
			if(doesReplaceMethodSupportValueType(replaceMethod, currentAttr.getValueType())){
				attributes.add(currentAttr.getName());
			}
		}

		if(!attributes.isEmpty()){

			if(replaceMethod == REPLACE_METHOD_VALUE){
				StringBuilder selectExpression = new StringBuilder();
				// Read once as text: nominal columns use it as a string and numeric ones parse it,
				// so a non-numeric value fails only when a numeric column is selected.
				String replaceValueStr = getParameterAsString(PARAMETER_REPLACE_VALUE);

				List<String> selectExpressionList = new ArrayList<String>();
				for (Iterator<Attribute> iterator  = inputHes.attributes.allAttributes(); iterator.hasNext();) {
					Attribute attribute = iterator.next();
					String name = attribute.getName().toLowerCase();
					if (attributes.contains(name)) {
						if (attribute.isNominal()) {
							// The value is embedded as a Hive single-quoted literal.
							selectExpressionList.add("IF(" + name + " IS NULL, '" + escapeSingleQuotedLiteral(replaceValueStr) + "', " + name + ") AS " + name);
						} else {
							try {
								double replaceValueDouble = Double.parseDouble(replaceValueStr);
								String replaceValue; 
								
								// Under the older level any number is written as a double;
								// otherwise integer columns need a whole value, so 3.0 is written
								// as an integer while 2.5 raises UserError 225.
								if (getCompatibilityLevel().isAtMost(VERSION_ZERO_IF_ALL_MISSING_AND_ROUND_CUSTOM_VALUE)) {
									replaceValue = ObsavoTools.formatHiveDouble(replaceValueDouble);
								} else {									
									if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
										if (replaceValueDouble != Math.round(replaceValueDouble)) {
											throw new UserError(this, 225, PARAMETER_REPLACE_VALUE, replaceValueStr);
										}
										replaceValue = ObsavoTools.formatHiveInteger(replaceValueDouble);
									} else {
										replaceValue = ObsavoTools.formatHiveDouble(replaceValueDouble);
									}
								}
								selectExpressionList.add("IF(" + name + " IS NULL, " + replaceValue + ", " + name + ") AS " + name);
							} catch (NumberFormatException e) {
								// Text that Double.parseDouble rejects, such as "abc", gives
								// UserError 211.
								throw new UserError(this, 211, PARAMETER_REPLACE_VALUE, replaceValueStr);
							}
						}
					} else {
						selectExpressionList.add(name);
					}
				}
				boolean first = true;
				for (String s : selectExpressionList) {
					if (first) {
						first = false;
						selectExpression.append(s);
					} else {
						selectExpression.append(",").append(s);
					}
				}

				// The view is created before the binominal checks below, so an
				// AttributeTypeException from them is thrown after the view already exists.
				getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, "CREATE VIEW ? AS SELECT ? FROM ?", newTableName, selectExpression, inputTableName);
				
				// create mappings for binary attributes
				
				for (Iterator<Attribute> iterator = inputHes.attributes.allAttributes(); iterator.hasNext();) {
					Attribute attribute = iterator.next();
					String name = attribute.getName().toLowerCase();
					if (attributes.contains(name)) {						
						// The replacement string now appears as a column value, so a binominal
						// mapping must hold it.
						if (attribute.getValueType() == Ontology.BINOMINAL) {
							String posString = attribute.getMapping().getPositiveString();
							String negString = attribute.getMapping().getNegativeString();
							NominalMapping mapping = new BinominalMapping();
							
							// With both strings set, the replacement must equal one of them; the
							// mapping then stays empty and is not stored, while a third string is
							// rejected.
							if (posString != null && negString != null) {
								if (posString.equals(replaceValueStr) || negString.equals(replaceValueStr)) {
									// it is ok
								} else {
									throw new AttributeTypeException("Cannot map another string for binary attribute: already mapped two strings (" + posString + ", " + negString + "). The third string that was tried to add: '" + replaceValueStr + "'");
								}
							} else if (posString == null && negString == null) {
								// No string is mapped yet, so the replacement becomes the negative
								// value.
								mapping.setMapping(replaceValueStr, BinominalMapping.NEGATIVE_INDEX);
							} else if (posString == null && !negString.equals(replaceValueStr)) {
								mapping.setMapping(replaceValueStr, BinominalMapping.POSITIVE_INDEX);
								mapping.setMapping(negString, BinominalMapping.NEGATIVE_INDEX);
							} else if (negString == null && !posString.equals(replaceValueStr)) {
								mapping.setMapping(replaceValueStr, BinominalMapping.NEGATIVE_INDEX);
								mapping.setMapping(posString, BinominalMapping.POSITIVE_INDEX);
							}
							// Only non-empty mappings are passed on; newMappings stays null when
							// none were built.
							if (mapping.size() != 0) {
								if (newMappings == null) {
									newMappings = new HashMap<String, NominalMapping>();
								}
								newMappings.put(name, mapping);
							}
						}
					}
				}
			}else if(replaceMethod == REPLACE_METHOD_AVERAGE || replaceMethod == REPLACE_METHOD_MINIMUM || replaceMethod == REPLACE_METHOD_MAXIMUM){
				StringBuilder selectExpression = new StringBuilder();
				boolean firstExpression = true;
				String hiveFunction = null;
				double nanValue;
				// nanValue is the fill used for a NaN statistic under the newer level: 0 for
				// average, +infinity for minimum, -infinity for maximum; the enclosing condition
				// leaves the default branch unreachable.
				switch(replaceMethod){
				case REPLACE_METHOD_AVERAGE: 
					hiveFunction = "AVG";
					nanValue = 0;
					break;
				case REPLACE_METHOD_MINIMUM: 
					hiveFunction = "MIN";
					nanValue = Double.POSITIVE_INFINITY;
					break;
				case REPLACE_METHOD_MAXIMUM: 
					hiveFunction = "MAX";
					nanValue = Double.NEGATIVE_INFINITY;
					break;
				default:
					throw new OperatorException("Unkown replace method: " + replaceMethod);
				}
				for (String attribute : attributes) {
					if(!firstExpression){
						selectExpression.append(",");
					}
					firstExpression = false;

					// One aggregate per selected column, e.g. AVG(a),AVG(b), so result column i+1
					// belongs to attributes.get(i).
					selectExpression.append(hiveFunction + "(" + attribute + ")");
				}

				ResultSet rs = null;
				double[] functionValues = new double[attributes.size()];				
				try {
					rs = getHiveHandler().runQueryKillable(inputHes.getUdfDependencies(), null, this, "SELECT ? FROM ?", selectExpression.toString(), inputTableName);
					// An aggregate query without GROUP BY returns exactly one row, so the result
					// of next() is not checked.
					rs.next();
					for (int i = 0; i < attributes.size(); i++) {
						double val = HiveUtils.getDoubleOrNaN(rs, i + 1);
						// Under the newer level, averages of integer columns are rounded: 2.6
						// becomes 3.0, and Math.round of NaN is 0, so such a column gets 0 rather
						// than nanValue.
						if (replaceMethod == REPLACE_METHOD_AVERAGE) {							
							val = getProperlyRoundedValue(inputHes.getAttributes().findRoleByName(attributes.get(i)).getAttribute(), val);
						}
						// A NaN statistic becomes 0 under the older level and nanValue otherwise.
						if (Double.isNaN(val)) {
							if (getCompatibilityLevel().isAtMost(VERSION_ZERO_IF_ALL_MISSING_AND_ROUND_CUSTOM_VALUE))  {
								val = 0;
							} else {
								val = nanValue;
							} 
						}
						functionValues[i] = val;
					}
				}catch(SQLException e){
					// The result set and its connection are force-closed before the error is
					// rethrown unchecked; the finally block still calls closeRes afterwards.
					JdbcConnectionTools.forceCloseResAndConnection(rs);
					throw new RuntimeException(e);
				}finally{
					JdbcConnectionTools.closeRes(rs);
				}

				selectExpression = new StringBuilder();		
				List<String> selectExpressionList = new ArrayList<String>();
				// Replaced columns come first, followed by each unselected one, so the column
				// order can change: input a,b,c with b selected gives b,a,c.
				for (int i = 0; i < attributes.size(); i++) {
					selectExpressionList.add("IF(" + attributes.get(i) + " IS NULL, " + ObsavoTools.formatHiveDouble(functionValues[i]) + ", " + attributes.get(i) + ") AS " + attributes.get(i));
				}
				for (Iterator<Attribute> iterator  = inputHes.attributes.allAttributes(); iterator.hasNext();) {
					Attribute attribute = iterator.next();
					String name = attribute.getName().toLowerCase();
					if (!attributes.contains(name)) {
						selectExpressionList.add(name);
					} 
				}
				boolean first = true;
				for (String s : selectExpressionList) {
					if (first) {
						first = false;
						selectExpression.append(s);
					} else {
						selectExpression.append(",").append(s);
					}
				}
				getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, "CREATE VIEW ? AS SELECT ? FROM ?", newTableName, selectExpression, inputTableName);
			}
			// For Average, Minimum and Maximum, newMappings is still null here.
			createExampleSet(newTableName, inputHes, false, null, newMappings);
		}else{
			// No supported attribute is selected, so the input is passed on and the temp name goes
			// unused.
			getExampleSetOutputPort().deliver(inputHes);
		}          

	}

	@Override
	public int getCost() {
		return 1;
	}

	private static String escapeSingleQuotedLiteral(String value) {
		// Backslashes are doubled before quotes are escaped, so it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Declaring this version lets the compatibility level choose between the older and newer
		// behaviour in the checks above.
		return new OperatorVersion[] {VERSION_ZERO_IF_ALL_MISSING_AND_ROUND_CUSTOM_VALUE};
	}

	/**
	 * Math.round returns a long, widened back to double; non-integer types and the older level
	 * keep the value unchanged.
	 */
	private double getProperlyRoundedValue(Attribute attribute, double value) {
		if (getCompatibilityLevel().isAtMost(VERSION_ZERO_IF_ALL_MISSING_AND_ROUND_CUSTOM_VALUE)) {
			return value;
		} else {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
				return Math.round(value);
			} else {
				return value;
			}
		}
	}

}
