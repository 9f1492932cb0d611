// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.tools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Ontology;

/**
 * Selects attributes by the handler's parameters: all, a single one, a subset ('|' separated names), a
 * regular expression or a value type; optionally inverted and including special attributes.
 */
public class AttributeSubsetSelector {

	public static final String PARAMETER_FILTER_TYPE = "attribute_filter_type";
	public static final String PARAMETER_ATTRIBUTE = "attribute";
	public static final String PARAMETER_ATTRIBUTES = "attributes";
	public static final String PARAMETER_REGULAR_EXPRESSION = "regular_expression";
	public static final String PARAMETER_VALUE_TYPE = "value_type";
	public static final String PARAMETER_INVERT_SELECTION = "invert_selection";
	public static final String PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES = "include_special_attributes";

	public static final String[] CONDITION_NAMES = { "all", "single", "subset", "regular_expression", "value_type" };

	public static final int CONDITION_ALL = 0;
	public static final int CONDITION_SINGLE = 1;
	public static final int CONDITION_SUBSET = 2;
	public static final int CONDITION_REGULAR_EXPRESSION = 3;
	public static final int CONDITION_VALUE_TYPE = 4;

	private final ParameterHandler operator;
	private final InputPort inPort;
	private final int[] valueTypes;

	public AttributeSubsetSelector(ParameterHandler operator, InputPort inPort) {
		this(operator, inPort, Ontology.ATTRIBUTE_VALUE);
	}

