/*
 * Sets, for the nominal attributes the subset selector picks, which of two given strings is the
 * negative value and which the positive one. doWork first reads the distinct values of those
 * attributes from the Hive table and fails if any non-null value is neither string. It then builds
 * one two-value mapping per attribute and delivers a view that selects every column unchanged, so
 * only the mappings of the output differ from the input. The meta data side writes the same two
 * strings as the exact value set of each selected binominal attribute.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Sets which value of the selected binominal attributes is the negative and which the positive one.
 * The values found in Hive must be among the two; the data stay as they are, through a view.
 */
public class HiveRemapBinominals extends ObsavoAbstractManipulation {

	public static final String PARAMETER_NEGATIVE_VALUE = "negative_value";
	public static final String PARAMETER_POSITIVE_VALUE = "positive_value";

	/** The number of attributes whose distinct values one query reads. */
	private static final int DISTINCT_BATCH_SIZE = 50;

	/**
	 * Bound to the input port, so modifyExampleSetOutputMetaData and doWork both take their
	 * attribute subsets from the same parameters.
	 */
	private final ObsavoAttributeSubsetSelector attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort());

	public HiveRemapBinominals(OperatorDescription description) {
		super(description);
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
		try {
			String negative = getParameterAsString(PARAMETER_NEGATIVE_VALUE);
			String positive = getParameterAsString(PARAMETER_POSITIVE_VALUE);
			// The subset only supplies names, and each value set is set on the attribute found by
			// name in metaData, which is the object returned. If either parameter is undefined,
			// the catch below returns metaData unchanged.
			for (AttributeMetaData amd : attributeSelector.getMetaDataSubset(metaData, false).getAllAttributes()) {
				AttributeMetaData target = metaData.getAttributeByName(amd.getName());
				if (target != null && target.isBinominal()) {
					// The linked set keeps the negative value first, and EQUAL declares these two
					// values as the whole value set.
					target.setValueSet(new LinkedHashSet<>(Arrays.asList(negative, positive)), SetRelation.EQUAL);
				}
			}
		} catch (UndefinedParameterError e) {
			// values not set yet
		}
		return metaData;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		String negative = getParameterAsString(PARAMETER_NEGATIVE_VALUE);
		String positive = getParameterAsString(PARAMETER_POSITIVE_VALUE);
		List<String> names = new ArrayList<>();
		for (Attribute attribute : attributeSelector.getAttributeSubset(inputHes, false)) {
			if (attribute.isNominal()) {
				names.add(attribute.getName());
			}
		}
		Map<String, NominalMapping> newMappings = new HashMap<>();
		if (!names.isEmpty()) {
			Map<String, List<String>> distinct = getHiveHandler().getDistinctRows(inputHes.getUdfDependencies(), this,
					HadoopExampleSet.getTableName(inputHes), names, DISTINCT_BATCH_SIZE);
			for (String name : names) {
				for (String value : distinct.get(name)) {
					// Null is a missing value and passes. Any other value, such as 'maybe' when
					// the values are 'no' and 'yes', stops the run with user error 118, which
					// names the attribute and the value.
					if (value != null && !value.equals(negative) && !value.equals(positive)) {
						throw new UserError(this, 118, name, value);
					}
				}
				BinominalMapping mapping = new BinominalMapping();
				// The negative value gets index 0 and the positive value index 1, whatever order
				// the values had in the input mapping.
				mapping.setMapping(negative, 0);
				mapping.setMapping(positive, 1);
				newMappings.put(name, mapping);
			}
		}
		String newTableName = getTempTableName();
		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, "CREATE VIEW ? AS SELECT * FROM ?",
				newTableName, HadoopExampleSet.getTableName(inputHes));
		createExampleSet(newTableName, inputHes, false, null, newMappings);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		types.add(new ParameterTypeString(PARAMETER_NEGATIVE_VALUE, "The value that is the negative one.", false));
		types.add(new ParameterTypeString(PARAMETER_POSITIVE_VALUE, "The value that is the positive one.", false));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}
}
