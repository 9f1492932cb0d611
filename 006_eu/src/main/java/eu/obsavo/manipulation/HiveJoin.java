/*
 * Joins two Hive-backed example sets by creating a view over an SQL join of their tables, and
 * predicts the resulting attributes at design time. A metadata transformation rule stores both
 * inputs' metadata in the leftMetaData and rightMetaData fields and then calls
 * createJoinedMetaData. That method applies the same keep, rename and drop rules that doWork
 * applies when it writes the select list. Keys come either from both sides' id attributes or from
 * the key_attributes list of left/right name pairs. Name clashes are settled on the right side
 * only, by appending _right, and the compatibility level decides whether role clashes drop right
 * attributes.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ParameterConditionedPrecondition;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;
import eu.obsavo.operator.ports.quickfix.ObsavoChangeAttributeRoleQuickFix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The operator for joining two example sets. No attribute of a given example set is ever renamed;
 * duplicate attributes of the right example set get a postfix in the joined view.
 */
public class HiveJoin extends ObsavoOperator {

	/**
	 * Filled by the transformation rule just before createJoinedMetaData runs. The metadata
	 * overload of getUniqueNameWithPostfix also reads rightMetaData, so both fields must be set
	 * before either is called.
	 */
	HadoopExampleSetMetaData leftMetaData = null;
	HadoopExampleSetMetaData rightMetaData = null;
    public static final String DUPLICATE_POSTFIX = "_right";
	
