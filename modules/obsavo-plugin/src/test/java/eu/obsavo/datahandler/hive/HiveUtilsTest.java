/*
 * Checks that HiveUtils writes roles, binominal values and annotations into Hive COMMENT clauses
 * that can be read back. Each test builds a clause and strips it to the text Hive would store, via
 * stored. It then expects the reading methods to return the original values, and to return empty
 * results for foreign or null comments.
 */
package eu.obsavo.datahandler.hive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.operator.Annotations;
import com.solrevex.tools.Ontology;

import org.junit.jupiter.api.Test;

/**
 * Roles, binominal values and annotations survive the trip through Hive comments; the comment text
 * Hive gives back is the statement's literal without its quotes and escapes.
 */
class HiveUtilsTest {

	/**
	 * What Hive stores for a literal '...' of a statement.
	 */
	private static String stored(String literal) {
		// Drops the enclosing quotes, then unescapes \' before \\; for example 'it\'s' becomes
		// it's.
		return literal.substring(1, literal.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
	}

	@Test
	void columnCommentKeepsRoleAndBinominalValues() {
		Attribute attribute = AttributeFactory.createAttribute("answer", Ontology.BINOMINAL);
		BinominalMapping mapping = new BinominalMapping();
		// An apostrophe, double quotes and a comma in one value exercise the statement escaping as
		// well as the value separator inside the comment.
		mapping.setMapping("it's \"no\", really", 0);
		mapping.setMapping("yes", 1);
		attribute.setMapping(mapping);

		String clause = HiveUtils.createHiveComment(attribute, "label");
		assertTrue(clause.startsWith(" COMMENT '"), clause);
		// After " COMMENT " the clause is the quoted literal that stored expects.
		String comment = stored(clause.substring(" COMMENT ".length()));

		assertEquals("label", HiveUtils.getRoleFromComment(comment));
		assertTrue(HiveUtils.isBinominalInComment(comment));
		assertArrayEquals(new String[] { "it's \"no\", really", "yes" }, HiveUtils.getBinominalValuesFromComment(comment));

		Attribute regular = AttributeFactory.createAttribute("x", Ontology.REAL);
		// A regular attribute without a role gets no COMMENT clause at all.
		assertEquals("", HiveUtils.createHiveComment(regular, null));
		// Text not written by createHiveComment yields no role.
		assertNull(HiveUtils.getRoleFromComment("a comment of someone else"));
		assertFalse(HiveUtils.isBinominalInComment(null));
	}

	/** A binominal attribute without values (a learner's new flag) stays binominal but gets no mapping of empty values. */
	@Test
	void binominalWithoutValuesHasNoValuesInItsComment() {
		Attribute flag = AttributeFactory.createAttribute("outlier", Ontology.BINOMINAL);
		// No mapping is set, so the attribute has no values to write.
		String comment = stored(HiveUtils.createHiveComment(flag, "outlier").substring(" COMMENT ".length()));

		assertTrue(HiveUtils.isBinominalInComment(comment));
		assertNull(HiveUtils.getBinominalValuesFromComment(comment));
	}

	@Test
	void tableCommentKeepsAnnotations() {
		Annotations annotations = new Annotations();
		// Backslashes and an apostrophe, then a newline on the next line, must all survive the
		// write and read-back.
		annotations.setAnnotation("Source", "C:\\data\\it's.csv");
		annotations.setAnnotation("Comment", "line 1\nline 2");

		Annotations back = HiveUtils.getAnnotationsFromComment(stored(HiveUtils.getAnnotationsComment(annotations)));
		assertEquals("C:\\data\\it's.csv", back.getAnnotation("Source"));
		assertEquals("line 1\nline 2", back.getAnnotation("Comment"));

		assertTrue(HiveUtils.getAnnotationsFromComment("a comment of someone else").isEmpty());
		assertTrue(HiveUtils.getAnnotationsFromComment(null).isEmpty());
	}
}
