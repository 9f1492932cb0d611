package eu.obsavo;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for the nominal mappings of the attributes of Hive data, whose values are known only when read.
 */
public final class ObsavoNominalTools {

	private ObsavoNominalTools() {
	}

	/**
	 * Gives the attribute its own copy of its mapping, so adding values leaves other attributes sharing it alone.
	 *
	 * @return the attribute
	 */
	public static Attribute cloneNominalMapping(Attribute attribute) {
		attribute.setMapping((NominalMapping) attribute.getMapping().clone());
		return attribute;
	}

	/**
	 * Gives the attribute a new empty mapping of the same kind.
	 *
	 * @return the attribute
	 */
	public static Attribute clearNominalMapping(Attribute attribute) {
		attribute.setMapping(attribute.getMapping() instanceof BinominalMapping ? new BinominalMapping() : new PolynominalMapping());
		return attribute;
	}

	/** Empties the mappings of the nominal attributes that are not binominal (a null set is left alone). */
	public static void keepOnlyBinominalMappings(ExampleSet exampleSet) {
		if (exampleSet == null) {
			return;
		}
		Iterator<Attribute> attributes = exampleSet.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			if (attribute.isNominal() && !(attribute.getMapping() instanceof BinominalMapping)) {
				clearNominalMapping(attribute);
			}
		}
	}

	/**
	 * The values of all mappings together. Two values at most give a binominal mapping keeping the first mapping's
	 * negative and positive value; more give a polynominal mapping with all values in order.
	 */
	public static NominalMapping mergeBinominalMappings(BinominalMapping first, BinominalMapping... others) {
		Set<String> values = new LinkedHashSet<>();
		addValues(values, first);
		for (BinominalMapping other : others) {
			addValues(values, other);
		}
		if (values.size() > 2) {
			PolynominalMapping merged = new PolynominalMapping();
			values.forEach(merged::mapString);
			return merged;
		}
		BinominalMapping merged = new BinominalMapping();
		values.forEach(merged::mapString);
		return merged;
	}

	private static void addValues(Set<String> values, BinominalMapping mapping) {
		if (mapping != null) {
			for (String value : new String[]{mapping.getNegativeString(), mapping.getPositiveString()}) {
				if (value != null) {
					values.add(value);
				}
			}
		}
	}

	/**
	 * The binominal mapping of an attribute whose values are not known yet, read from the distinct values of its
	 * column in Hive: in sorted order, the first is the negative and the second the positive value.
	 *
	 * @param assignToAttribute whether the attribute of the set gets the mapping
	 * @param failOnMoreValues whether more than two values are an error (else the first two are used)
	 */
	public static BinominalMapping exploreBinominalMapping(ObsavoOperator op, HadoopExampleSet hes, String attributeName,
			boolean assignToAttribute, boolean failOnMoreValues) throws OperatorException {
		List<String> values = new ArrayList<>(op.getHiveHandler().getDistinctRows(hes.getUdfDependencies(), op,
				HadoopExampleSet.getTableName(hes), attributeName));
		values.removeIf(v -> v == null);
		Collections.sort(values);
		if (failOnMoreValues && values.size() > 2) {
			throw new UserError(op, 118, attributeName, values.size(), 2);
		}
		BinominalMapping mapping = new BinominalMapping();
		for (int i = 0; i < Math.min(2, values.size()); i++) {
			mapping.setMapping(values.get(i), i);
		}
		if (assignToAttribute) {
			hes.getAttributes().get(attributeName).setMapping(mapping);
		}
		return mapping;
	}
}
