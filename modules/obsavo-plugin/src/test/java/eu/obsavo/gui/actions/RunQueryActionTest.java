package eu.obsavo.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * "Run all statements" of the Hadoop Data view's query tab runs the editor's statements one by
 * one; only a last statement that is a query has rows to show.
 */
class RunQueryActionTest {

	@Test
	void scriptRunsStatementByStatementAndOnlyAQueryShowsRows() {
		List<String> statements = RunQueryAction.splitStatements(
				"CREATE TABLE t (a INT);\n INSERT INTO t VALUES (1) ;;\n with x as (select a from t) select * from x;\n");
		assertEquals(List.of("CREATE TABLE t (a INT)", "INSERT INTO t VALUES (1)", "with x as (select a from t) select * from x"),
				statements);
		assertTrue(RunQueryAction.isQuery(statements.get(2)));
		assertTrue(RunQueryAction.isQuery("  SELECT 1"));
		assertFalse(RunQueryAction.isQuery(statements.get(0)));
	}
}
