/*
 * Builds a Hive view that selects every input column and then one aliased expression per function
 * description, and wraps the view as the output example set. Names are canonicalized the same way
 * for the meta data and for the view, and each name must be new. The expression's type is only
 * known once Hive evaluates it, so the meta data announces each new attribute with the generic
 * ATTRIBUTE_VALUE type.
 */
package eu.obsavo.manipulation;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds one attribute per function description: its name and the Hive expression that computes it
 * from the input's columns; through a Hive view. The type of each new attribute is the type Hive
 * gives the expression.
 */
public class HiveAttributeGenerate extends ObsavoAbstractManipulation {

	public static final String PARAMETER_FUNCTION_DESCRIPTIONS = "function_descriptions";

	public HiveAttributeGenerate(OperatorDescription description) {
		super(description);
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
		try {
			for (String[] function : getParameterList(PARAMETER_FUNCTION_DESCRIPTIONS)) {
				// Appends to the input meta data in place, so all input attributes stay ahead of
				// the new ones.
				metaData.addAttribute(new AttributeMetaData(HiveStaticUtils.getCanonicalAttributeName(function[0]), Ontology.ATTRIBUTE_VALUE));
			}
		} catch (UndefinedParameterError e) {
			// no functions yet
		}
		return metaData;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		// Seeded with every input attribute name, so one set catches clashes with input columns
		// and clashes among the new names alike.
		Set<String> names = new HashSet<>();
		inputHes.getAttributes().allAttributes().forEachRemaining(attribute -> names.add(attribute.getName()));
		List<String> columns = new ArrayList<>();
		// The * keeps all input columns in the view, ahead of the generated ones.
		columns.add("*");
		for (String[] function : getParameterList(PARAMETER_FUNCTION_DESCRIPTIONS)) {
			String name = HiveStaticUtils.getCanonicalAttributeName(function[0]);
			// A new name may be neither an input column nor an earlier function's name.
			if (!names.add(name)) {
				throw new UserError(this, 152, name);
			}
			// The parentheses keep the user's expression as one unit before its alias, so an
			// expression such as a + b becomes (a + b) AS followed by the canonical name.
			columns.add("(" + function[1] + ") AS " + name);
		}
		String newTableName = getTempTableName();
		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, "CREATE VIEW ? AS SELECT ? FROM ?",
				newTableName, String.join(", ", columns), HadoopExampleSet.getTableName(inputHes));
		createExampleSet(newTableName, inputHes, false, null, null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_FUNCTION_DESCRIPTIONS, "The name and the Hive expression of each new attribute.",
				new ParameterTypeString("attribute_name", "The name of the new attribute."),
				new ParameterTypeHiveExpression("function_expressions", "The Hive expression of the new attribute.", getExampleSetInputPort(), false)));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}
}
