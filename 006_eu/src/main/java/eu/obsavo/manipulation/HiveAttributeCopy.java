/*
 * Copies one attribute of a Hive-backed example set under a new name by creating a view that
 * selects every input column plus the source column aliased to the new name. The metadata pass
 * appends an attribute of the same value type with an unknown missing count. doWork checks both
 * names, builds the column list, keeps a binominal mapping for the copy and turns the view into
 * the output example set.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HiveAttributeCopy extends ObsavoAbstractManipulation {

	public static final String PARAMETER_ATTRIBUTE_NAME = "attribute name";
	public static final String PARAMETER_NEW_NAME = "new attribute name";

	public HiveAttributeCopy(OperatorDescription description) {
		super(description);
		// Flags the source attribute when it is absent from the input metadata.
		getExampleSetInputPort().addPrecondition(
				new ObsavoAttributeSetPrecondition(getExampleSetInputPort(), AttributeSetPrecondition.getAttributesByParameter(this, new String[]{PARAMETER_ATTRIBUTE_NAME})));
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData esmd) {
		try {
			Iterator<AttributeMetaData> iterator = esmd.getAllAttributes().iterator();
			while (iterator.hasNext()) {
				AttributeMetaData amd= iterator.next();
				// Only the first attribute with the exact source name is copied, and the break
				// stops iterating right after esmd is modified; with no match, or an undefined
				// parameter, the metadata is returned unchanged.
				if (amd.getName().compareTo(getParameterAsString(PARAMETER_ATTRIBUTE_NAME)) != 0) continue;
				AttributeMetaData newAmd = new AttributeMetaData(
						AttributeFactory.createAttribute(getParameterAsHiveAttributeName(PARAMETER_NEW_NAME), amd.getValueType()));
				MDInteger missingValues = new MDInteger();
				// The copy's missing count is unknown rather than taken from the source.
				missingValues.setUnkown();
				newAmd.setNumberOfMissingValues(missingValues);
				esmd.addAttribute(newAmd);
				break;
			}

		} catch (UndefinedParameterError e) {}
		return esmd;
	}

	@Override
	public void doWork() throws OperatorException {

		HadoopExampleSet inputHes = getInputHes();
		// The three placeholders receive the view name, the column list and the source table, in
		// the order passed to runFastScript.
		String script = "CREATE VIEW ? AS SELECT ? FROM ?";
		String newTableName = getTempTableName();
		String attrs = "";

		String sourceAttrName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
		String destAttrName = getParameterAsHiveAttributeName(PARAMETER_NEW_NAME);

		// A missing source fails with error 160 and an existing destination name with error 152,
		// before any Hive script runs.
		if (inputHes.getAttributes().get(sourceAttrName) == null) {
			throw new UserError(this, 160, sourceAttrName);
		}
		if (inputHes.getAttributes().get(destAttrName) != null) {
			throw new UserError(this, 152, destAttrName);
		}

		//generate attribute names for view
		Iterator<Attribute> attrIter = inputHes.getAttributes().allAttributes();
		// Columns are joined with commas; e.g. input columns id and x copied to y yield "id,x, x
		// AS y".
		attrs += attrIter.next().getName();
		while (attrIter.hasNext()) {
			attrs += "," + attrIter.next().getName();
		}
		attrs += ", " + sourceAttrName + " AS " + destAttrName;

		Map<String, NominalMapping> newMapping = null;
		Attribute old = inputHes.getAttributes().get(sourceAttrName);
		// Only a BINOMINAL source passes its mapping on, keyed by the new name, so the copy keeps
		// the same value indices; other types pass null.
		if (old.getValueType() == Ontology.BINOMINAL) {
			newMapping = new HashMap<>();
			newMapping.put(destAttrName, old.getMapping());
		}

		//create view with all input attributes plus the copied one
		getHiveHandler().runFastScript(
				inputHes.getUdfDependencies(),
				false,
				script,
				newTableName,
				attrs,
				HadoopExampleSet.getTableName(inputHes));
		createExampleSet(newTableName, inputHes, false, null, newMapping);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeAttribute(
				PARAMETER_ATTRIBUTE_NAME,
				"Attribute to copy",
				this.getExampleSetInputPort()));
		types.add(new ParameterTypeString(
				PARAMETER_NEW_NAME,
				"New attribute name",
				false
				));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}
}
