package eu.obsavo.datahandler.hive.udf;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

/**
 * Aggregation state of the pivot UDAFs: for every index an aggregated value and the number of
 * values it was made of. The state behind {@link #pd} keeps values of the given type (Long,
 * Double or String, as the evaluator reads them) and hands them out as writables, which the
 * partial struct and the final map of the evaluators declare.
 * <ul>
 * <li>SUM and AVG keep the sum (AVG divides it by the count only in the final result, as a
 * double),</li>
 * <li>MIN and MAX keep the smallest or largest value,</li>
 * <li>COUNT keeps only the count.</li>
 * </ul>
 */
public class PivotingData {

    public enum AggregationFunction {
        SUM, COUNT, AVG, MIN, MAX
    }

    /** The type of the aggregation attribute as the evaluator reads it. */
    public enum ParamType {
        LONG, DOUBLE, STRING
    }

    /**
     * The table of {index; aggregated value, count} rows.
     */
    public interface PivotingDataI {

        /** Empties the table. */
        void reset();

        /** Adds one value of an input row to the row of its index. */
        void putNewRecord(Object index, Object value);

        /**
         * Adds a partial aggregate: a value already aggregated from {@code count} input values.
         */
        void putNewRecord(Object index, Object aggregatedValue, long count);

        /** Puts every row into the map as index → {aggregated_value, count} writables. */
        void putTableIntoMap(Map<Object, Object[]> map);

        /** The final index → aggregated value map, values as writables. */
        Map<Object, Object> getFinalResult();
    }

    public final PivotingDataI pd;

    public PivotingData(ParamType type, AggregationFunction aggregationFunction) {
        pd = new Table(type, aggregationFunction);
    }

    private static class Table implements PivotingDataI {
        private final ParamType type;
        private final AggregationFunction function;
        /** index → {aggregated value (null for COUNT), count as long[1]} */
        private final Map<Object, Object[]> rows = new HashMap<>();

        Table(ParamType type, AggregationFunction function) {
            this.type = type;
            this.function = function;
        }

        @Override
        public void reset() {
            rows.clear();
        }

        @Override
        public void putNewRecord(Object index, Object value) {
            putNewRecord(index, value, 1);
        }

        @Override
        public void putNewRecord(Object index, Object aggregatedValue, long count) {
            Object[] row = rows.get(index);
            if (row == null) {
                rows.put(index, new Object[] {function == AggregationFunction.COUNT ? null : aggregatedValue, count});
                return;
            }
            row[1] = (Long) row[1] + count;
            row[0] = combine(row[0], aggregatedValue);
        }

        @SuppressWarnings("unchecked")
        private Object combine(Object current, Object value) {
            switch (function) {
                case SUM:
                case AVG:
                    return type == ParamType.LONG ? (Object) (((Number) current).longValue() + ((Number) value).longValue())
                            : (Object) (((Number) current).doubleValue() + ((Number) value).doubleValue());
                case MIN:
                    return ((Comparable<Object>) value).compareTo(current) < 0 ? value : current;
                case MAX:
                    return ((Comparable<Object>) value).compareTo(current) > 0 ? value : current;
                default:
                    return null;
            }
        }

        private Object toWritable(Object value) {
            switch (type) {
                case LONG:
                    return new LongWritable(((Number) value).longValue());
                case DOUBLE:
                    return new DoubleWritable(((Number) value).doubleValue());
                default:
                    return new Text(value.toString());
            }
        }

        @Override
        public void putTableIntoMap(Map<Object, Object[]> map) {
            for (Map.Entry<Object, Object[]> e : rows.entrySet()) {
                long count = (Long) e.getValue()[1];
                Object value = function == AggregationFunction.COUNT ? new LongWritable(count) : toWritable(e.getValue()[0]);
                map.put(e.getKey(), new Object[] {value, new LongWritable(count)});
            }
        }

        @Override
        public Map<Object, Object> getFinalResult() {
            Map<Object, Object> result = new HashMap<>();
            for (Map.Entry<Object, Object[]> e : rows.entrySet()) {
                long count = (Long) e.getValue()[1];
                Object value;
                if (function == AggregationFunction.COUNT) {
                    value = new LongWritable(count);
                } else if (function == AggregationFunction.AVG) {
                    value = new DoubleWritable(((Number) e.getValue()[0]).doubleValue() / count);
                } else {
                    value = toWritable(e.getValue()[0]);
                }
                result.put(e.getKey(), value);
            }
            return result;
        }
    }
}
