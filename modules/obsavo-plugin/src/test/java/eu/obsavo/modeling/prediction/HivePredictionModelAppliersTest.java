/*
 * Builds a training set with an age attribute and a Play label, wraps it as a Hive table named
 * src, and checks the statements the tree and naive Bayes appliers produce. Tree models are built
 * by hand with one split at age 30. In the expected SQL each root-to-leaf path becomes a CASE
 * branch for the prediction and, for a nominal label, for one confidence column per class holding
 * the leaf's relative frequency. Naive Bayes gives two views: the first computes a confidence
 * array with a UDF that reads the model file, and the second picks the most confident class.
 */
package eu.obsavo.modeling.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.LessEqualsSplitCondition;
import com.solrevex.operator.learner.tree.GreaterSplitCondition;
import com.solrevex.operator.learner.tree.SplitCondition;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveExampleTable;
import eu.obsavo.datahandler.hive.udf.GenericUDFMaxIndex;
import eu.obsavo.datahandler.hive.udf.GenericUDFNth;
import eu.obsavo.datahandler.hive.udf.GenericUDFScoreNaiveBayes;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Hive appliers of prediction models turn the model into the view that scores the example set: the input
 * columns, "prediction_&lt;label&gt;" and one confidence column per class.
 */
class HivePredictionModelAppliersTest {

	/**
	 * labelType is an Ontology type, and only a nominal label gets the classes yes and no mapped.
	 */
	private static ExampleSet trainingSet(int labelType) {
		Attribute age = AttributeFactory.createAttribute("age", Ontology.REAL);
		Attribute play = AttributeFactory.createAttribute("Play", labelType);
		if (labelType == Ontology.NOMINAL) {
			play.getMapping().mapString("yes");
			play.getMapping().mapString("no");
		}
		ExampleSet set = ExampleSets.from(age, play).build();
		set.getAttributes().setSpecialAttribute(play, Attributes.LABEL_NAME);
		return set;
	}

	private static HadoopExampleSet source(ExampleSet set) {
		// The Hive table holds only age and the label, in that order.
		List<Attribute> attributes = Arrays.asList(set.getAttributes().get("age"), set.getAttributes().getLabel());
		return new HadoopExampleSet(new HiveExampleTable("src", attributes, true), set.getAttributes(), null);
	}

	/** age <= 30: "yes" (yes 3, no 1); age > 30: "no" (no 2). */
	private static TreeModel tree(ExampleSet set, String leftLabel, String rightLabel) {
		Tree root = new Tree(set);
		Tree left = new Tree(set);
		// The leaf labels are parameters, so the same tree serves the nominal tests with yes and
		// no and the regression test with 2.5 and 7.
		left.setLeaf(leftLabel);
		left.addCount("yes", 3);
		left.addCount("no", 1);
		Tree right = new Tree(set);
		right.setLeaf(rightLabel);
		right.addCount("no", 2);
		root.addChild(left, new LessEqualsSplitCondition(set.getAttributes().get("age"), 30));
		root.addChild(right, new GreaterSplitCondition(set.getAttributes().get("age"), 30));
		return new TreeModel(set, root);
	}

	@Test
	void treeBecomesOneCasePerPathWithLeafFrequenciesAsConfidences() throws Exception {
		ExampleSet set = trainingSet(Ontology.NOMINAL);
		HadoopExampleSet hes = source(set);
		List<String> statements = new HiveTreeModelApplier().generateApplyStatements(null, tree(set, "yes", "no"), hes, "res", Collections.emptyMap());

		String left = "(age <= " + ObsavoTools.formatHiveDouble(30) + ")";
		String right = "(age > " + ObsavoTools.formatHiveDouble(30) + ")";
		// Confidences come from the leaf counts: the left leaf's 3 yes and 1 no give 0.75 and
		// 0.25, and the right leaf's 2 no give 1 and 0. The prediction column is lower-cased to
		// prediction_play, and confidence_no comes before confidence_yes.
		assertEquals(Collections.singletonList("CREATE VIEW res AS SELECT " + ObsavoTools.getAttributeList(hes.getAttributes())
				+ ", CASE WHEN " + left + " THEN 'yes' WHEN " + right + " THEN 'no' END AS prediction_play"
				+ ", CASE WHEN " + left + " THEN " + ObsavoTools.formatHiveDouble(0.25) + " WHEN " + right + " THEN " + ObsavoTools.formatHiveDouble(1) + " END AS confidence_no"
				+ ", CASE WHEN " + left + " THEN " + ObsavoTools.formatHiveDouble(0.75) + " WHEN " + right + " THEN " + ObsavoTools.formatHiveDouble(0) + " END AS confidence_yes"
				+ " FROM src"), statements);
	}

