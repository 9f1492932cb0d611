/*
 * Assigns roles to attributes of a Hadoop example set, either to one attribute from name and
 * target_role or to many from the set_additional_roles list. Input preconditions check that the
 * named attributes exist. modifyExampleSetOutputMetaData predicts the resulting roles for
 * design-time metadata. doWork validates the same pairs and then calls createExampleSet on the
 * input table with a map of new special names.
 */
package eu.obsavo.operator;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.manipulation.ObsavoAbstractManipulation;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Obsavo version of ChangeAttributeRole
 */
public class ObsavoChangeAttributeRole extends ObsavoAbstractManipulation {

	public static final String PARAMETER_NAME = "name";
	public static final String PARAMETER_TARGET_ROLE = "target_role";
	public static final String PARAMETER_CHANGE_ATTRIBUTES = "set_additional_roles";

	/**
	 * Role value that makes the attribute regular; doWork stores it as a null special name.
	 */
	private static final String REGULAR_NAME = "regular";

	private static final String[] TARGET_ROLES = { REGULAR_NAME, "id", "label",
			"prediction", "cluster", "weight", "batch" };

	// up to this compatibility level, a special attribute losing its role is removed from the meta data
	private final OperatorVersion VERSION_BEFORE_KEEPING_SPECIAL_ATT_WHEN_IT_LOSE_ROLE = new OperatorVersion(2, 1, 1);

	public ObsavoChangeAttributeRole(OperatorDescription description) {
		super(description);

		// Two preconditions: one checks the attribute in the name parameter, the other checks
		// column 0, the attribute names, of each set_additional_roles entry.
		getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(getExampleSetInputPort(),
				AttributeSetPrecondition.getAttributesByParameter(this, new String[] { PARAMETER_NAME })));

		getExampleSetInputPort()
				.addPrecondition(new ObsavoAttributeSetPrecondition(getExampleSetInputPort(),
						AttributeSetPrecondition.getAttributesByParameterListEntry(this, PARAMETER_CHANGE_ATTRIBUTES, 0)));

	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
		try {
			String targetRole = null;
			if (isParameterSet(PARAMETER_TARGET_ROLE)) {
				targetRole = getParameterAsString(PARAMETER_TARGET_ROLE);
			}
			if (isParameterSet(PARAMETER_NAME)) {
				String name = getParameter(PARAMETER_NAME);
				setRoleMetaData(metaData, name, targetRole);
			}
			if (isParameterSet(PARAMETER_CHANGE_ATTRIBUTES)) {
				List<String[]> list = getParameterList(PARAMETER_CHANGE_ATTRIBUTES);
				for (String[] pairs : list) {
					setRoleMetaData(metaData, pairs[0], pairs[1]);
				}
			}
		} catch (UndefinedParameterError e) {

		}
		return metaData;
	}

	/**
	 * Leaves the metadata unchanged when the attribute is unknown or the role is null. If another
	 * attribute already holds a special target role, compatibility levels above 2.1.1 make that
	 * attribute regular, while 2.1.1 and below add a warning and drop it. Example: setting a to
	 * label while b is label keeps b as a regular attribute only above 2.1.1.
	 */
	private void setRoleMetaData(ExampleSetMetaData metaData, String name, String targetRole) {
		AttributeMetaData amd = metaData.getAttributeByName(name);
		if (amd != null) {
			if (targetRole != null) {
				if (REGULAR_NAME.equals(targetRole)) {
					amd.setRegular();
				} else {
					AttributeMetaData oldRole = metaData.getAttributeByRole(targetRole);
					if (oldRole != null && oldRole != amd) { // special attribute already exists
						boolean supportSpecialAttributeLostRoleWithMetadata = getCompatibilityLevel()
								.compareTo(VERSION_BEFORE_KEEPING_SPECIAL_ATT_WHEN_IT_LOSE_ROLE) > 0;
						if (supportSpecialAttributeLostRoleWithMetadata) {
							oldRole.setRegular();
						} else {
							// add a warning that the attribute lost it's
							// special role
							getExampleSetInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING,
									getExampleSetInputPort(), "already_contains_role", targetRole));
							metaData.removeAttribute(oldRole);
						}
					}
					amd.setRole(targetRole);
				}
			}
		}
	}

	public void doWork() throws OperatorException {
		// The main pair goes first in the list, so it is validated first, and an additional pair
		// for the same attribute overwrites it in the HashMap.
		String name = getParameterAsString(PARAMETER_NAME);
		String newRole = getParameterAsString(PARAMETER_TARGET_ROLE);

		HadoopExampleSet inputHes = getInputHes();

		List<String[]> list = new ArrayList<>();
		list.add(new String[] { name, newRole });
		if (isParameterSet(PARAMETER_CHANGE_ATTRIBUTES)) {
			list.addAll(getParameterList(PARAMETER_CHANGE_ATTRIBUTES));
		}

		Map<String, String> newSpecialNames = new HashMap<>();
		for (String[] pairs : list) {
			if (inputHes.getAttributes().get(pairs[0]) == null) {
				// Each attribute must exist in the input (error 160) and each role must be
				// non-blank (error 205), and both are checked before anything is created.
				throw new UserError(this, 160, pairs[0]);
			}
			if (pairs[1] == null || pairs[1].trim().length() == 0) {
				throw new UserError(this, 205, "target_role");
			}
			if (pairs[1].equals(REGULAR_NAME)) {
				newSpecialNames.put(pairs[0], null);
			} else {
				newSpecialNames.put(pairs[0], pairs[1]);
			}
		}

		// Keeps the input's table name and its table-or-view flag; only the special-name map
		// differs.
		createExampleSet(HadoopExampleSet.getTableName(inputHes), inputHes, inputHes.getHiveExampleTable().isTable(),
				newSpecialNames, null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeAttribute(PARAMETER_NAME,
				"The name of the attribute whose role should be changed.", getExampleSetInputPort(),
				false, false));

		// The default target role is regular, the first entry of TARGET_ROLES. The list parameter
		// below reuses the same two parameter types as its columns.
		ParameterType type = new ParameterTypeStringCategory(PARAMETER_TARGET_ROLE,
				"The target role of the attribute (only changed if parameter change_attribute_type is true).",
				TARGET_ROLES, TARGET_ROLES[0]);
		type.setExpert(false);
		types.add(type);

		types.add(new ParameterTypeList(
				PARAMETER_CHANGE_ATTRIBUTES,
				"This parameter defines additional attribute role combinations.", new ParameterTypeAttribute(
						PARAMETER_NAME,
						"The name of the attribute whose role should be changed.", getExampleSetInputPort(),
						false, false),
				new ParameterTypeStringCategory(
						PARAMETER_TARGET_ROLE,
						"The target role of the attribute (only changed if parameter change_attribute_type is true).",
						TARGET_ROLES, TARGET_ROLES[0]), false));

		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}

}
