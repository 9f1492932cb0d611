package eu.obsavo.operator;

import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.SimpleOperatorChain;

import eu.obsavo.modeling.ObsavoModelApplier;
import eu.obsavo.operator.meta.ObsavoSimpleOperatorChain;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host-to-program operator mapping: lookups by exact class name, parameter renaming with fallback. */
class OperatorMapTest {

	@Test
	void operatorsAreMappedByExactClassName() {
		assertTrue(OperatorMap.supports(SimpleOperatorChain.class));
		// a program operator can itself be a key
		assertTrue(OperatorMap.supports(ObsavoModelApplier.class));
		assertFalse(OperatorMap.supports(ProcessRootOperator.class));
		// a subclass of a mapped operator is not mapped
		assertFalse(OperatorMap.supports(ObsavoSimpleOperatorChain.class));
		assertFalse(OperatorMap.isExecutableInObsavo(SimpleOperatorChain.class));
	}

	@Test
	void parameterNamesAreRenamedPerOperatorOnly() {
		String sorting = "com.solrevex.operator.preprocessing.filter.Sorting";
		assertEquals("sort attribute", OperatorMap.mapParameterName(sorting, "attribute_name"));
		assertEquals("sort direction", OperatorMap.mapParameterName(sorting, "sorting_direction"));
		assertEquals("normalize method", OperatorMap.mapParameterName("com.solrevex.operator.preprocessing.normalization.Normalization", "method"));
		// the same key of another operator, or an unknown key, stays as it is
		assertEquals("attribute_name", OperatorMap.mapParameterName("com.solrevex.operator.preprocessing.filter.AttributeFilter", "attribute_name"));
		assertEquals("other", OperatorMap.mapParameterName(sorting, "other"));
	}
}
