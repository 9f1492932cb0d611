/*
 * Turns one column's ranges and labeler into a CASE expression, and joins several such expressions
 * into a SELECT, or a CREATE VIEW, that keeps every source column. Each range contributes its own
 * WHEN clause in array order, so the first matching WHEN decides the value. Rows that match none
 * of the clauses get NULL.
 */
package eu.obsavo.operator.discretization.common;

import java.util.List;
import java.util.stream.Collectors;

public class RangesSQLFormatter {
    private Range[] ranges;
    private String inputColumn;
    private String outputColumn;
    private RangeLabel.DiscretizationLabel rangeLabel;

    public RangesSQLFormatter(final String inputColumn, final String outputColumn, final RangeLabel.DiscretizationLabel rangeLabel, Range... ranges) {
        this.inputColumn = inputColumn;
        this.outputColumn = outputColumn;
        this.rangeLabel = rangeLabel;
        this.ranges = ranges;
    }

    public String getInputColumn() {
        return inputColumn;
    }

    public String getOutputColumn() {
        return outputColumn;
    }

    /**
     * Example: ranges (-inf,2] and (2,+inf) over x give CASE WHEN CAST (x as DOUBLE) <= CAST
     * (2.00000000 as DOUBLE) THEN ... WHEN ... END AS out. Null ranges give an empty string.
     */
    public String toCaseStatement() {
        StringBuilder sb = new StringBuilder();
        if (ranges != null) {
            sb.append("CASE ");
            for (Range range : ranges) {
                sb.append(range.statement(getInputColumn(), rangeLabel)).append(" ");
            }
            sb.append("END AS ").append(getOutputColumn());
        }
        return sb.toString();
    }


    public static String createSQLSelectStatement(final String table, final List<RangesSQLFormatter> formatters) {
        return createSQLViewStatement(null, table, formatters);
    }

    /**
     * A null viewName leaves a plain SELECT; the case columns follow the order of formatters.
     */
    public static String createSQLViewStatement(final String viewName, final String table, final List<RangesSQLFormatter> formatters) {
        StringBuilder sb = new StringBuilder();
        if (viewName != null) {
            sb.append("CREATE VIEW ").append(viewName).append(" AS ");
        }
        sb.append("SELECT *, ");
        String caseStatements = formatters.stream().map(RangesSQLFormatter::toCaseStatement).collect(Collectors.joining(","));
        sb.append(caseStatements);
        sb.append(" FROM ").append(table);
        return sb.toString();
    }

}
