/*
 * Reorders the columns of a Hadoop example set by creating a Hive view. order() builds the column
 * order for both the output metadata and doWork, so the two agree. At design time, ordering names
 * not found in the input are ignored, while doWork rejects them with user error 160 before
 * creating the view.
 */
package eu.obsavo.operator;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.gui.ParameterTypeOrderedAttributeList;
import eu.obsavo.manipulation.ObsavoAbstractManipulation;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reorders the columns: the attributes the ordering names first, in its order, then the others in
 * their input order; through a Hive view.
 */
public class HiveAttributeOrdering extends ObsavoAbstractManipulation {

	public static final String PARAMETER_ATTRIBUTE_ORDERING = "attribute_ordering";

	public HiveAttributeOrdering(OperatorDescription description) {
		super(description);
	}

	/**
	 * The given names, reordered.
	 */
	private List<String> order(List<String> names) throws UndefinedParameterError {
		// A LinkedHashSet keeps the first position of each name, so addAll appends only the names
		// not yet placed. With names [a, b, c] and ordering [c, a], the result is [c, a, b].
		Set<String> ordered = new LinkedHashSet<>();
		for (String name : ParameterTypeOrderedAttributeList.transformString2List(getParameterAsString(PARAMETER_ATTRIBUTE_ORDERING))) {
			// Names from the ordering that are not among the given names are skipped here, so the
			// result never contains a name absent from the input.
			if (names.contains(name)) {
				ordered.add(name);
			}
		}
		ordered.addAll(names);
		return new ArrayList<>(ordered);
	}

	/**
	 * The given names as a comma separated list of quoted identifiers.
	 */
	private static String quotedList(List<String> names) {
		List<String> quoted = new ArrayList<>();
		for (String name : names) {
			// Backticks inside a name are doubled within the backtick quoting, so my`col becomes
			// `my``col`.
			quoted.add("`" + name.replace("`", "``") + "`");
		}
		return String.join(", ", quoted);
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
		List<String> names = new ArrayList<>();
		for (AttributeMetaData amd : metaData.getAllAttributes()) {
			names.add(amd.getName());
		}
		// If the ordering parameter is not set yet, order() throws and the metadata keeps its
		// input order.
		try {
			List<AttributeMetaData> reordered = new ArrayList<>();
			for (String name : order(names)) {
				reordered.add(metaData.getAttributeByName(name));
			}
			// order() returns every input name, so every attribute is removed and then added back
			// in the new order.
			for (AttributeMetaData amd : reordered) {
				metaData.removeAttribute(amd);
			}
			metaData.addAllAttributes(reordered);
		} catch (UndefinedParameterError e) {
			// no ordering yet: the order stays
		}
		return metaData;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		List<String> names = new ArrayList<>();
		Iterator<Attribute> attributes = inputHes.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			names.add(attributes.next().getName());
		}
		// Every name in the ordering must exist in the input; the first one missing raises user
		// error 160 with that name.
		for (String name : ParameterTypeOrderedAttributeList.transformString2List(getParameterAsString(PARAMETER_ATTRIBUTE_ORDERING))) {
			if (!names.contains(name)) {
				throw new UserError(this, 160, name);
			}
		}
		String newTableName = getTempTableName();
		// The view selects the quoted, reordered column list from the input table, and the
		// resulting example set is built on this view.
		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, "CREATE VIEW ? AS SELECT ? FROM ?",
				newTableName, quotedList(order(names)), HadoopExampleSet.getTableName(inputHes));
		createExampleSet(newTableName, inputHes, false, null, null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeOrderedAttributeList(PARAMETER_ATTRIBUTE_ORDERING,
				"The attributes that come first, in their order.", getExampleSetInputPort(), false, false));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}
}
