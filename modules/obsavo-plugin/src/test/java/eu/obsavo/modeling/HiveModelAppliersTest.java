/*
 * Checks the map of generated column names to roles that ModelAppliers gives for prediction and
 * cluster models, and the exact view HiveNoiseModelApplier writes for numeric and nominal noise.
 * The set helper builds example sets from bare attributes, and the label role is assigned
 * afterwards. The expected SQL is built with the same number formatting and UDF template helpers
 * the appliers use, so the test does not fix how doubles are printed.
 */
package eu.obsavo.modeling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.operator.preprocessing.NoiseModel;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveExampleTable;
import eu.obsavo.datahandler.hive.udf.GenericUDFGaussianRandom;
import eu.obsavo.datahandler.hive.udf.GenericUDFNth;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The columns every applier adds for a model (names and roles), and the view of the noise model applier.
 */
class HiveModelAppliersTest {

	/**
	 * Builds an example set without rows from the given attributes.
	 */
	private static ExampleSet set(Attribute... attributes) {
		return ExampleSets.from(attributes).build();
	}

	@Test
	void predictionModelAddsCanonicalPredictionAndOneConfidencePerClassInMappingOrder() {
		Attribute label = AttributeFactory.createAttribute("Will Play", Ontology.NOMINAL);
		label.getMapping().mapString("Yes");
		label.getMapping().mapString("No");
		ExampleSet training = set(AttributeFactory.createAttribute("age", Ontology.REAL), label);
		training.getAttributes().setSpecialAttribute(label, Attributes.LABEL_NAME);

		Map<String, String> expected = new LinkedHashMap<>();
		// Column names are lower-cased with spaces turned into underscores, while confidence roles
		// keep the class's case: "Will Play" gives prediction_will_play, and "Yes" gives the
		// column confidence_yes with the role confidence_Yes.
		expected.put("prediction_will_play", Attributes.PREDICTION_NAME);
		expected.put("confidence_yes", "confidence_Yes");
		expected.put("confidence_no", "confidence_No");
		Map<String, String> roles = ModelAppliers.getGeneratedRolesForModel(null, new TreeModel(training, new Tree(training)));
		assertEquals(expected, roles);
		// Map equality ignores order, so the key lists are also compared to fix mapping order.
		assertEquals(Arrays.asList(expected.keySet().toArray()), Arrays.asList(roles.keySet().toArray()));
	}

	@Test
	void clusterModelAddsTheClusterOrTheLabelColumn() {
		ExampleSet training = set(AttributeFactory.createAttribute("age", Ontology.REAL));
		// The last ClusterModel argument picks the column: false adds cluster with the cluster
		// role, true adds label with the label role.
		assertEquals(Collections.singletonMap("cluster", "cluster"),
				ModelAppliers.getGeneratedRolesForModel(null, new ClusterModel(training, 2, false)));
		assertEquals(Collections.singletonMap("label", Attributes.LABEL_NAME),
				ModelAppliers.getGeneratedRolesForModel(null, new ClusterModel(training, 2, true)));
	}

	@Test
	void noiseViewAddsGaussianNoiseToCoveredAttributesAndLabelAndCreatesRandomAttributes() throws Exception {
		Attribute age = AttributeFactory.createAttribute("age", Ontology.REAL);
		Attribute income = AttributeFactory.createAttribute("income", Ontology.REAL);
		Attribute city = AttributeFactory.createAttribute("city", Ontology.NOMINAL);
		Attribute label = AttributeFactory.createAttribute("target", Ontology.REAL);
		ExampleSet input = set(age, income, city, label);
		input.getAttributes().setSpecialAttribute(label, Attributes.LABEL_NAME);
		// The model covers age and the label only (two rows give the label range 10).
		ExampleSet covered = ExampleSets.from(age, label).addRow(new double[]{1, 2}).addRow(new double[]{3, 12}).build();
		covered.getAttributes().setSpecialAttribute(label, Attributes.LABEL_NAME);
		List<String[]> noises = Collections.singletonList(new String[]{"age", "0.5"});
		// The expected SQL uses these values as follows: 0.5 is the noise for age, 0.2 is the
		// label noise scaled by the label range, 3 and 2 are the offset and factor for the new
		// attributes, and random and random1 are their names.
		NoiseModel model = new NoiseModel(covered, new RandomGenerator(1), noises, 0.1, 0.2, 3, 2, new String[]{"random", "random1"});

		List<Attribute> columns = Arrays.asList(age, income, city, label);
		HadoopExampleSet hes = new HadoopExampleSet(new HiveExampleTable("src", columns, true), input.getAttributes(), null);
		List<String> statements = new HiveNoiseModelApplier().generateApplyStatements(null, model, hes, "res", Collections.emptyMap());

		String gaussian = ObsavoUDFRepository.getTemplateString(GenericUDFGaussianRandom.class);
		// Label noise is scaled by the range of the covered label values, 0.2 * (12 - 2) = 2.
		// Income and city are not covered, so they pass through unchanged, and each random
		// attribute is 3 + 2 * gaussian.
		assertEquals(Collections.singletonList("CREATE VIEW res AS SELECT age+" + ObsavoTools.formatHiveDouble(0.5) + "*" + gaussian + " AS age, income, city, "
				+ "target+" + ObsavoTools.formatHiveDouble(0.2 * 10) + "*" + gaussian + " AS target, "
				+ ObsavoTools.formatHiveDouble(3) + "+" + ObsavoTools.formatHiveDouble(2) + "*" + gaussian + " AS random, "
				+ ObsavoTools.formatHiveDouble(3) + "+" + ObsavoTools.formatHiveDouble(2) + "*" + gaussian + " AS random1 FROM src"), statements);
	}

	@Test
	void nominalLabelNoiseReplacesTheLabelByARandomClassWithTheNoiseProbability() throws Exception {
		Attribute label = AttributeFactory.createAttribute("play", Ontology.NOMINAL);
		label.getMapping().mapString("yes");
		label.getMapping().mapString("no");
		ExampleSet input = set(label);
		input.getAttributes().setSpecialAttribute(label, Attributes.LABEL_NAME);
		// A nominal label with noise 0.3 and no attribute noises or random attributes.
		NoiseModel model = new NoiseModel(input, new RandomGenerator(1), Collections.emptyList(), 0, 0.3, 0, 1, new String[0]);

		HadoopExampleSet hes = new HadoopExampleSet(new HiveExampleTable("src", Collections.singletonList(label), true), input.getAttributes(), null);
		String statement = new HiveNoiseModelApplier().generateApplyStatements(null, model, hes, "res", Collections.emptyMap()).get(0);

		// With probability 0.3 the label is replaced by the class at index FLOOR(rand()*2), which
		// is 0 or 1 and picks from yes and no; otherwise play is kept.
		assertEquals("CREATE VIEW res AS SELECT IF(rand()<" + ObsavoTools.formatHiveDouble(0.3) + ", "
				+ ObsavoUDFRepository.getTemplateString(GenericUDFNth.class, "CAST(FLOOR(rand()*2) AS INT)", "'yes'", "'no'")
				+ ", play) AS play FROM src", statement);
	}
}
