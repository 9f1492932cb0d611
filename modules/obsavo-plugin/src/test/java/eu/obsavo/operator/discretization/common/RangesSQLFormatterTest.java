/*
 * Checks how value ranges become SQL: equal-width ranges from generateRanges, frequency bins read
 * from a grouped result set by createFrequencyBins, and the label expression each RangeLabel type
 * emits. A RangesSQLFormatter pairs a source column, a target column name, a label and its ranges.
 * createSQLViewStatement and createSQLSelectStatement place one CASE expression per formatter
 * after SELECT *. Every comparison casts both the column and the bound to DOUBLE and prints bounds
 * with eight decimals.
 */
package eu.obsavo.operator.discretization.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Discretization builds its bins as ranges and renders them as one CASE column per attribute in a
 * view over the input table; bins never overlap and the outer ones are open.
 */
class RangesSQLFormatterTest {

	/**
	 * The cast source column exactly as it appears in each expected WHEN clause for age.
	 */
	private static final String C = "CAST (age as DOUBLE)";

	@Test
	void equalWidthBinsBecomeAViewWithACaseColumn() {
		// Worked example: 0 to 10 in 4 bins gives a width of 2.5, so the inner bounds are 2.5, 5.0
		// and 7.5. The first bin has only an upper test and the last only a lower one.
		Range[] ranges = DiscretizationAlgorithms.generateRanges(0, 10, 4).toArray(new Range[0]);
		// getType accepts names in any case, as Short here and INTERVAL below show. With four
		// ranges the short labels are range1 to range4.
		RangesSQLFormatter formatter = new RangesSQLFormatter("age", "age_bin",
				RangeLabel.TYPE.getType("Short").createDiscretizationLabel(ranges, null), ranges);

		assertEquals("CREATE VIEW binned AS SELECT *, CASE "
				+ "WHEN " + C + " <= CAST (2.50000000 as DOUBLE) THEN 'range1' "
				+ "WHEN " + C + " > CAST (2.50000000 as DOUBLE) AND " + C + " <= CAST (5.00000000 as DOUBLE) THEN 'range2' "
				+ "WHEN " + C + " > CAST (5.00000000 as DOUBLE) AND " + C + " <= CAST (7.50000000 as DOUBLE) THEN 'range3' "
				+ "WHEN " + C + " > CAST (7.50000000 as DOUBLE) THEN 'range4' "
				+ "END AS age_bin FROM people", RangesSQLFormatter.createSQLViewStatement("binned", "people", List.of(formatter)));
	}

	@Test
	void singleBinAndSelectWithSeveralColumns() {
		// A zero-width interval still yields one range. Both of its ends are open, so its CASE
		// only tests for a non-null value.
		List<Range> one = DiscretizationAlgorithms.generateRanges(3, 3, 1);
		assertEquals(1, one.size());
		RangesSQLFormatter all = new RangesSQLFormatter("age", "a", new RangeLabel.StaticLabel("'any'"), one.toArray(new Range[0]));
		// This four-argument Range renders as BETWEEN, with both bounds inclusive, instead of the
		// greater-than and less-or-equal pairs. A static label is written verbatim, so 1 stays
		// unquoted while 'any' keeps its quotes.
		RangesSQLFormatter between = new RangesSQLFormatter("w", "b", new RangeLabel.StaticLabel(1), new Range(1, 0.0, 1.0, true));
		// Formatters are joined in list order with a comma and no space.
		assertEquals("SELECT *, CASE WHEN " + C + " IS NOT NULL THEN 'any' END AS a,"
				+ "CASE WHEN CAST (w as DOUBLE) BETWEEN CAST (0.00000000 as DOUBLE) AND CAST (1.00000000 as DOUBLE) THEN 1 END AS b FROM t",
				RangesSQLFormatter.createSQLSelectStatement("t", List.of(all, between)));
	}

	@Test
	void frequencyBinsMergeRowsUntilABinIsFull() throws Exception {
		// value, count: the sorted groups of the column
		ResultSet groups = groups(new double[][] { { 1, 2 }, { 2, 1 }, { 3, 3 }, { 4, -1 }, { 5, 2 }, { 6, 1 } });

		// Expected trace: the first bin closes at value 2 and takes it as its upper bound. Value 3
		// alone closes the second bin, and the remaining rows fall into the last one. The outer
		// bounds become infinities.
		List<Range> ranges = DiscretizationAlgorithms.createFrequencyBins(3, 3, groups, 2, 1);
		// 1 and 2 fill the first bin (boundary its largest value, so 2 stays in it), 3 alone the second, the rest the last
		assertEquals(List.of("-Infinity..2.0", "2.0..3.0", "3.0..Infinity"),
				ranges.stream().map(r -> r.getLow() + ".." + r.getHigh()).collect(Collectors.toList()));
		// Indices run from 1 in bin order.
		assertEquals(List.of(1L, 2L, 3L), ranges.stream().map(Range::getIndex).collect(Collectors.toList()));

		// With no rows the result is a single range open at both ends, not an empty list.
		assertEquals(List.of("-Infinity..Infinity"), DiscretizationAlgorithms.createFrequencyBins(3, 3, groups(new double[0][]), 2, 1).stream()
				.map(r -> r.getLow() + ".." + r.getHigh()).collect(Collectors.toList()));
	}

