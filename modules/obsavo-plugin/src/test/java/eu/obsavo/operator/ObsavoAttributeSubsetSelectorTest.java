/*
 * Exercises ObsavoAttributeSubsetSelector inside a small operator that appends the selector's
 * parameter types to its own. One test resolves the subset of a three-column example set, first
 * under the default filter and then under a single-attribute filter. The other inspects the
 * operator's parameter list, the filter category's values and the hidden state of the dependent
 * parameters as the filter type changes. Each test builds the operator through OperatorService and
 * then changes it only with setParameter, so all state lives in the operator's parameter store.
 */
package eu.obsavo.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Ontology;

import eu.obsavo.EmptyOperator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The program's operators declare their attribute filter through ObsavoAttributeSubsetSelector: the
 * filter type offers all five conditions with "all" as a non-expert default, and the inherited
 * parameters still follow it.
 */
class ObsavoAttributeSubsetSelectorTest {

	/** An operator declaring its attribute filter the way the Hive preprocessing operators do. */
	public static class FilteringOperator extends EmptyOperator {
		/**
		 * Field initialisers run after super(description) returns, so the port is created on the
		 * operator's existing port list. The selector is declared after it because it needs the
		 * port.
		 */
		private final InputPort input = getInputPorts().createPort("example set input");
		/**
		 * Package-private so the tests can call getAttributeSubset on it directly.
		 */
		final ObsavoAttributeSubsetSelector selector = new ObsavoAttributeSubsetSelector(this, input);

		public FilteringOperator(OperatorDescription description) {
			super(description);
		}

		@Override
		public List<ParameterType> getParameterTypes() {
			List<ParameterType> types = super.getParameterTypes();
			// The selector's types are appended after the inherited ones, yet the second test
			// expects the filter type at index 0 of the operator's parameters.
			types.addAll(selector.getParameterTypes());
			return types;
		}
	}

	/**
	 * Compares by name, because the returned set holds Attribute objects.
	 */
	private static Set<String> names(Set<Attribute> attributes) {
		return attributes.stream().map(Attribute::getName).collect(Collectors.toSet());
	}

	@Test
	void operatorWithDefaultsSelectsAllRegularAttributes() throws Exception {
		Attribute age = AttributeFactory.createAttribute("age", Ontology.INTEGER);
		Attribute city = AttributeFactory.createAttribute("city", Ontology.NOMINAL);
		Attribute label = AttributeFactory.createAttribute("churn", Ontology.BINOMINAL);
		// The label role takes churn out of the regular attributes, which is why the default
		// filter yields only age and city.
		ExampleSet es = ExampleSets.from(age, city, label).withRoles(Map.of(label, "label")).build();
		FilteringOperator operator = OperatorService.createOperator(FilteringOperator.class);

		assertEquals(Set.of("age", "city"), names(operator.selector.getAttributeSubset(es, false)));

		// With the single filter, the attribute parameter alone decides the subset, so one name
		// remains.
		operator.setParameter("attribute_filter_type", "single");
		operator.setParameter("attribute", "city");
		assertEquals(Set.of("city"), names(operator.selector.getAttributeSubset(es, false)));
	}

	@Test
	void filterTypeIsReplacedAndTheInheritedParametersFollowIt() throws Exception {
		FilteringOperator operator = OperatorService.createOperator(FilteringOperator.class);
		List<ParameterType> types = operator.getParameters().getParameterTypes();
		ParameterTypeCategory filterType = (ParameterTypeCategory) operator.getParameters().getParameterType("attribute_filter_type");
		// The filter type must come first, and the count check below shows that no second
		// parameter with the same key exists.
		assertEquals(filterType, types.get(0));
		assertEquals(1, types.stream().filter(t -> t.getKey().equals("attribute_filter_type")).count());
		// getValues returns an array, which is wrapped here so its order is compared too.
		assertEquals(List.of("all", "single", "subset", "regular_expression", "value_type"), List.of(filterType.getValues()));
		assertFalse(filterType.isExpert());
		// Unset, the value reads as the category's default, all.
		assertEquals("all", operator.getParameterAsString("attribute_filter_type"));

		ParameterType attribute = operator.getParameters().getParameterType("attribute");
		ParameterType regex = operator.getParameters().getParameterType("regular_expression");
		// Visibility follows the current filter type each time it is asked: under all, the
		// single-attribute parameter is hidden.
		assertTrue(attribute.isHidden());
		operator.setParameter("attribute_filter_type", "single");
		assertFalse(attribute.isHidden());
		assertTrue(regex.isHidden());
		// Now visible but still unset, attribute has no value to return.
		assertThrows(UndefinedParameterError.class, () -> operator.getParameter("attribute"));
		// Changing the type again swaps which dependent parameter is shown: the regular expression
		// becomes visible and attribute is hidden.
		operator.setParameter("attribute_filter_type", "regular_expression");
		assertFalse(regex.isHidden());
		assertTrue(attribute.isHidden());
	}
}
