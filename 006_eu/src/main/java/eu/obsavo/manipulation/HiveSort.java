/*
 * Sorts the example set by one attribute through a Hive view whose ORDER BY takes the direction
 * chosen in a category parameter. A precondition on the input port declares the sort attribute as
 * required, and doWork checks again that the attribute exists before it creates the view.
 */
package eu.obsavo.manipulation;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeCategory;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;

import java.util.List;

/**
 * Sorts the example set by one attribute, through a Hive view with ORDER BY.
 */
public class HiveSort extends ObsavoAbstractManipulation {

	public static final String PARAMETER_SORT_ATTRIBUTE = "sort attribute";
	public static final String PARAMETER_SORT_DIRECTION = "sort direction";
	public static final String[] SORT_DIRECTIONS = {"increasing", "decreasing"};

	public HiveSort(OperatorDescription description) {
		super(description);
		// Declares the attribute named by the sort parameter as required on the input, so a
		// missing attribute already shows before the process runs.
		getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(getExampleSetInputPort(),
				AttributeSetPrecondition.getAttributesByParameter(this, new String[]{PARAMETER_SORT_ATTRIBUTE})));
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		String attribute = getParameterAsString(PARAMETER_SORT_ATTRIBUTE);
		// The runtime check by name stops the run with user error 160 before any view is created.
		if (inputHes.getAttributes().get(attribute) == null) {
			throw new UserError(this, 160, attribute);
		}
		// The category index follows SORT_DIRECTIONS: 1 ("decreasing") gives DESC, and 0 or any
		// other index gives ASC.
		String direction = getParameterAsInt(PARAMETER_SORT_DIRECTION) == 1 ? "DESC" : "ASC";
		String newTableName = getTempTableName();
		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, "CREATE VIEW ? AS SELECT * FROM ? ORDER BY ? ?",
				newTableName, HadoopExampleSet.getTableName(inputHes), attribute, direction);
		// The view keeps the attributes and mappings of the input; no new special names or
		// mappings are given.
		createExampleSet(newTableName, inputHes, false, null, null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeAttribute(PARAMETER_SORT_ATTRIBUTE, "The attribute to sort by.", getExampleSetInputPort()));
		types.add(new ParameterTypeCategory(PARAMETER_SORT_DIRECTION, "The direction of the sort.", SORT_DIRECTIONS, 0));
		return types;
	}

	@Override
	public int getCost() {
		return 1;
	}
}
