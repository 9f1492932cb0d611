/*
 * Compares the single aggregate query HiveAbsoluteError builds over a scored table whose label,
 * prediction and weight columns are price, prediction_price and w. An inner select renames them to
 * label, predicted_label and weight. The two boolean flags are both false in one test and both
 * true in the other, which switches weighting and the filtering of undefined rows together.
 */
package eu.obsavo.modeling.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveExampleTable;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A simple criterion is computed by one Hive aggregate over the label, prediction and weight columns: the count
 * (or weight sum), the sum and the sum of squares of the deviation, and the rows where it is undefined.
 */
class HiveSimpleCriterionTest {

	private static HadoopExampleSet scored() {
		Attribute label = AttributeFactory.createAttribute("price", Ontology.REAL);
		Attribute prediction = AttributeFactory.createAttribute("prediction_price", Ontology.REAL);
		Attribute weight = AttributeFactory.createAttribute("w", Ontology.REAL);
		ExampleSet set = ExampleSets.from(label, prediction, weight).build();
		set.getAttributes().setSpecialAttribute(label, Attributes.LABEL_NAME);
		set.getAttributes().setSpecialAttribute(prediction, Attributes.PREDICTION_NAME);
		set.getAttributes().setSpecialAttribute(weight, Attributes.WEIGHT_NAME);
		return new HadoopExampleSet(new HiveExampleTable("scored", Arrays.asList(label, prediction, weight), true), set.getAttributes(), null);
	}

	@Test
	void unweightedQueryCountsRowsAndKeepsUndefinedOnesToBeDetected() {
		// Unweighted, the first column counts every row, the last counts rows where label or
		// prediction is null, and no WHERE clause is added.
		assertEquals("SELECT count(*), sum(abs(label-predicted_label)), sum(pow((label-predicted_label),2)), "
						+ "sum(if(label IS NULL OR predicted_label IS NULL,1,0)) FROM "
						+ "(SELECT price AS label, prediction_price AS predicted_label FROM scored) t ",
				new HiveAbsoluteError().getQuery(scored(), false, false));
	}

	@Test
	void weightedQuerySumsWeightsAndSkipsUndefinedRows() {
		// Weighted, the deviation is multiplied by weight before squaring, so the third sum adds
		// (deviation*weight)^2. The null count stays in the select even though the WHERE clause
		// removes those rows.
		assertEquals("SELECT sum(weight), sum(abs(label-predicted_label)*weight), sum(pow((label-predicted_label)*weight,2)), "
						+ "sum(if(label IS NULL OR predicted_label IS NULL,1,0)) FROM "
						+ "(SELECT price AS label, prediction_price AS predicted_label, w AS weight FROM scored) t "
						+ "WHERE NOT (label IS NULL OR predicted_label IS NULL)",
				new HiveAbsoluteError().getQuery(scored(), true, true));
	}
}