	@Test
	void regressionTreePredictsTheLeafValueWithoutConfidences() throws Exception {
		ExampleSet set = trainingSet(Ontology.REAL);
		HadoopExampleSet hes = source(set);
		String statement = new HiveTreeModelApplier().generateApplyStatements(null, tree(set, "2.5", "7"), hes, "res", Collections.emptyMap()).get(0);

		// A numeric label leaves only the prediction CASE, with each leaf label written as a Hive
		// double.
		assertEquals("CREATE VIEW res AS SELECT " + ObsavoTools.getAttributeList(hes.getAttributes())
				+ ", CASE WHEN (age <= " + ObsavoTools.formatHiveDouble(30) + ") THEN " + ObsavoTools.formatHiveDouble(2.5)
				+ " WHEN (age > " + ObsavoTools.formatHiveDouble(30) + ") THEN " + ObsavoTools.formatHiveDouble(7) + " END AS prediction_play FROM src", statement);
	}

	@Test
	void treeWithASplitHiveCannotExpressIsRejected() {
		ExampleSet set = trainingSet(Ontology.NOMINAL);
		Tree root = new Tree(set);
		Tree leaf = new Tree(set);
		leaf.setLeaf("yes");
		// This anonymous split condition is neither a less-equals nor a greater split, and the
		// applier rejects it with an OperatorException.
		root.addChild(leaf, new SplitCondition("age") {
			private static final long serialVersionUID = 1L;
		});
		assertThrows(OperatorException.class, () -> new HiveTreeModelApplier()
				.generateApplyStatements(null, new TreeModel(set, root), source(set), "res", Collections.emptyMap()));
	}

	@Test
	void naiveBayesScoresWithTheModelFileAndPredictsTheMostConfidentClass() {
		ExampleSet set = trainingSet(Ontology.NOMINAL);
		HadoopExampleSet hes = source(set);
		HiveNaiveBayesLearner.HiveSimpleDistributionModelSkeleton skeleton = new HiveNaiveBayesLearner.HiveSimpleDistributionModelSkeleton();
		// Only the class name, the class values in order and the attribute names are set; the
		// expected UDF call uses the column age even though the skeleton lists "Age".
		skeleton.className = "Play";
		skeleton.classValues = new String[]{"yes", "no"};
		skeleton.attributeNames = new String[]{"Age"};

		List<String> statements = new HiveDistributionModelApplier().generateApplyStatements(null, skeleton, "hdfs://nn/tmp/model", hes, "scores", "res");

		String attributes = ObsavoTools.getAttributeList(hes.getAttributes());
		// The alias for the confidence array is made unique against the existing attribute names,
		// so the expected SQL derives it the same way.
		String confidences = ObsavoTools.newUniqueAlias("confidences", hes.getAttributes());
		// The index of the largest confidence picks among 'yes','no' in skeleton order, so index 0
		// means yes.
		String prediction = ObsavoUDFRepository.getTemplateString(GenericUDFNth.class,
				ObsavoUDFRepository.getTemplateString(GenericUDFMaxIndex.class, confidences + "[0]," + confidences + "[1]"), "'yes','no'");
		// The second view reads from the first view, scores, and spreads the array into one
		// confidence column per class in skeleton order.
		assertEquals(Arrays.asList(
				"CREATE VIEW scores AS SELECT " + attributes + ", "
						+ ObsavoUDFRepository.getTemplateString(GenericUDFScoreNaiveBayes.class, "'hdfs://nn/tmp/model'", "age")
						+ " AS " + confidences + " FROM src",
				"CREATE VIEW res AS SELECT " + attributes + ", " + prediction + " AS prediction_play, "
						+ confidences + "[0] AS confidence_yes, " + confidences + "[1] AS confidence_no FROM scores"), statements);
	}
}
