/*
 * Replaces regular-expression matches inside the selected nominal columns of a Hive-backed example
 * set. It does this by creating a view that wraps each such column in REGEXP_REPLACE and passes
 * every other column through. The metadata check only adds warnings and always returns the input
 * metadata. doWork combines the two parameters declared in getParameterTypes with the attribute
 * subset chosen through attributeSelector. Binominal columns also get their positive and negative
 * strings rewritten in Java, and these mappings are handed to createExampleSet with the view.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiveReplace extends ObsavoAbstractManipulation{

	public static final String PARAMETER_REPLACE_WHAT = "replace_what";

	public static final String PARAMETER_REPLACE_BY = "replace_by";


	public HiveReplace(OperatorDescription description) {
		super(description);
	}

	/**
	 * Field initializers run after super(description), so getExampleSetInputPort() is called on an
	 * already constructed superclass; the selector supplies both the filter parameters and the
	 * subset used in the check and in doWork.
	 */
	private final ObsavoAttributeSubsetSelector attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort(), 1);

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData unmodifiedExampleSetMetaData) {
		ExampleSetMetaData subset = attributeSelector.getMetaDataSubset(unmodifiedExampleSetMetaData, false);
		// An empty selection warns only for the EQUAL or SUBSET relations; under SUPERSET the code
		// falls through to the non-nominal check, which finds nothing to flag in an empty subset.
		if (subset.getAllAttributes().isEmpty() && (unmodifiedExampleSetMetaData.getAttributeSetRelation() == SetRelation.EQUAL || unmodifiedExampleSetMetaData.getAttributeSetRelation() == SetRelation.SUBSET)) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
					Collections.singletonList(new ParameterSettingQuickFix(this, "attribute_filter_type", "change_parameter", "attribute_filter_type")),
					"target_empty_attribute_set", new Object[0]));

		} else if (unmodifiedExampleSetMetaData.getAttributeSetRelation() == SetRelation.EQUAL || unmodifiedExampleSetMetaData.getAttributeSetRelation() == SetRelation.SUPERSET) {
			// Non-nominal attributes are not an error: doWork skips them, so this warning only
			// reports that some selected columns will stay unchanged.
			boolean hasNonNominal = false;
	
			for (AttributeMetaData amd : subset.getAllAttributes()) {
				if (!amd.isNominal()) {
					hasNonNominal = true;
					break;
				}
			}
	
			if (hasNonNominal) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
						Collections.singletonList(new ParameterSettingQuickFix(this, "attribute_filter_type", "change_parameter", "attribute_filter_type")),
						"non_nominal_replace", new Object[0]));
			}
			return unmodifiedExampleSetMetaData;
		}

		// The operator never changes the attribute set, so every path returns the metadata as
		// received.
		return unmodifiedExampleSetMetaData;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeString type;
		types.addAll(attributeSelector.getParameterTypes());
		// Mandatory regex; its raw text is used both inside the Hive statement and by
		// String.matches on binominal strings.
		type = new ParameterTypeRegexp(PARAMETER_REPLACE_WHAT, "A regular expression specifying what should be replaced.", false, false);
		types.add(type);
		// Optional; doWork turns an unset or null value into the empty string, so matches are then
		// deleted.
		type = new ParameterTypeString(PARAMETER_REPLACE_BY, "The replacement for the region matched by the regular expression. Possibly including capturing groups.", true, false);
		types.add(type);
		
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		String inputTableName = HadoopExampleSet.getTableName(inputHes);

		List<String> attributes = new ArrayList<String>();
		Set<Attribute> attributeSubset = attributeSelector.getAttributeSubset(inputHes, false);
		for (Iterator<Attribute> attrIter = attributeSubset.iterator(); attrIter.hasNext();){
			Attribute currentAttr = attrIter.next();
			// Only nominal columns are rewritten; numeric ones in the selection are dropped here,
			// which is what the non_nominal_replace warning reports.
			if(currentAttr.isNominal()){
				attributes.add(currentAttr.getName());
			}
		}

		String replaceWhat =  getParameterAsString(PARAMETER_REPLACE_WHAT);
		String replaceBy = null;
		if(isParameterSet(PARAMETER_REPLACE_BY)){
			replaceBy = getParameterAsString(PARAMETER_REPLACE_BY);
			if(replaceBy == null){
				replaceBy = "";
			}
		}else{
			replaceBy = "";
		}
		
		// matchPattern keeps the raw regex for Java matching, while replaceWhat becomes Hive
		// literal text: backslashes are doubled here and double quotes are escaped when the select
		// list is built; \d+ becomes \\d+, which Hive's literal parsing turns back into \d+.
		String matchPattern = replaceWhat;
		replaceWhat = replaceWhat.replace("\\", "\\\\");
		
		if(!attributes.isEmpty()){
			String newTableName = getTempTableName();
				
			String selectExpression = "";
			boolean firstExpression = true;
			Map<String, NominalMapping> newMapping = null;
			// Walks every attribute, not just the selected ones, so the view keeps all columns in
			// their original order; firstExpression places the commas between entries.
			for (Iterator<Attribute> allAttrIter = inputHes.getAttributes().allAttributes(); allAttrIter.hasNext();) {
				Attribute attribute = allAttrIter.next();
				if(!firstExpression){
					selectExpression += ",";
				}else{
					firstExpression = false;
				}
				if(attributes.contains(attribute.getName())){						
					selectExpression += "REGEXP_REPLACE(" + attribute.getName() + ", \"" + replaceWhat.replace("\"", "\\\"") + "\", \"" + escapeDoubleQuotedLiteral(replaceBy) + "\") AS " + attribute.getName();								
					// Binominal columns with at least one mapped string get a fresh mapping,
					// because the view may rewrite the strings they store.
					if(attribute.getValueType() == Ontology.BINOMINAL && (attribute.getMapping().getPositiveString() != null || attribute.getMapping().getNegativeString() != null)){
						if(newMapping == null){
							newMapping = new HashMap<String, NominalMapping>();
						}
						String positiveString = attribute.getMapping().getPositiveString();
						int posIndex = attribute.getMapping().getPositiveIndex();
						String negativeString = attribute.getMapping().getNegativeString();
						int negIndex = attribute.getMapping().getNegativeIndex();
						
						NominalMapping map = new BinominalMapping();
						// String.matches needs the whole string to match, the positive string is
						// tried first, and at most one of the two is replaced; positive "yes",
						// negative "no", pattern y.* and replacement Y give Y at the positive
						// index and no at the negative one.
						if(positiveString != null && positiveString.matches(matchPattern)){
							map.setMapping(replaceBy, posIndex);
							map.setMapping(negativeString, negIndex);
						}else if(negativeString != null && negativeString.matches(matchPattern)){
							map.setMapping(replaceBy, negIndex);	
							map.setMapping(positiveString, posIndex);
						}else{
							map.setMapping(positiveString, posIndex);
							map.setMapping(negativeString, negIndex);
						}
						newMapping.put(attribute.getName(), map);
					}
				}else{
					selectExpression += attribute.getName();
				}					
			}

			// A view is created, so no data is copied; the arguments follow the order of the ?
			// marks: view name, select list, source table.
			getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, "CREATE VIEW ? AS SELECT ? FROM ?", newTableName, selectExpression, inputTableName);
			// newMapping stays null when no binominal column needed a new mapping.
			createExampleSet(newTableName, inputHes, false, null, newMapping);
		}else{
			// Nothing to rewrite, so the input set itself is passed on.
			getExampleSetOutputPort().deliver(inputHes);
		}
	}

	@Override
	public int getCost() {
		return 1;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again; a"b\ becomes a\"b\\.
	 */
	private static String escapeDoubleQuotedLiteral(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