    /**
     * Returns null, delivered as the output metadata, until both inputs have Hadoop metadata.
     * Otherwise it copies every left attribute, then walks the right ones. A right attribute with
     * a new name is added unless, at newer compatibility levels, it carries a role the left side
     * already has; in that case a warning is raised instead. A right attribute with a clashing
     * name is renamed with the postfix when duplicates are kept, and for role attributes only if
     * the joined set has no attribute with that role yet.
     */
    public HadoopExampleSetMetaData createJoinedMetaData() {
		if (leftMetaData != null && rightMetaData != null) {

			boolean removeDuplicates = getParameterAsBoolean(PARAMETER_REMOVE_DOUBLE_ATTRIBUTES);
			boolean parameterUseId = getParameterAsBoolean(PARAMETER_USE_ID);

			// checks whether an id attribute has been defined if parameter
			// 'useId' is true
			if (parameterUseId) {
		    	AttributeMetaData leftIdAttr = leftMetaData.getAttributeByRole(Attributes.ID_NAME);
				if (leftIdAttr == null) {
					// Each error is attached to the port lacking the role, with a quick fix that
					// sets the id role there. The method does not return early, so the joined
					// metadata is still built and delivered.
					leftInput.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, leftInput, 
							Collections.singletonList(new ObsavoChangeAttributeRoleQuickFix(leftInput, Attributes.ID_NAME, "change_attribute_role", Attributes.ID_NAME)), "exampleset.missing_role", new Object[] {Attributes.ID_NAME}));
				}
		    	AttributeMetaData rightIdAttr = rightMetaData.getAttributeByRole(Attributes.ID_NAME);
				if (rightIdAttr == null) {
					rightInput.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, rightInput, 
							Collections.singletonList(new ObsavoChangeAttributeRoleQuickFix(rightInput, Attributes.ID_NAME, "change_attribute_role", Attributes.ID_NAME)), "exampleset.missing_role", new Object[] {Attributes.ID_NAME}));
				}
			}

			HadoopExampleSetMetaData esmd = new HadoopExampleSetMetaData();
			// adding left attributes
			Iterator<AttributeMetaData> i = leftMetaData.getAllAttributes().iterator();
			while (i.hasNext()) {
				AttributeMetaData amd = i.next();
				// Cloned so the joined set holds its own attribute entries rather than the
				// input's.
				AttributeMetaData localAmd = amd.clone();
				esmd.addAttribute(localAmd);
			}

			// adding metadata from right attributes
			i = rightMetaData.getAllAttributes().iterator();
			while (i.hasNext()) {
				AttributeMetaData amd = i.next();
				// Working on a clone keeps the setName calls below from altering the right input's
				// metadata.
				AttributeMetaData localAmd = amd.clone();
				AttributeMetaData leftAmd = esmd.getAttributeByName(amd.getName());
				if (leftAmd == null) {
					// At compatibility 1.8.0 or lower, right attributes with a new name are always
					// kept, even if their role duplicates a left role.
					if (getCompatibilityLevel().isAtMost(VERSION_ROLE_DUPLICATES_WERE_KEPT)) {
						esmd.addAttribute(localAmd);
					} else {
						if (amd.getRole() != null) {
							if (leftMetaData.getAttributeByRole(amd.getRole()) == null) {
								esmd.addAttribute(localAmd);
							} else {
						    	rightInput.addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, rightInput, "already_contains_role", new Object[] {amd.getRole()}));
							}
						} else {
							esmd.addAttribute(localAmd);
						}
					}
				} else {
					// The role lookup runs on the joined set built so far, so right attributes
					// added earlier also count, and a role attribute whose role is already present
					// is dropped without a message. With remove_double_attributes on, every
					// clashing right attribute, with or without a role, falls through to the else
					// branch and is dropped.
					if ((localAmd.getRole() != null) && !removeDuplicates) {
						AttributeMetaData leftSameRoleAmd = esmd.getAttributeByRole(localAmd.getRole());
						if (leftSameRoleAmd == null) {
							localAmd.setName(getUniqueNameWithPostfix(amd.getName(), esmd));
							esmd.addAttribute(localAmd);
						}
					} else {
						if (!removeDuplicates) {
							localAmd.setName(getUniqueNameWithPostfix(amd.getName(), esmd));
							esmd.addAttribute(localAmd);
						}
					}
				}
			}
			
			esmd.mergeSetRelation(leftMetaData.getAttributeSetRelation());
			esmd.mergeSetRelation(rightMetaData.getAttributeSetRelation());

			esmd.addToHistory(joinOutput);
			return esmd;
		} else {
			return null;
		}
	}

    public HiveJoin(OperatorDescription description) {
		super(description);
        // Both inputs must carry Hadoop example sets. The key checks use column 0 of each list row
        // for the left port and column 1 for the right, and apply only while
        // use_id_attribute_as_key is false.
        rightInput.addPrecondition(new ObsavoPrecondition(rightInput));
        leftInput.addPrecondition(new ObsavoPrecondition(leftInput));

        rightInput.addPrecondition(new ParameterConditionedPrecondition(rightInput,
		    			new ObsavoAttributeSetPrecondition(rightInput, AttributeSetPrecondition.getAttributesByParameterListEntry(this, PARAMETER_JOIN_ATTRIBUTES, 1)), this, PARAMETER_USE_ID, "false"));
        leftInput.addPrecondition(new ParameterConditionedPrecondition(leftInput,
		    			new ObsavoAttributeSetPrecondition(leftInput, AttributeSetPrecondition.getAttributesByParameterListEntry(this, PARAMETER_JOIN_ATTRIBUTES, 0)), this, PARAMETER_USE_ID, "false"));

		// Each metadata pass first refreshes both fields from the ports and only then builds and
		// delivers the joined prediction, so createJoinedMetaData works on the current inputs.
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				MetaData lMD = leftInput.getMetaData();
				MetaData rMD = rightInput.getMetaData();
				leftMetaData = ObsavoOperator.castToHesMD(lMD);
				rightMetaData = ObsavoOperator.castToHesMD(rMD);
				joinOutput.deliverMD(createJoinedMetaData());
			}

		});
}

	public static final String PARAMETER_REMOVE_DOUBLE_ATTRIBUTES = "remove_double_attributes";
	public static final String PARAMETER_JOIN_TYPE = "join_type";
	public static final String PARAMETER_LEFT_ATTRIBUTE_FOR_JOIN = "left_key_attributes";
	public static final String PARAMETER_RIGHT_ATTRIBUTE_FOR_JOIN = "right_key_attributes";

	public static final String PARAMETER_JOIN_ATTRIBUTES = "key_attributes";
	public static final String PARAMETER_USE_ID = "use_id_attribute_as_key";

	/**
	 * Compatibility levels up to this version keep right attributes whose role the left set
	 * already has, and always use the bare _right postfix without a number.
	 */
	public static final OperatorVersion VERSION_ROLE_DUPLICATES_WERE_KEPT = new OperatorVersion(1,8,0);
	

	/**
	 * JOIN_TYPES are the choices offered for join_type, and JOIN_KEYWORDS the SQL words at the
	 * same index, addressed by the JOIN_TYPE_ constants. Inner maps to an empty keyword, so the
	 * query then reads a plain JOIN.
	 */
	public static final String[] JOIN_TYPES = new String[] { "inner",
			"left", "right", "outer" };
	public static final String[] JOIN_KEYWORDS = new String[] { "", "left outer",
		"right outer", "full outer" };

	public static final int JOIN_TYPE_INNER = 0;
	public static final int JOIN_TYPE_LEFT = 1;
	public static final int JOIN_TYPE_RIGHT = 2;
	public static final int JOIN_TYPE_OUTER = 3;

	/** The name of the left example set input port. */
	protected static final String LEFT_EXAMPLE_SET_INPUT = "left";

	/** The name of the right example set input port. */
	protected static final String RIGHT_EXAMPLE_SET_INPUT = "right";

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeBoolean(PARAMETER_REMOVE_DOUBLE_ATTRIBUTES,
						"Indicates if double attributes should be removed or renamed",
						false));

		types.add(new ParameterTypeCategory(PARAMETER_JOIN_TYPE,
						"Specifies which join should be executed.", JOIN_TYPES,
						JOIN_TYPE_INNER, false));

		types.add(
						new ParameterTypeBoolean(PARAMETER_USE_ID, "Indicates if the id attribute is used for join.", false, false));

		ParameterType joinAttributes = new ParameterTypeList(PARAMETER_JOIN_ATTRIBUTES,
				"The attributes which shall be used for join. Attributes which shall be matched must be of the same type.",
				new ParameterTypeAttribute(PARAMETER_LEFT_ATTRIBUTE_FOR_JOIN,
						"The attribute in the left example set to be used for the join.",
						(InputPort) getInputPorts().getPortByName(LEFT_EXAMPLE_SET_INPUT), true),
						new ParameterTypeAttribute(PARAMETER_RIGHT_ATTRIBUTE_FOR_JOIN,
								"The attribute in the left example set to be used for the join.",
								(InputPort) getInputPorts().getPortByName(RIGHT_EXAMPLE_SET_INPUT), true),
								false);
		// Ties the key list to the use-id flag, in line with the constructor's preconditions that
		// skip key checks while ids are used.
		joinAttributes.registerDependencyCondition(new BooleanParameterCondition(this, "use_id_attribute_as_key", true, false));
		types.add(joinAttributes);
		return types;
	}

	/**
	 * Field initializers run before the constructor body, so these ports already exist when the
	 * constructor attaches preconditions and the transformation rule.
	 */
	private InputPort leftInput = getInputPorts().createPort(LEFT_EXAMPLE_SET_INPUT);
	private InputPort rightInput = getInputPorts().createPort(RIGHT_EXAMPLE_SET_INPUT);
	private OutputPort joinOutput = getOutputPorts().createPort("join");

	
	@Override
	public void doWork() throws OperatorException {

		HadoopExampleSet leftHes = getHesFromInputPort(leftInput);
		String leftTableName = HadoopExampleSet.getTableName(leftHes);
		HadoopExampleSet rightHes = getHesFromInputPort(rightInput);
		String rightTableName = HadoopExampleSet.getTableName(rightHes);
		
		boolean removeDuplicates = getParameterAsBoolean(PARAMETER_REMOVE_DOUBLE_ATTRIBUTES);
		int parameterJoinType = getParameterAsInt(PARAMETER_JOIN_TYPE);
		boolean parameterUseId = getParameterAsBoolean(PARAMETER_USE_ID);

		List<String[]> joinAttributeList;
		// With ids as keys, the list holds one pair, the two id names, and error 129 is raised if
		// either side lacks an id. Otherwise the user's pairs are used, and an empty list raises
		// error 205.
		if (parameterUseId) {
			joinAttributeList = new ArrayList<String[]>();

			Attribute leftIdAttr = leftHes.getAttributes().getId();
			Attribute rightIdAttr = rightHes.getAttributes().getId();

			// checks whether an id attribute has been defined if parameter 'useId' is true
			if (leftIdAttr == null || rightIdAttr == null) {
				throw new UserError(this, 129);
			}
			joinAttributeList.add(new String[]{leftIdAttr.getName(), rightIdAttr.getName()});
		} else {
			joinAttributeList = getParameterList(PARAMETER_JOIN_ATTRIBUTES);
		}
		if (joinAttributeList.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_JOIN_ATTRIBUTES, "");
		}
		
		String newTableName = getTempTableName();

		String joinType = JOIN_KEYWORDS[parameterJoinType];
		// Aliases are formed from l and r together with each side's attributes. Every column
		// reference below goes through them, so same-named columns of the two tables stay apart.
		String leftAlias = ObsavoTools.newUniqueAlias("l", leftHes.attributes);
		String rightAlias = ObsavoTools.newUniqueAlias("r", rightHes.attributes);
        
		String joinOn = "(";
		boolean firstJoinAttributes = true;
		// Builds the ON clause. For key pairs (a, x) and (b, y) it yields (l.a = r.x AND l.b =
		// r.y), using each table's stored spelling of the names.
		for(String[] joinAttributes : joinAttributeList) {
			if (!firstJoinAttributes) {
				joinOn += " AND ";
			}
			firstJoinAttributes = false;
			String leftKey = getJoinKeyName(leftHes, joinAttributes[0]);
			String rightKey = getJoinKeyName(rightHes, joinAttributes[1]);
	        joinOn +=  leftAlias + "." + leftKey + " = " + rightAlias + "." + rightKey;
		}
        joinOn += ")";
		

		// Keys are output column names and values are role special names; the map keeps insertion
		// order for the example set created at the end.
		Map<String, String> newSpecialNames = new LinkedHashMap<String, String>();
		String attributes = "";
		Iterator<Attribute> i = leftHes.getAttributes().allAttributes();
		while(i.hasNext()) {
			Attribute attribute = i.next();
			// Every left column is selected under its own name with a trailing comma, and its
			// role, if any, is recorded.
			attributes += leftAlias + "." + attribute.getName() + " AS " + attribute.getName() + ",";
			if (leftHes.getAttributes().getRole(attribute) != null) {
				newSpecialNames.put(attribute.getName(), leftHes.getAttributes().getRole(attribute).getSpecialName());
			}
		}

		// Right columns follow the rules of createJoinedMetaData, except that role clashes are
		// checked only against the left set. Example at a newer compatibility level with
		// duplicates kept: left {id (role id), a} and right {id (role id), a, b} give l.id AS id,
		// l.a AS a, r.a AS a_right, r.b AS b. The right id is dropped because the left side
		// already has that role.
		i = rightHes.getAttributes().allAttributes();
		while(i.hasNext()) {
			Attribute attribute = i.next();
			Attribute leftAttr = leftHes.getAttributes().get(attribute.getName());							
			if (leftAttr == null) {
				if (getCompatibilityLevel().isAtMost(VERSION_ROLE_DUPLICATES_WERE_KEPT)) {
					attributes += rightAlias + "." + attribute.getName() + " AS " + attribute.getName() + ",";
					if (rightHes.getAttributes().getRole(attribute) != null) {
						newSpecialNames.put(attribute.getName(), rightHes.getAttributes().getRole(attribute).getSpecialName());
					}					
				} else {
					if (rightHes.getAttributes().getRole(attribute) != null) {
						if (leftHes.getAttributes().findRoleBySpecialName(rightHes.getAttributes().getRole(attribute).getSpecialName()) == null) {
							attributes += rightAlias + "." + attribute.getName() + " AS " + attribute.getName() + ",";
							newSpecialNames.put(attribute.getName(), rightHes.getAttributes().getRole(attribute).getSpecialName());
						}
					} else {
						attributes += rightAlias + "." + attribute.getName() + " AS " + attribute.getName() + ",";
					}
				}
			} else {
				if ((rightHes.getAttributes().getRole(attribute) != null) && !removeDuplicates) {
					AttributeRole leftSameRole = leftHes.getAttributes().findRoleBySpecialName(rightHes.getAttributes().getRole(attribute).getSpecialName());
					if (leftSameRole == null) {
						// The postfixed name is checked against left and right attribute names.
						String uniqueName = getUniqueNameWithPostfix(attribute.getName(), leftHes.getAttributes(), rightHes.getAttributes());
						attributes += rightAlias + "." + attribute.getName() + " AS " + uniqueName + ",";
						newSpecialNames.put(uniqueName, rightHes.getAttributes().getRole(attribute).getSpecialName());
					}
				} else {
					if (!removeDuplicates) {
						attributes += rightAlias + "." + attribute.getName() + " AS " + getUniqueNameWithPostfix(attribute.getName(), leftHes.getAttributes(), rightHes.getAttributes()) + ",";					
					}
				}
			}
		}	

		// Strips the final comma. This needs at least one selected column, which every left
		// attribute supplies.
		attributes = attributes.substring(0, attributes.length() - 1);

		// The six arguments after the script fill its six ? markers in order, giving CREATE VIEW
		// new AS SELECT cols FROM left l <keyword> JOIN right r ON (...). Because the result is a
		// view, no rows are copied at this step.
		String script = "CREATE VIEW ? AS SELECT ? FROM ? ? JOIN ? ON ?";

	    // The view may call functions needed by either input, so the dependencies of both sides go
	    // with the query and with the new example set.
	    UDFSet udfDependencies = leftHes.getUdfDependencies();
	    udfDependencies.addAll(rightHes.getUdfDependencies());
	    
        // run main Hive statement
        getHiveHandler().runFastScript(udfDependencies, false, script, 
	    		newTableName, 
	    		attributes,
	    		leftTableName + " " + leftAlias, 
	    		joinType,
	    		rightTableName + " " + rightAlias, 
	    		joinOn);
		// Roles are applied by the names collected in the map; columns left out of the select
		// never enter the map, so no role is set for them.
		createExampleSet(joinOutput, newTableName, null, false, null, null, 
				newSpecialNames, udfDependencies, null, leftHes, rightHes);
	}

	/**
	 * Resolves a key name case-insensitively to the spelling stored in the set, so Key finds key.
	 * Raises error 160 if no attribute matches.
	 */
	private String getJoinKeyName(HadoopExampleSet hes, String name) throws UserError {
		Iterator<Attribute> attrs = hes.getAttributes().allAttributes();
		while (attrs.hasNext()) {
			Attribute attr = attrs.next();
			if (attr.getName().equalsIgnoreCase(name)) {
				return attr.getName();
			}
		}
		throw new UserError(this, 160, name);
	}

	/**
	 * For "a" this returns "a_right", or "a_right_1", "a_right_2" and so on when that name is
	 * taken on either side. Older compatibility levels always get "a_right".
	 */
	private String getUniqueNameWithPostfix(String rightAttrName, Attributes leftAttributes, Attributes rightAttributes) {
		String withPostfix = rightAttrName + DUPLICATE_POSTFIX;
		if (getCompatibilityLevel().isAtMost(VERSION_ROLE_DUPLICATES_WERE_KEPT) || (leftAttributes.get(withPostfix) == null && rightAttributes.get(withPostfix) == null)) {
			return withPostfix;
		} else {
			// Tries numbered candidates with findRoleByName on both sides and stops at the first
			// one neither side reports, so a_right_1 is tried before a_right_2.
			boolean unique = false;
			int i = 0;
			String uniqueCandidate;
			do {
				i++;
				uniqueCandidate = withPostfix + "_" + i;
				if (leftAttributes.findRoleByName(uniqueCandidate) == null && rightAttributes.findRoleByName(uniqueCandidate) == null) {
					unique = true;
				}
			} while (!unique);
			return uniqueCandidate;
		}
	}

	/**
	 * Metadata counterpart of the overload above. It tests the joined set built so far plus
	 * rightMetaData, so a right attribute already named a_right pushes a clashing a onto
	 * a_right_1. It relies on rightMetaData being set, which holds because it is called only from
	 * createJoinedMetaData after that method's null check.
	 */
	private String getUniqueNameWithPostfix(String rightAttrName, HadoopExampleSetMetaData esmd) {
		String withPostfix = rightAttrName + DUPLICATE_POSTFIX;
		if (getCompatibilityLevel().isAtMost(VERSION_ROLE_DUPLICATES_WERE_KEPT) || (esmd.getAttributeByName(withPostfix) == null && rightMetaData.getAttributeByName(withPostfix) == null)) {
			return withPostfix;
		} else {
			boolean unique = false;
			int i = 0;
			String uniqueCandidate;
			do {
				i++;
				uniqueCandidate = withPostfix + "_" + i;
				if (esmd.getAttributeByName(uniqueCandidate) == null && rightMetaData.getAttributeByName(uniqueCandidate) == null) {
					unique = true;
				}
			} while (!unique);
			return uniqueCandidate;
		}
	}

	@Override
	protected void performAdditionalChecks() {
		// Design-time check: when ids are not the keys, an empty key list is reported on the left
		// port with a quick fix pointing at that parameter. An undefined list is caught and
		// treated as empty.
		boolean parameterUseId = getParameterAsBoolean(PARAMETER_USE_ID);

		List<String[]> joinAttributeList = new ArrayList<String[]>();
		try {
			joinAttributeList = getParameterList(PARAMETER_JOIN_ATTRIBUTES);
		} catch (UndefinedParameterError e) {}
		if (!parameterUseId) {
			if (joinAttributeList.isEmpty()) {
				addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, leftInput, 
						Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_JOIN_ATTRIBUTES)), "parameter_list_undefined", new Object[] {PARAMETER_JOIN_ATTRIBUTES}));
			}		
		}		

		super.performAdditionalChecks();
	}
	
	@Override
	public int getCost() {
		// Cost is the sum of both inputs' costs plus one for the join. A null input counts as
		// zero, and a failure to read the ports yields 1.
		HadoopExampleSet leftInputEx, rightInputEx;
		try {
			leftInputEx = getHesFromInputPort(leftInput);
			rightInputEx = getHesFromInputPort(rightInput);
		} catch (OperatorException e) {
			return 1;
		}
		return  (leftInputEx == null ? 0 : leftInputEx.getOperatorCost()) + (rightInputEx == null ? 0 : rightInputEx.getOperatorCost()) + 1;
	}
	
	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Registering this version lets a process keep the older role and postfix behaviour, which
		// the methods above check through getCompatibilityLevel.
		return new OperatorVersion[] {VERSION_ROLE_DUPLICATES_WERE_KEPT};
	}
}
