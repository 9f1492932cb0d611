package eu.obsavo.connections.editor.model.types;

import com.google.common.base.Preconditions;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.conditions.EqualTypeCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Condition} that checks if the value of another parameter equals one of the channel names of a parameter type. Supports multiple values.
 * Supports translating from keys to labels.
 *
 */
@SuppressWarnings("serial")
public class SmartEqualTypeCondition extends EqualTypeCondition {

	/**
	 * @see #SmartEqualTypeCondition(ParameterHandler, String, Collection, boolean, String...)
	 */
	public SmartEqualTypeCondition(ParameterHandler handler, String conditionParameter, Collection<String> options, boolean becomeMandatory,
			String expectedValue) {
		this(handler, conditionParameter, options, becomeMandatory, new String[] { expectedValue });
	}

	/**
	 * @see #SmartEqualTypeCondition(ParameterHandler, String, Collection, boolean, String...)
	 */
	public SmartEqualTypeCondition(ParameterHandler handler, String conditionParameter, Collection<String> options, boolean becomeMandatory,
			Collection<String> expectedValues) {
		this(handler, conditionParameter, options, becomeMandatory, expectedValues.toArray(new String[0]));
	}

	/**
	 * Creates a condition where the list of options are defined as an array of {@link String}s.
	 *
	 * @param handler
	 *            the {@link ParameterHandler} which defines the target and controlling parameters
	 * @param conditionParameter
	 *            the string describing a parameter of the given {@link ParameterHandler}, which will be controlling this condition
	 * @param options
	 *            the possible options as internal keys, which will be displayed as labels
	 * @param becomeMandatory
	 *            if true the target paramater will be mandatory when this condition is true
	 * @param expectedValues
	 *            array of keys
	 */
	public SmartEqualTypeCondition(ParameterHandler handler, String conditionParameter, Collection<String> options, boolean becomeMandatory,
			String... expectedValues) {
		// The options become the possible values, and each expected value is turned into its index
		// in option order. Any expected value not among the options throws
		// IllegalArgumentException at construction. With duplicate options, the first position is
		// used.
		super(handler, conditionParameter, options.toArray(new String[options.size()]), becomeMandatory, getIndices(new ArrayList<>(options),
				expectedValues));
	}

	private static int[] getIndices(List<String> options, String[] values) {
		return Arrays.stream(values).mapToInt(value -> getIndexSafe(options, value)).toArray();
	}

	/**
	 * This constructor creates a new SmartEqualTypeCondition instance. The condition will make target parameter mandatory if it is true.
	 *
	 * @param handler
	 *            the {@link ParameterHandler} which defines the target and controlling parameters
	 * @param conditionParameter
	 *            the string describing a parameter of the given ParameterHandler, which will be controlling this condition
	 * @param optionsLabelToKey
	 *            the condition options with the labels being the key and keys the value.
	 * @param becomeMandatory
	 *            if true the target paramater will be mandatory when this condition is true
	 * @param expectedValue
	 *            the key of the option that will cause this condition to be true
	 */
	public SmartEqualTypeCondition(ParameterHandler handler, String conditionParameter, Map<String, String> optionsLabelToKey,
			boolean becomeMandatory, String expectedValue) {
		// The possible values are the map's values, but expectedValue is looked up among the map's
		// keys. The index found there is then used against the values array. This lines up only
		// because one map's keySet and values iterate in the same order.
		super(handler, conditionParameter, optionsLabelToKey.values().toArray(new String[optionsLabelToKey.size()]), becomeMandatory, new int[]{
				getIndexSafe(new ArrayList<>(optionsLabelToKey.keySet()), expectedValue)});
	}

	/**
	 * Returns the index of the expected value in the list of possible values. Runs a checkArgument to make sure that the expected value is
	 * present in the list of possible values.
	 *
	 * @param options
	 *            the list of options
	 * @param expectedValue
	 *            the expected value
	 * @return the index of the value. always positive number
	 */
	private static int getIndexSafe(List<String> options, String expectedValue) {
		// indexOf finds the first occurrence. A missing value gives -1, which checkArgument turns
		// into IllegalArgumentException, so any returned index is at least 0.
		int index = options.indexOf(expectedValue);
		Preconditions.checkArgument(index != -1, "The condition value is not present in the list of possible values!");
		return index;
	}

}
