/*
 * Wraps a table named src as a Hive example set, applies a tree model and a cluster model through
 * HiveGeneralModelApplier, and compares the first statement it generates with one rebuilt from the
 * same helpers. The expected statement creates a view that selects the input columns plus the
 * model outputs. Those outputs come from a lateral view over the apply_model template, which is
 * given the quoted model path, an array of quoted attribute names, a class list and the attribute
 * list.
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
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveExampleTable;
import eu.obsavo.datahandler.hive.udf.GenericUDTFApplyModel;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The general applier scores any prediction or cluster model with the model's own code through the apply_model
 * table function; what it returns is told by the class list.
 */
class HiveGeneralModelApplierTest {

	@Test
	void classificationReturnsThePredictionAndTheConfidencesOfTheClassesInMappingOrder() {
		Attribute age = AttributeFactory.createAttribute("age", Ontology.REAL);
		Attribute play = AttributeFactory.createAttribute("play", Ontology.NOMINAL);
		play.getMapping().mapString("yes");
		play.getMapping().mapString("no");
		ExampleSet set = ExampleSets.from(age, play).build();
		set.getAttributes().setSpecialAttribute(play, Attributes.LABEL_NAME);
		// The table's columns are the same attribute objects as the set's, so the expected lists
		// can be built from hes.getAttributes().
		HadoopExampleSet hes = new HadoopExampleSet(new HiveExampleTable("src", Arrays.asList(age, play), true), set.getAttributes(), null);

		// The model path is passed unquoted and appears in the template wrapped in single quotes.
		String statement = new HiveGeneralModelApplier().generateApplyStatements(null, new TreeModel(set, new Tree(set)), "hdfs://nn/m", hes, "res").get(0);

		String attributes = ObsavoTools.getAttributeList(hes.getAttributes());
		String apply = ObsavoUDFRepository.getTemplateString(GenericUDTFApplyModel.class, "'hdfs://nn/m'",
				"array(" + ObsavoTools.getAttributeList(hes.getAttributes(), "'", false) + ")", "2,'yes','no'", attributes);
		String outputs = "prediction_play,confidence_yes,confidence_no";
		assertEquals("CREATE VIEW res AS SELECT " + attributes + ", " + outputs + " FROM src t LATERAL VIEW " + apply + " tmp AS " + outputs, statement);
	}

	@Test
	void clusteringReturnsTheCluster() {
		Attribute age = AttributeFactory.createAttribute("age", Ontology.REAL);
		ExampleSet set = ExampleSets.from(age).build();
		HadoopExampleSet hes = new HadoopExampleSet(new HiveExampleTable("src", Arrays.asList(age), true), set.getAttributes(), null);

		String statement = new HiveGeneralModelApplier().generateApplyStatements(null, new ClusterModel(set, 3, false), "hdfs://nn/m", hes, "res").get(0);

		String attributes = ObsavoTools.getAttributeList(hes.getAttributes());
		String apply = ObsavoUDFRepository.getTemplateString(GenericUDTFApplyModel.class, "'hdfs://nn/m'",
				"array(" + ObsavoTools.getAttributeList(hes.getAttributes(), "'", false) + ")", "-1", attributes);
		assertEquals("CREATE VIEW res AS SELECT " + attributes + ", cluster FROM src t LATERAL VIEW " + apply + " tmp AS cluster", statement);
	}
}
