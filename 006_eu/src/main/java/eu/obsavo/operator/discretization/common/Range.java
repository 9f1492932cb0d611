/*
 * A numbered interval with low and high bounds that renders itself as one WHEN clause of a SQL
 * CASE. The constructor picks a clause template from the bounds. An infinite end drops that
 * comparison, and finite ranges use either a low-exclusive, high-inclusive pair of comparisons or
 * an inclusive BETWEEN. statement casts the column and both bounds to DOUBLE and takes the THEN
 * value from the label generator passed in. findMaxIndex gives labelers the largest index, which
 * they use for zero padding.
 */
package eu.obsavo.operator.discretization.common;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.stream.Stream;

public class Range {
    private final Number low;
    private final Number high;
    private final long index;
    private final FORMAT_WHEN_STATEMENT statement;

    /**
     * The templates share the positional arguments column, low, high and label. The infinite
     * variants simply leave out the placeholder for the unbounded end.
     */
    private enum FORMAT_WHEN_STATEMENT {
        BASIC {
            @Override
            public String format(String columnName, String low, String high, String label) {
                return String.format("WHEN %1$s > %2$s AND %1$s <= %3$s THEN %4$s", columnName, low, high, label);
            }
        }, BETWEEN {
            @Override
            public String format(String columnName, String low, String high, String label) {
                return String.format("WHEN %1$s BETWEEN %2$s AND %3$s THEN %4$s", columnName, low, high, label);
            }
        }, NEGATIVE_INFINITY {
            @Override
            public String format(String columnName, String low, String high, String label) {
                return String.format("WHEN %1$s <= %3$s THEN %4$s", columnName, low, high, label);
            }
        }, POSITIVE_INFINITY {
            @Override
            public String format(String columnName, String low, String high, String label) {
                return String.format("WHEN %1$s > %2$s THEN %4$s", columnName, low, high, label);
            }
        }, BOTH_INFINITY{
            @Override
            public String format(String columnName, String low, String high, String label) {
                return String.format("WHEN %1$s IS NOT NULL THEN %4$s", columnName, low, high, label);
            }
        };

        public abstract String format(String columnName, String low, String high, String label);

        private static boolean isInfinity(Number v){
            return Double.isInfinite(v.doubleValue());
        }

        /**
         * Arguments come high first, then low. For example, low 2 and high 5 with between false
         * gives BASIC, rendering col > 2 AND col <= 5. Low negative infinity with high 5 gives col
         * <= 5.
         */
        public static FORMAT_WHEN_STATEMENT selectWhenStatement(final Number high, final Number low, final boolean between){
            if(isInfinity(low) || isInfinity(high)){
                if(isInfinity(low) && isInfinity(high)){
                    return BOTH_INFINITY;
                } else if(isInfinity(low)){
                    return NEGATIVE_INFINITY;
                } else if(isInfinity(high)){
                    return POSITIVE_INFINITY;
                }
                throw new IllegalStateException(String.format("Error getting correct formatter for %s, %s, %s",high, low, between));
            } else {
                FORMAT_WHEN_STATEMENT format = BASIC;
                if(between){
                    format = BETWEEN;
                }
                return format;
            }
        }
    }

    private static final String CAST_DOUBLE_STATEMENT_STRING = "CAST (%s as DOUBLE)";
    /**
     * Used with Locale.ROOT so the decimal point is always a dot: 2.5 renders as CAST (2.50000000
     * as DOUBLE).
     */
    private static final String CAST_DOUBLE_STATEMENT_NUMBER = "CAST (%.8f as DOUBLE)";

    public Range(final long index, final Number low, final Number high) {
        this(index, low, high, false);
    }

    /**
     * between only matters when both bounds are finite; any infinite bound overrides it.
     */
    public Range(final long index, final Number low, final Number high, boolean between) {
        this.low = low;
        this.high = high;
        this.index = index;
        this.statement = FORMAT_WHEN_STATEMENT.selectWhenStatement(high, low, between);
    }

    public long getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("index", index).add("low", low).add("high", high).add("statement",statement).toString();
    }

    public String statement(String columnName, RangeLabel.DiscretizationLabel labelGenerator) {
        // Infinite bounds still pass through cast, but the selected template never prints them.
        return statement.format(cast(columnName), cast(low), cast(high), labelGenerator.generateLabel(this));
    }

    /**
     * Numbers become literal casts; anything else, here the column name, is cast exactly as
     * written.
     */
    private static String cast(Object o) {
        if (o instanceof Number) {
            return String.format(Locale.ROOT, CAST_DOUBLE_STATEMENT_NUMBER, o);
        } else {
            return String.format(CAST_DOUBLE_STATEMENT_STRING, o);
        }
    }

    public Number getHigh() {
        return high;
    }

    public Number getLow() {
        return low;
    }


    /**
     * Null or empty input gives 0; otherwise the result is the largest index, for example 3 for
     * ranges indexed 1, 2 and 3.
     */
    public static long findMaxIndex(final Range[] ranges) {
        if (ranges != null) {
            return findMaxIndex(Arrays.stream(ranges));
        }
        return 0;
    }

    public static long findMaxIndex(final List<Range> ranges) {
        if (ranges != null) {
            return findMaxIndex(ranges.stream());
        }
        return 0;
    }

    private static long findMaxIndex(final Stream<Range> s) {
        OptionalLong ol = s.mapToLong(Range::getIndex).max();
        if (ol.isPresent()) {
            return ol.getAsLong();
        }
        return 0;
    }


}
