/*
 * Keeps one example from each group of examples that share the values of the selected attributes.
 * It does this through a Hive view whose inner query numbers the rows of each group with
 * row_number() and whose outer query keeps only the rows numbered 1. The number of examples in the
 * output meta data becomes unknown, because it depends on the data.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.parameter.ParameterType;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one example of each group of examples that agree on the selected attributes, through a Hive
 * view that numbers the examples of each group and keeps the first.
 */
public class HiveRemoveDuplicates extends ObsavoAbstractManipulation {

	private final ObsavoAttributeSubsetSelector attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort());

	public HiveRemoveDuplicates(OperatorDescription description) {
		super(description);
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
		MDInteger examples = new MDInteger();
		examples.setUnkown();
		metaData.setNumberOfExamples(examples);
		return metaData;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		List<String> keys = new ArrayList<>();
		for (Attribute attribute : attributeSelector.getAttributeSubset(inputHes, false)) {
			keys.add(attribute.getName());
		}
		String columns = ObsavoTools.getAttributeList(inputHes.getAttributes());
		// The alias is made unique against the existing attribute names so it cannot collide with
		// a real column. The outer SELECT lists only the original columns, so the numbering column
		// is dropped.
		String rowNumber = ObsavoTools.newUniqueAlias("duplicate_number", inputHes.getAttributes());
		// With no attributes selected, the partition is the constant 1. All rows then form one
		// group, and the view holds exactly one example.
		String partition = keys.isEmpty() ? "1" : String.join(", ", keys);
		String newTableName = getTempTableName();
		// The same key list is used for PARTITION BY and ORDER BY, so the rows of a group are not
		// ordered by any other column when row 1 is chosen.
		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false,
				"CREATE VIEW ? AS SELECT ? FROM (SELECT ?, row_number() OVER (PARTITION BY ? ORDER BY ?) AS ? FROM ?) t WHERE ? = 1",
				newTableName, columns, columns, partition, partition, rowNumber, HadoopExampleSet.getTableName(inputHes), rowNumber);
		createExampleSet(newTableName, inputHes, false, null, null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		return types;
	}

	@Override
	public int getCost() {
		return 1;
	}
}
