/*
 * Keeps only the attributes chosen by an attribute subset selector, producing a Hive view over
 * those columns. The metadata pass drops every attribute missing from the selector's metadata
 * subset and reports an error with a quick fix when none remain; doWork applies the same selection
 * to the real data and fails if it is empty. The selector's parameters extend the inherited ones
 * and are also passed to the resource estimate.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.annotation.ResourceConsumptionEstimator;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.preprocessing.filter.attributes.AttributeFilter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.OperatorResourceConsumptionHandler;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HiveAttributeFilter extends ObsavoAbstractManipulation {

	private final ObsavoAttributeSubsetSelector attributeSelector;

	public HiveAttributeFilter(OperatorDescription description) {
		super(description);

		this.attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort());
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData esmd) {

		// Matching below is by name: an attribute stays only if the subset holds one with the same
		// name, and removal goes through the iterator of the collection returned by
		// getAllAttributes.
		HadoopExampleSetMetaData subset = new HadoopExampleSetMetaData(attributeSelector.getMetaDataSubset(esmd, true));

		Iterator<AttributeMetaData> itr = esmd.getAllAttributes().iterator();
		while (itr.hasNext()) {
			AttributeMetaData amd = itr.next();
			AttributeMetaData subsetAMD = subset.getAttributeByName(amd.getName());
			if (subsetAMD == null) {
				itr.remove();
			}
		}
		if (esmd.getAllAttributes().isEmpty()) {
			// The quick fix points at attribute_filter_type, the parameter that chose the empty
			// selection.
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
					Collections.singletonList(new ParameterSettingQuickFix(this, "attribute_filter_type", "change_parameter", "attribute_filter_type")), "empty_attribute_set",
					new Object[] { getName() }));
		}

		return esmd;
	}

	@Override
	public void doWork() throws OperatorException {

		HadoopExampleSet inputHes = getInputHes();
		String script = "CREATE VIEW ? AS SELECT ? FROM ?";
		String newTableName = getTempTableName();

		// The true argument matches the metadata pass, which also calls the selector with true, so
		// both passes select alike.
		Set<Attribute> attributeSubset = attributeSelector.getAttributeSubset(inputHes, true);
		String attrs = "";

		Iterator<Attribute> attrIter = attributeSubset.iterator();
		if (attrIter.hasNext()) {
			attrs += attrIter.next().getName();
		} else {
			// An empty selection cannot form a SELECT list, so it fails with error 1005 before any
			// Hive script runs.
			throw new UserError(this, 1005, getName());
		}
		// Names are comma-joined; e.g. attributes a and c selected give "a,c".
		while (attrIter.hasNext()) {
			attrs += "," + attrIter.next().getName();
		}

		// create view with the given attributes from the input
		getHiveHandler().runFastScript(
				inputHes.getUdfDependencies(),
				false,
				script,
				newTableName,
				attrs,
				HadoopExampleSet.getTableName(inputHes));
		createExampleSet(newTableName, inputHes, false, null, null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		return types;
	}

	@Override
	public ResourceConsumptionEstimator getResourceConsumptionEstimator() {
		// Estimates resources as for AttributeFilter, passing the input port and the selector.
		return OperatorResourceConsumptionHandler.getResourceConsumptionEstimator(getExampleSetInputPort(), AttributeFilter.class, attributeSelector);
	}

	@Override
	public int getCost() {
		return 1;
	}
}
