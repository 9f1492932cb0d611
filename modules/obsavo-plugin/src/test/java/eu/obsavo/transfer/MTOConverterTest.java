/*
 * Round-trips a decision tree through MTOConverter. convert turns a TreeModel into a TreeModelMTO
 * that serialises to JSON, setNominalMappings rewrites an example set's nominal mappings from the
 * MTO, and convert with an example set rebuilds the tree. The main test calls setNominalMappings
 * on the input before rebuilding, so the rebuilt tree is read against the training value order.
 * The other tests pin down how binominal, polynominal and non-nominal attributes take a stored
 * value list, and how unknown split conditions fail.
 */
package eu.obsavo.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.learner.tree.ContainsSplitCondition;
import com.solrevex.operator.learner.tree.Edge;
import com.solrevex.operator.learner.tree.GreaterSplitCondition;
import com.solrevex.operator.learner.tree.LessEqualsSplitCondition;
import com.solrevex.operator.learner.tree.NominalSplitCondition;
import com.solrevex.operator.learner.tree.NotContainsSplitCondition;
import com.solrevex.operator.learner.tree.NumericalMissingSplitCondition;
import com.solrevex.operator.learner.tree.SplitCondition;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.tools.Ontology;

import eu.obsavo.transfer.model.TreeModelMTO;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * A tree learnt on the cluster travels as JSON and is rebuilt over the input example set, whose
 * nominal values must get the indices they had at training.
 */
class MTOConverterTest {

	/**
	 * Values are mapped in argument order, so their indices follow it, and play maps no before
	 * yes. The single row uses outlook index 0, temperature 20.5 and play index 1.
	 */
	private static ExampleSet exampleSet(String... outlookValues) {
		Attribute outlook = AttributeFactory.createAttribute("outlook", Ontology.POLYNOMINAL);
		for (String value : outlookValues) {
			outlook.getMapping().mapString(value);
		}
		Attribute play = AttributeFactory.createAttribute("play", Ontology.BINOMINAL);
		play.getMapping().mapString("no");
		play.getMapping().mapString("yes");
		return ExampleSets.from(outlook, AttributeFactory.createAttribute("temperature", Ontology.REAL), play)
				.addRow(new double[] { 0, 20.5, 1 }).build();
	}

	/**
	 * A leaf with its label and per-class counts, figures the JSON must carry back.
	 */
	private static Tree leaf(ExampleSet es, String label, int yes, int no) {
		Tree leaf = new Tree(es);
		leaf.setLeaf(label);
		leaf.addCount("yes", yes);
		leaf.addCount("no", no);
		return leaf;
	}

	/** The tree as text: label, counts (sorted) and each edge's condition, recursively. */
	private static String describe(Tree tree) {
		// A TreeMap sorts the counts, so the text does not depend on the map's iteration order.
		StringBuilder sb = new StringBuilder("[" + tree.getLabel() + " " + new TreeMap<>(tree.getCounterMap()));
		for (Iterator<Edge> it = tree.childIterator(); it.hasNext();) {
			Edge edge = it.next();
			SplitCondition condition = edge.getCondition();
			// The categories of contains and not-contains conditions are added as sorted sets, so
			// a lost category shows up in the comparison.
			String extra = condition instanceof ContainsSplitCondition ? " " + new java.util.TreeSet<>(((ContainsSplitCondition) condition).getCategories())
					: condition instanceof NotContainsSplitCondition ? " " + new java.util.TreeSet<>(((NotContainsSplitCondition) condition).getCategories()) : "";
			// The condition's class name is included, so a rebuilt condition of another type with
			// the same text still fails the comparison.
			sb.append(" {").append(condition.getClass().getSimpleName()).append(' ').append(condition).append(extra).append(" -> ")
					.append(describe(edge.getChild())).append('}');
		}
		return sb.append(']').toString();
	}