	/** A forward-only result set over the rows (column 1 value, column 2 count), as a JDBC driver gives it. */
	private static ResultSet groups(double[][] rows) {
		// The cursor starts before the first row, as a JDBC cursor does. It is held in an array so
		// the lambda can change it.
		int[] cursor = { -1 };
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "next":
				// Clamped at rows.length, so calls after the end keep returning false.
				cursor[0] = Math.min(cursor[0] + 1, rows.length);
				return cursor[0] < rows.length;
			case "getDouble":
				// JDBC column indices are 1-based, hence the minus one. Column 1 holds the value
				// and column 2 the count.
				return rows[cursor[0]][(int) args[0] - 1];
			case "getLong":
				// Counts are kept as doubles in the table and truncated to long here.
				return (long) rows[cursor[0]][(int) args[0] - 1];
			default:
				// Any other method fails with an exception that names it.
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	@Test
	void labelsOfTheLabelTypes() {
		// Twelve ranges make the short labels two digits wide, as in range03.
		Range[] ranges = new Range[12];
		for (int i = 0; i < ranges.length; i++) {
			ranges[i] = new Range(i + 1, (double) i, i + 1.0);
		}
		// The outer ranges are replaced by open ones, so the interval label must render infinite
		// bounds.
		ranges[0] = new Range(1, Double.NEGATIVE_INFINITY, 1.0);
		ranges[11] = new Range(12, 11.0, Double.POSITIVE_INFINITY);

		// ranges[2] has index 3 and covers 2 to 3.
		assertEquals("'range03'", RangeLabel.TYPE.SHORT.createDiscretizationLabel(ranges, null).generateLabel(ranges[2]));
		// The long label adds the bracketed interval, with three decimals, to the short name.
		assertEquals("CONCAT('range03 ', '[', '2.000', ' - ', '3.000', ']')",
				RangeLabel.TYPE.LONG.createDiscretizationLabel(ranges, null).generateLabel(ranges[2]));
		// An open end is not printed as a number but as an SQL decode expression, prefixed with a
		// minus for the lower end.
		assertEquals("CONCAT('[', CONCAT('-',decode(unhex('E2889E'),'UTF-8')), ' - ', '1.000', ']')",
				RangeLabel.TYPE.getType("INTERVAL").createDiscretizationLabel(ranges, null).generateLabel(ranges[0]));
		assertEquals("CONCAT('[', '11.000', ' - ', decode(unhex('E2889E'),'UTF-8'), ']')",
				RangeLabel.TYPE.INTERVAL.createDiscretizationLabel(ranges, null).generateLabel(ranges[11]));
		// For ranges[2], with index 3 out of twelve, the expected values equal 3 − 1 here and 12 −
		// 3 for the reverse type.
		assertEquals("'2'", RangeLabel.TYPE.INDEX.createDiscretizationLabel(ranges, null).generateLabel(ranges[2]));
		assertEquals("'9'", RangeLabel.TYPE.getType("reverse INDEX").createDiscretizationLabel(ranges, null).generateLabel(ranges[2]));
		// CUSTOM takes each label from the function passed in; this one ignores the range.
		assertEquals("'x'", RangeLabel.TYPE.CUSTOM.createDiscretizationLabel(ranges, r -> new RangeLabel.StaticLabel("'x'")).generateLabel(ranges[5]));

		// CUSTOM requires that function, and a null one fails when the label is created, not
		// later.
		assertThrows(NullPointerException.class, () -> RangeLabel.TYPE.CUSTOM.createDiscretizationLabel(ranges, null));
		// An unknown type name throws instead of falling back to another type.
		assertThrows(IllegalArgumentException.class, () -> RangeLabel.TYPE.getType("quantile"));
		// The highest index among the twelve ranges is 12. A null array gives 0 rather than an
		// exception.
		assertEquals(12, Range.findMaxIndex(ranges));
		assertEquals(0, Range.findMaxIndex((Range[]) null));
		// A plain three-argument Range renders with comparisons, not BETWEEN.
		assertFalse(ranges[2].statement("v", RangeLabel.TYPE.SHORT.createDiscretizationLabel(ranges, null)).contains("BETWEEN"));
	}
}
