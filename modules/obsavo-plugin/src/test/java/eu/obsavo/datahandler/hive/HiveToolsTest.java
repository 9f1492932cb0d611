package eu.obsavo.datahandler.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * The filter check parses the expression inside a SELECT with Hive's own parser.
 */
class HiveToolsTest {

	@Test
	void badExpressionGivesTheParserMessage() {
		assertEquals(HiveTools.NO_PARSE_ERROR, HiveTools.parse("SELECT * FROM TAB WHERE a > 1 AND b = 'x'"));
		String error = HiveTools.parse("SELECT * FROM TAB WHERE a > AND");
		assertNotEquals(HiveTools.NO_PARSE_ERROR, error);
		assertEquals(true, error.contains("line 1"), error);
	}
}