	@Test
	void treeModelTravelsAsJsonAndIsRebuiltOverTheInputExampleSet() {
		ExampleSet training = exampleSet("sunny", "rain", "overcast");
		Attribute outlook = training.getAttributes().get("outlook");
		Attribute temperature = training.getAttributes().get("temperature");
		// The tree uses nominal, less-equals, greater, numerical-missing, contains and
		// not-contains conditions.
		Tree root = new Tree(training);
		root.addChild(leaf(training, "yes", 4, 0), new NominalSplitCondition(outlook, "overcast"));
		Tree inner = new Tree(training);
		inner.addChild(leaf(training, "yes", 2, 1), new LessEqualsSplitCondition(temperature, 21.5));
		inner.addChild(leaf(training, "no", 0, 3), new GreaterSplitCondition(temperature, 21.5));
		inner.addChild(leaf(training, "no", 0, 1), new NumericalMissingSplitCondition(temperature));
		// Contains and not-contains conditions name the attribute by string; the others take the
		// Attribute itself.
		root.addChild(inner, new ContainsSplitCondition("outlook", new String[] { "sunny", "rain" }));
		root.addChild(leaf(training, "no", 1, 2), new NotContainsSplitCondition("outlook", new String[] { "overcast" }));

		// Only the JSON string crosses over, and the MTO is parsed back from it.
		String json = MTOConverter.convert(new TreeModel(training, root)).toJson();
		TreeModelMTO mto = TransferObject.fromJson(json, TreeModelMTO.class);

		// the input table came back from Hive with its values in another order
		ExampleSet input = exampleSet("overcast", "sunny", "rain");
		// Worked example: the input maps overcast, sunny and rain to 0, 1 and 2. After this call
		// the order is the training one: sunny, rain, overcast.
		MTOConverter.setNominalMappings(mto, input);
		assertEquals(Arrays.asList("sunny", "rain", "overcast"), input.getAttributes().get("outlook").getMapping().getValues());

		TreeModel rebuilt = MTOConverter.convert(mto, input);
		// Compared as text, so labels, counts and conditions must all survive the trip.
		assertEquals(describe(root), describe(rebuilt.getRoot()));
	}

	@Test
	void binominalMappingTakesTwoValuesOrATrailingNull() {
		ExampleSet es = exampleSet("a");
		Attribute play = es.getAttributes().get("play");

		// The list yes, no swaps the mapping built in exampleSet: yes becomes the negative value
		// and no the positive one.
		MTOConverter.setNominalMappings(new TreeModelMTO(null, Map.of("play", List.of("yes", "no"))), es);
		NominalMapping swapped = play.getMapping();
		// The replaced mapping is still binominal.
		assertTrue(swapped instanceof BinominalMapping);
		assertEquals("yes", swapped.getNegativeString());
		assertEquals("no", swapped.getPositiveString());

		// A trailing null as third entry is accepted and leaves two values.
		MTOConverter.setNominalMappings(new TreeModelMTO(null, Map.of("play", Arrays.asList("no", "yes", null))), es);
		assertEquals("no", play.getMapping().getNegativeString());
		assertEquals("yes", play.getMapping().getPositiveString());

		// A third real value is rejected, and so is a single value.
		assertThrows(IllegalArgumentException.class,
				() -> MTOConverter.setNominalMappings(new TreeModelMTO(null, Map.of("play", List.of("no", "yes", "maybe"))), es));
		assertThrows(IllegalArgumentException.class,
				() -> MTOConverter.setNominalMappings(new TreeModelMTO(null, Map.of("play", List.of("yes"))), es));
	}

	@Test
	void polynominalValuesKeepTheirIndicesAndOtherAttributesStayAsTheyAre() {
		ExampleSet es = exampleSet("x", "y");
		Attribute outlook = es.getAttributes().get("outlook");
		Attribute temperature = es.getAttributes().get("temperature");
		NominalMapping playBefore = es.getAttributes().get("play").getMapping();

		// Null entries keep their slot: rain keeps index 2 although the list holds only two real
		// values.
		MTOConverter.setNominalMappings(new TreeModelMTO(null,
				Map.of("outlook", Arrays.asList("sunny", null, "rain"), "temperature", List.of("hot", "cold"))), es);

		assertEquals(0, outlook.getMapping().getIndex("sunny"));
		assertEquals(2, outlook.getMapping().getIndex("rain"));
		// Values missing from the stored list, such as x, are gone from the mapping.
		assertEquals(-1, outlook.getMapping().getIndex("x"));
		// An entry for a non-nominal attribute is ignored, and the attribute stays numeric.
		assertFalse(temperature.isNominal());
		// An attribute without an entry keeps the very same mapping object.
		assertSame(playBefore, es.getAttributes().get("play").getMapping());
	}

	@Test
	void splitConditionsOutsideTheKnownTypes() {
		// A null split condition converts to null rather than failing.
		assertNull(MTOConverter.convert((eu.obsavo.transfer.model.SplitConditionTO) null, exampleSet()));
		// An anonymous subclass is none of the known condition types, so converting it must throw
		// IllegalArgumentException.
		SplitCondition foreign = new SplitCondition("temperature") {
			private static final long serialVersionUID = 1L;
		};
		assertThrows(IllegalArgumentException.class, () -> MTOConverter.convert(foreign));
	}
}