	/** No value types offers attributes of all value types. */
	public AttributeSubsetSelector(ParameterHandler operator, InputPort inPort, int... valueTypes) {
		this.operator = operator;
		this.inPort = inPort;
		this.valueTypes = valueTypes.length == 0 ? new int[] { Ontology.ATTRIBUTE_VALUE } : valueTypes;
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();
		ParameterType filter = new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "How the attributes are selected.", CONDITION_NAMES, 0, false);
		types.add(filter);
		ParameterType type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The attribute.", inPort, true, false);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, CONDITION_SINGLE));
		types.add(type);
		type = new ParameterTypeAttributes(PARAMETER_ATTRIBUTES, "The attributes, separated by '|'.", inPort, true, false);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, CONDITION_SUBSET));
		types.add(type);
		type = new ParameterTypeRegexp(PARAMETER_REGULAR_EXPRESSION, "A regular expression the names match.", true, false);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, CONDITION_REGULAR_EXPRESSION));
		types.add(type);
		String[] valueTypeNames = new String[valueTypes.length];
		for (int i = 0; i < valueTypes.length; i++) {
			valueTypeNames[i] = Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(valueTypes[i]);
		}
		type = new ParameterTypeStringCategory(PARAMETER_VALUE_TYPE, "The value type of the attributes.", Ontology.VALUE_TYPE_NAMES,
				valueTypeNames.length > 0 ? valueTypeNames[0] : Ontology.VALUE_TYPE_NAMES[0], false);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, CONDITION_VALUE_TYPE));
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_INVERT_SELECTION, "Select the attributes not matching.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES, "Also filter special attributes.", false, true));
		return types;
	}

	/** The selected attributes; special ones not filtered are kept when keepSpecialIfNotIncluded. */
	public Set<Attribute> getAttributeSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded) throws UserError {
		return getAttributeSubset(exampleSet, keepSpecialIfNotIncluded, false);
	}

	public Set<Attribute> getAttributeSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded, boolean failOnMissing)
			throws UserError {
		Filter filter = new Filter();
		Set<Attribute> result = new LinkedHashSet<>();
		Set<String> found = new HashSet<>();
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			Attribute a = role.getAttribute();
			found.add(a.getName());
			if (role.isSpecial() && !filter.includeSpecial) {
				if (keepSpecialIfNotIncluded) {
					result.add(a);
				}
			} else if (isOfValueType(a.getValueType()) && filter.accepts(a.getName(), a.getValueType())) {
				result.add(a);
			}
		}
		if (failOnMissing) {
			for (String name : filter.names) {
				if (!found.contains(name)) {
					throw new UserError(operator instanceof com.solrevex.operator.Operator ? (com.solrevex.operator.Operator) operator : null, 160, name);
				}
			}
		}
		return result;
	}

	/** A copy of the example set holding only the selected attributes (see getAttributeSubset). */
	public ExampleSet getSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded) throws UserError {
		Set<String> selected = new HashSet<>();
		for (Attribute attribute : getAttributeSubset(exampleSet, keepSpecialIfNotIncluded)) {
			selected.add(attribute.getName());
		}
		ExampleSet subset;
		try {
			subset = ((com.solrevex.example.set.AbstractExampleSet) exampleSet).clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		Iterator<AttributeRole> roles = subset.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			if (!selected.contains(roles.next().getAttribute().getName())) {
				roles.remove();
			}
		}
		return subset;
	}

	/** Whether an attribute of the type is one the selector offers (one of its value types). */
	private boolean isOfValueType(int type) {
		for (int valueType : valueTypes) {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, valueType)) {
				return true;
			}
		}
		return false;
	}

	/** The meta data of the selected attributes. */
	public ExampleSetMetaData getMetaDataSubset(ExampleSetMetaData metaData, boolean keepSpecialIfNotIncluded) {
		ExampleSetMetaData result = metaData.clone();
		Filter filter;
		try {
			filter = new Filter();
		} catch (UserError e) {
			return result;
		}
		for (AttributeMetaData amd : metaData.getAllAttributes()) {
			boolean keep = amd.isSpecial() && !filter.includeSpecial ? keepSpecialIfNotIncluded
					: isOfValueType(amd.getValueType()) && filter.accepts(amd.getName(), amd.getValueType());
			if (!keep) {
				result.removeAttribute(result.getAttributeByName(amd.getName()));
			}
		}
		return result;
	}

	/** Expects example set meta data; warns about named attributes it does not contain. */
	public Precondition makePrecondition() {
		return new SimplePrecondition(inPort, new ExampleSetMetaData(), false) {

			@Override
			public void check(MetaData md) {
				super.check(md);
				if (md instanceof ExampleSetMetaData) {
					try {
						for (String name : new Filter().names) {
							if (((ExampleSetMetaData) md).getAttributeByName(name) == null) {
								inPort.addError(new SimpleMetaDataError(Severity.WARNING, inPort, "missing_attribute", name));
							}
						}
					} catch (UserError e) {
						// parameters not set: nothing to check
					}
				}
			}
		};
	}

	/** The filter the parameters describe. */
	private final class Filter {

		final int condition;
		final Set<String> names = new LinkedHashSet<>();
		final Pattern pattern;
		final int valueType;
		final boolean invert;
		final boolean includeSpecial;

		Filter() throws UserError {
			condition = operator.getParameterAsInt(PARAMETER_FILTER_TYPE);
			invert = operator.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
			includeSpecial = operator.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES);
			if (condition == CONDITION_SINGLE) {
				names.add(operator.getParameterAsString(PARAMETER_ATTRIBUTE));
			} else if (condition == CONDITION_SUBSET) {
				String list = operator.getParameterAsString(PARAMETER_ATTRIBUTES);
				if (list != null && !list.isEmpty()) {
					names.addAll(Arrays.asList(list.split("\\|")));
				}
			}
			Pattern p = null;
			if (condition == CONDITION_REGULAR_EXPRESSION) {
				try {
					p = Pattern.compile(operator.getParameterAsString(PARAMETER_REGULAR_EXPRESSION));
				} catch (PatternSyntaxException | NullPointerException e) {
					throw new UndefinedParameterError(PARAMETER_REGULAR_EXPRESSION);
				}
			}
			pattern = p;
			valueType = condition == CONDITION_VALUE_TYPE
					? Ontology.ATTRIBUTE_VALUE_TYPE.mapName(operator.getParameterAsString(PARAMETER_VALUE_TYPE)) : Ontology.ATTRIBUTE_VALUE;
		}

		boolean accepts(String name, int type) {
			boolean match;
			switch (condition) {
			case CONDITION_SINGLE:
			case CONDITION_SUBSET:
				match = names.contains(name);
				break;
			case CONDITION_REGULAR_EXPRESSION:
				match = pattern.matcher(name).matches();
				break;
			case CONDITION_VALUE_TYPE:
				match = Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, valueType);
				break;
			default:
				match = true;
			}
			return match != invert;
		}
	}
}
