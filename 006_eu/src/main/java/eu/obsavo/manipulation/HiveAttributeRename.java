/*
 * Renames attributes through a Hive view that lists every input column in its order and aliases
 * only those whose name changes; the view becomes the output example set. getNewNames decides the
 * renames as a map from old name to new name, given the input's names and the selected names. This
 * class maps the single old_name parameter to new_name, while subclasses override it together with
 * the two getSelectedNames hooks. The meta data and doWork use the same map, so predicted and
 * actual names agree. Roles and nominal mappings are carried over under the new name.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renames one attribute, through a Hive view that selects every input column and the renamed one
 * under an alias. Its role and nominal mapping go with it.
 */
public class HiveAttributeRename extends ObsavoAbstractManipulation {

	public static final String PARAMETER_OLD_NAME = "old_name";
	public static final String PARAMETER_NEW_NAME = "new_name";

	public HiveAttributeRename(OperatorDescription description) {
		super(description);
		// Adds a precondition to the input port, built from the attribute that the old_name
		// parameter names.
		getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(getExampleSetInputPort(),
				AttributeSetPrecondition.getAttributesByParameter(this, new String[]{PARAMETER_OLD_NAME})));
	}

	/**
	 * The new name of each renamed attribute, by its old name, of the given input names (in column order) and
	 * those of them the operator's attribute selection holds.
	 */
	protected Map<String, String> getNewNames(List<String> names, Set<String> selected) throws UndefinedParameterError {
		// Ignores both arguments and returns exactly one entry: old_name mapped to the new_name
		// parameter, read as a Hive attribute name.
		return Collections.singletonMap(getParameterAsString(PARAMETER_OLD_NAME), getParameterAsHiveAttributeName(PARAMETER_NEW_NAME));
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
		List<String> names = new ArrayList<>();
		for (AttributeMetaData amd : metaData.getAllAttributes()) {
			names.add(amd.getName());
		}
		try {
			List<AttributeMetaData> renamed = new ArrayList<>();
			List<String> renamedTo = new ArrayList<>();
			// Renames whose old name isn't in the meta data are ignored here; doWork rejects them
			// with error 160.
			for (Map.Entry<String, String> entry : getNewNames(names, getSelectedNames(metaData)).entrySet()) {
				AttributeMetaData amd = metaData.getAttributeByName(entry.getKey());
				if (amd != null) {
					renamed.add(amd);
					renamedTo.add(entry.getValue());
				}
			}
			// Renaming only after every lookup keeps a swap correct. With a→b and b→a, renaming a
			// in the first loop would let the later lookup of b find the attribute that was just
			// renamed.
			for (int i = 0; i < renamed.size(); i++) {
				renamed.get(i).setName(renamedTo.get(i));
			}
		} catch (UndefinedParameterError e) {
			// parameters not set yet, nothing to rename
		}
		return metaData;
	}

	/** The names of the selected attributes of the input's meta data; none by default. */
	protected Set<String> getSelectedNames(HadoopExampleSetMetaData metaData) {
		return Collections.emptySet();
	}

	/** The names of the selected attributes of the input; none by default. */
	protected Set<String> getSelectedNames(HadoopExampleSet inputHes) throws UserError {
		return Collections.emptySet();
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		List<String> names = new ArrayList<>();
		Iterator<Attribute> attributes = inputHes.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			names.add(attributes.next().getName());
		}
		Map<String, String> newNames = getNewNames(names, getSelectedNames(inputHes));
		for (Map.Entry<String, String> entry : newNames.entrySet()) {
			// The source must exist (160); a real rename may not take a name in use (152).
			if (!names.contains(entry.getKey())) {
				throw new UserError(this, 160, entry.getKey());
			}
			// A target name already in use is allowed when that name is itself renamed away. With
			// columns a and b, renaming a→b together with b→c passes, while a→b alone fails with
			// 152. Renaming a name to itself never fails.
			if (!entry.getKey().equals(entry.getValue()) && names.contains(entry.getValue())
					&& !newNames.containsKey(entry.getValue())) {
				throw new UserError(this, 152, entry.getValue());
			}
		}

		List<String> columns = new ArrayList<>();
		Map<String, String> newSpecialNames = new HashMap<>();
		Map<String, NominalMapping> newMappings = new HashMap<>();
		attributes = inputHes.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			String newName = newNames.get(attribute.getName());
			// Unrenamed columns, and columns renamed to their own name, are selected under their
			// own name, so every column keeps its position in the view.
			if (newName == null || newName.equals(attribute.getName())) {
				columns.add(attribute.getName());
				continue;
			}
			columns.add(attribute.getName() + " AS " + newName);
			AttributeRole role = inputHes.getAttributes().getRole(attribute);
			// The special role is recorded under the new name, so a renamed special attribute,
			// such as the label, keeps its role in the output.
			if (role != null && role.isSpecial()) {
				newSpecialNames.put(newName, role.getSpecialName());
			}
			// The nominal mapping is recorded under the new name, so the renamed column keeps its
			// value mapping.
			if (attribute.isNominal() && attribute.getMapping() != null) {
				newMappings.put(newName, attribute.getMapping());
			}
		}
		String newTableName = getTempTableName();
		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, "CREATE VIEW ? AS SELECT ? FROM ?",
				newTableName, String.join(", ", columns), HadoopExampleSet.getTableName(inputHes));
		createExampleSet(newTableName, inputHes, false, newSpecialNames, newMappings);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeAttribute(PARAMETER_OLD_NAME, "The attribute to rename.", getExampleSetInputPort()));
		types.add(new ParameterTypeString(PARAMETER_NEW_NAME, "The new name of the attribute.", false));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}
}
