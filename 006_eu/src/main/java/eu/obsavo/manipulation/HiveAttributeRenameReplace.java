/*
 * Renames attributes of a Hive-backed example set by running a regex replaceAll on each selected
 * attribute name and passing the result through HiveStaticUtils.getCanonicalAttributeName. At
 * design time modifyExampleSetOutputMetaData predicts the renamed metadata and reports conflicts
 * as setup errors instead of throwing. At run time doWork builds a select list with "old AS new"
 * aliases, creates a view over the input table and wraps it in a new example set that keeps
 * special roles and nominal mappings under the new names. Both paths use the same attribute
 * selector and parameters, and both reject a new name that equals another existing attribute's
 * name or that two attributes would share.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Operator that renames attributes according to a regex.
 */
public class HiveAttributeRenameReplace extends ObsavoAbstractManipulation {

	public static final String PARAMETER_REPLACE_WHAT = "replace_what";
	public static final String PARAMETER_REPLACE_BY = "replace_by";

	/**
	 * Chooses which attributes are renamed, for both the metadata and the execution path;
	 * attributes it leaves out keep their names.
	 */
	private final ObsavoAttributeSubsetSelector attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort());


	public HiveAttributeRenameReplace(OperatorDescription description){
		super(description);
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData emd) {
		// Declared outside the try so the PatternSyntaxException handler can report the offending
		// pattern text.
		String replaceWhat = "";
		try {
			// get subset or all of attrs depending on param
			ExampleSetMetaData subsetMetaData = attributeSelector.getMetaDataSubset(emd, false);

			replaceWhat = getParameterAsString(PARAMETER_REPLACE_WHAT);
			Pattern replaceWhatPattern = Pattern.compile(replaceWhat);
			// An unset replacement deletes the matches, so with the default pattern \W the name
			// "my attr" becomes "myattr" before canonicalization.
			String replaceByString = (isParameterSet(PARAMETER_REPLACE_BY) ? getParameterAsString(PARAMETER_REPLACE_BY) : "");

			HashMap<String, String> newNames = new HashMap<>();
			for (AttributeMetaData amd : subsetMetaData.getAllAttributes()) {
				String name = amd.getName();
				// replaceAll throws IndexOutOfBoundsException when the replacement references a
				// group the pattern lacks, e.g. pattern "a(b)" with replacement "$2"; the handler
				// below reports it.
				String newName = HiveStaticUtils.getCanonicalAttributeName(replaceWhatPattern.matcher(name).replaceAll(replaceByString));
				// A real renaming whose new name conflicts with an existing attribute
				if (!newName.equals(name) && emd.containsAttributeName(newName) == MetaDataInfo.YES) {
					// ERROR - New attribute name already existing
					getExampleSetInputPort().addError(
							new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(),
									Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_REPLACE_WHAT, "change_parameter", PARAMETER_REPLACE_WHAT)), "already_contains_attribute", newName));
				} else {
					// Unchanged names are stored too, so the collision check also sees them; names
					// that hit an existing attribute are left out and keep their old metadata.
					newNames.put(name, newName);
				}
			}
			// Finds targets shared by several sources, e.g. "a b" and "a-b" both becoming "ab";
			// the first entry in HashMap iteration order is renamed and each later one raises an
			// error, so which attribute wins does not follow input order.
			Iterator<Map.Entry<String, String>> newAttSetIter = newNames.entrySet().iterator();
			// collision check
			HashSet<String> newAttrList = new HashSet<>();
			while (newAttSetIter.hasNext()) {
				Map.Entry<String, String> attEntry = newAttSetIter.next();

				if (!newAttrList.add(attEntry.getValue())) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
							Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_REPLACE_WHAT, "change_parameter", PARAMETER_REPLACE_WHAT)), "attribute_collision", attEntry.getValue()));
				} else {
					// no collision.
					// overwrite the MetaData attribute name
					emd.getAttributeByName(attEntry.getKey()).setName(attEntry.getValue());
				}
			}
		} catch (UndefinedParameterError e) {
			// parameters not set yet, nothing to report
		} catch (IndexOutOfBoundsException e) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "capturing_group_undefined", PARAMETER_REPLACE_BY, PARAMETER_REPLACE_WHAT));
		} catch (PatternSyntaxException e) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "invalid_regex", replaceWhat));
		}
		// Returned even after errors, carrying only the renames applied before the failure.
		return emd;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		// get subset or all of attrs depending on param
		Set<Attribute> attributeSubset = attributeSelector.getAttributeSubset(inputHes, false);

		Pattern replaceWhatPattern = Pattern.compile(getParameterAsString(PARAMETER_REPLACE_WHAT));
		String replaceByString = (isParameterSet(PARAMETER_REPLACE_BY) ? getParameterAsString(PARAMETER_REPLACE_BY) : "");

		// Holds every attribute name, not just the selected subset, so renaming onto an unselected
		// attribute's name is rejected as well.
		HashSet<String> oldNames = new HashSet<>();
		HashMap<String, String> newNames = new HashMap<>();
		// gather original name of attributes
		Iterator<Attribute> attrIter = inputHes.attributes.allAttributes();
		while (attrIter.hasNext()) {
			String name = attrIter.next().getName();
			oldNames.add(name);
		}
		// The three ? markers match, in order, the view name, select list and source table name
		// passed to runFastScript below.
		String script =
				"CREATE VIEW ? AS " +
						"SELECT ? " +
						"FROM ?";

		String newTableName = getTempTableName();
		StringBuilder selectExpr = new StringBuilder();
		Map<String, String> newSpecialNames = new HashMap<>();
		Map<String, NominalMapping> newMappings = new HashMap<>();
		// Suppresses the comma before the first column, so every attribute appears once in the
		// select list.
		boolean first = true;
		// process examplesetAttrs and add one by one.
		// Here we have the original name and the new name together to add them fast
		attrIter = inputHes.attributes.allAttributes();
		try {
			while (attrIter.hasNext()) {
				Attribute attribute = attrIter.next();

				if (first) {
					first = false;
				} else {
					selectExpr.append(", ");
				}

				if (attributeSubset.contains(attribute)) {
					String newName = HiveStaticUtils.getCanonicalAttributeName(replaceWhatPattern.matcher(attribute.getName()).replaceAll(replaceByString));
					// Same rule as the metadata path, but here it aborts before any view is
					// created.
					if ((!newName.equals(attribute.getName())) && (oldNames.contains(newName))) {
						throw new UserError(this, 152, new Object[]{newName});
					} else {
						newNames.put(attribute.getName(), newName);

						if (!newName.equals(attribute.getName())) {
							// Special roles are recorded under the new name so createExampleSet
							// can reattach them to the renamed column.
							AttributeRole ar = inputHes.attributes.getRole(attribute);
							if (ar != null && ar.isSpecial()) {
								newSpecialNames.put(newName, ar.getSpecialName());
							}
							// The value type is compared against a fixed code; only attributes of
							// that type that also have a mapping carry it over under the new name.
							if (attribute.getValueType() == 6 && attribute.getMapping() != null) {
								newMappings.put(newName, attribute.getMapping());
							}

							selectExpr.append(attribute.getName() + " AS " + newName);
						} else {
							selectExpr.append(attribute.getName());
						}
					}
				} else {
					// Unselected attributes are copied through unchanged, so the view keeps all
					// input columns.
					selectExpr.append(attribute.getName());
				}
			}


			// Runs after the whole select list is built but before the view is created, so a
			// duplicate target name throws instead of producing a view with repeated column names.
			Iterator<Map.Entry<String, String>> newAttSetIter = newNames.entrySet().iterator();
			// collision check
			HashSet<String> newAttrSet = new HashSet<>();
			while (newAttSetIter.hasNext()) {
				Map.Entry<String, String> attEntry = newAttSetIter.next();

				if (!newAttrSet.add(attEntry.getValue())) {
					throw new UserError(this, 1311, new Object[]{attEntry.getValue()});
				}
			}
			// create view
			getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false,
					script, newTableName, selectExpr, HadoopExampleSet.getTableName(inputHes));

			// create new example set
			createExampleSet(newTableName, inputHes, false, newSpecialNames, newMappings);

		} catch (IndexOutOfBoundsException e) {
			// Reached when replaceAll hits an undefined capturing group; reported with the
			// replacement text and the pattern parameter's name.
			throw new UserError(this, 215, replaceByString, PARAMETER_REPLACE_WHAT);
		}
	}

	@Override
	public int getCost() {
		return 0;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Selector parameters come before this operator's own two parameters.
		types.addAll(attributeSelector.getParameterTypes());

		// Defaults to \W, so without user input every non-word character is matched;
		// setExpert(false) keeps it visible in the basic parameter view.
		ParameterType type = new ParameterTypeRegexp(PARAMETER_REPLACE_WHAT, "A regular expression defining what should be replaced in the attribute names.", "\\W");
		type.setExpert(false);
		types.add(type);
		// The trailing flags make the replacement optional, which is why both paths check
		// isParameterSet and fall back to an empty string.
		types.add(new ParameterTypeString(PARAMETER_REPLACE_BY, "A replacing text for regular expression matches.", true, false));
		return types;
	}

}
