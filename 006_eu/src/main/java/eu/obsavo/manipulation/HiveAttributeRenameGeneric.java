/*
 * Renames each attribute the subset selector picks to the stem plus a running number. It reuses
 * the whole renaming path of its superclass and only overrides getNewNames and both
 * getSelectedNames hooks. The old_name and new_name parameters are replaced by the selector's
 * parameters and the stem.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives the selected attributes generic names: the stem followed by 1, 2, ... in the order of the
 * input's columns.
 */
public class HiveAttributeRenameGeneric extends HiveAttributeRename {

	public static final String PARAMETER_NAME_STEM = "generic_name_stem";

	private final ObsavoAttributeSubsetSelector attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort());

	public HiveAttributeRenameGeneric(OperatorDescription description) {
		super(description);
	}

	@Override
	protected Map<String, String> getNewNames(List<String> names, Set<String> selected) throws UndefinedParameterError {
		String stem = getParameterAsString(PARAMETER_NAME_STEM);
		// The map's insertion order follows the input's column order, and index counts only
		// selected names. With columns x, y, z, of which x and z are selected, and stem att, x
		// becomes att1 and z becomes att2, each canonicalized.
		Map<String, String> newNames = new LinkedHashMap<>();
		int index = 1;
		for (String name : names) {
			if (selected.contains(name)) {
				newNames.put(name, HiveStaticUtils.getCanonicalAttributeName(stem + index++));
			}
		}
		return newNames;
	}

	@Override
	protected Set<String> getSelectedNames(HadoopExampleSetMetaData metaData) {
		Set<String> names = new HashSet<>();
		// Both overloads ask the selector for the same subset, here from the meta data and below
		// from the data, so the predicted renames and the real ones agree.
		for (AttributeMetaData amd : attributeSelector.getMetaDataSubset(metaData, false).getAllAttributes()) {
			names.add(amd.getName());
		}
		return names;
	}

	@Override
	protected Set<String> getSelectedNames(HadoopExampleSet inputHes) throws UserError {
		Set<String> names = new HashSet<>();
		for (Attribute attribute : attributeSelector.getAttributeSubset(inputHes, false)) {
			names.add(attribute.getName());
		}
		return names;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Removes the single-rename parameters, since the names come from the selector and the
		// stem instead.
		types.removeIf(type -> type.getKey().equals(PARAMETER_OLD_NAME) || type.getKey().equals(PARAMETER_NEW_NAME));
		types.addAll(attributeSelector.getParameterTypes());
		types.add(new ParameterTypeString(PARAMETER_NAME_STEM, "The stem of the generic names.", "att"));
		return types;
	}
}
