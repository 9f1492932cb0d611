/*
 * Defines the ways a Range can be labelled in generated SQL. Each TYPE constant builds a
 * DiscretizationLabel from the full array of ranges, and generateLabel then returns a SQL
 * expression that follows THEN. Long, short and interval labels take their text from a range's own
 * index or bounds, and index labels from its position in the array. Custom and static labels come
 * from a supplied function, map or fixed value. Shared static helpers pad range numbers with zeros
 * and render bounds as quoted text, with infinite bounds written as SQL expressions.
 */
package eu.obsavo.operator.discretization.common;

import java.util.Map;
import java.util.function.Function;

/**
 * Class that is used to construct range labels.  This should provide
 * a simple to use interface to produce a set of ranges with potentially custom
 * labels.
 */
public interface RangeLabel {

    /**
     * Enum that provides all the possible ways to label ranges.
     */
    enum TYPE {
        /**
         * LONG and SHORT need the largest index so that every label is padded to the same width.
         */
        LONG("long", 1) {
            @Override
            public DiscretizationLabel createDiscretizationLabel(final Range[] ranges, final Function<Range[], DiscretizationLabel> customLabelFunc) {
                return new LongLabel(Range.findMaxIndex(ranges));
            }
        },
        SHORT("short", 1) {
            @Override
            public DiscretizationLabel createDiscretizationLabel(final Range[] ranges, final Function<Range[], DiscretizationLabel> customLabelFunc) {
                return new ShortLabel(Range.findMaxIndex(ranges));
            }
        },
        INTERVAL("interval", 1) {
            @Override
            public DiscretizationLabel createDiscretizationLabel(final Range[] ranges, final Function<Range[], DiscretizationLabel> customLabelFunc) {
                return new IntervalLabel();
            }
        },
        INDEX("index", 2) {
            @Override
            public DiscretizationLabel createDiscretizationLabel(final Range[] ranges, final Function<Range[], DiscretizationLabel> customLabelFunc) {
                return new IndexLabel(ranges);
            }
        },
        REVERSE_INDEX("reverse index", 2) {
            @Override
            public DiscretizationLabel createDiscretizationLabel(final Range[] ranges, final Function<Range[], DiscretizationLabel> customLabelFunc) {
                return new IndexLabel(true, ranges);
            }
        },
        /**
         * Only CUSTOM uses customLabelFunc, and a null function raises NullPointerException.
         */
        CUSTOM("custom", 2) {
            @Override
            public DiscretizationLabel createDiscretizationLabel(final Range[] ranges, final Function<Range[], DiscretizationLabel> customLabelFunc) {
                if (customLabelFunc == null) {
                    throw new NullPointerException("InvalidFunction provide for custom labeling cannot be null");
                }
                return customLabelFunc.apply(ranges);
            }
        };

        public final String label;
        public final int ontologyType;

        TYPE(final String label, final int ontologyType) {
            this.label = label;
            this.ontologyType = ontologyType;
        }

        /**
         * Matching ignores case, so "Reverse Index" finds REVERSE_INDEX; an unknown label throws
         * IllegalArgumentException.
         */
        public static TYPE getType(final String label) {
            for (TYPE t : TYPE.values()) {
                if (t.label.equalsIgnoreCase(label)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Invalid label provided : " + label);
        }

        public abstract DiscretizationLabel createDiscretizationLabel(final Range[] ranges, final Function<Range[], DiscretizationLabel> customLabelFunc);
    }


    interface DiscretizationLabel {

        String generateLabel(Range range);

        TYPE mappedType();

        /**
         * Pads to the digit count of maxRangeId. With max 12, log10 gives 1.08, plus 1 truncates
         * to 2, so range 3 becomes range03.
         */
        static String rangeLabel(final long rangeId, final long maxRangeId) {
            int numberOfZeros = (int) ((Math.log10(maxRangeId)) + 1);
            String f = "range%0" + numberOfZeros + "d";
            return String.format(f, rangeId);
        }
    }

    /**
     * Finite numbers become quoted text with three decimals, for example 2.5 gives '2.500'.
     * Infinities use the DECODE_INFINITY expression, with negative infinity prefixed by '-'
     * through CONCAT.
     */
    static String handleNumberFormatting(final Number n) {
        String DECODE_INFINITY = "decode(unhex('E2889E'),'UTF-8')";
        if (n.doubleValue() == Double.NEGATIVE_INFINITY) {
            return "CONCAT('-'," + DECODE_INFINITY + ")";
        } else if (n.doubleValue() == Double.POSITIVE_INFINITY) {
            return DECODE_INFINITY;
        } else {
            return String.format("'%1$.3f'", n);
        }
    }

    static String handleNumberFormatting(final Number x, final Number y) {
        // Yields a comma-separated argument list meant to sit inside CONCAT; low 1 and high 2 give
        // '[', '1.000', ' - ', '2.000', ']'.
        return String.format("'[', %1$s, ' - ', %2$s, ']'", handleNumberFormatting(x), handleNumberFormatting(y));
    }


    class LongLabel implements DiscretizationLabel {

        private final long maxRangeId;

        public LongLabel(long maxRangeId) {
            this.maxRangeId = maxRangeId;
        }

        @Override
        public String generateLabel(Range range) {
            // Example: range 3 of 12 running from 1 to 2 gives CONCAT('range03 ', '[', '1.000', '
            // - ', '2.000', ']').
            return String.format("CONCAT('%1$s ', %2$s)", DiscretizationLabel.rangeLabel(range.getIndex(), maxRangeId), handleNumberFormatting(range.getLow(), range.getHigh()));
        }

        @Override
        public TYPE mappedType() {
            return TYPE.LONG;
        }
    }

    class IntervalLabel implements DiscretizationLabel {

        @Override
        public String generateLabel(final Range range) {
            Number x = range.getLow();
            Number y = range.getHigh();
            // Same bracketed bounds as the long label but without the range number, for example
            // CONCAT('[', '1.000', ' - ', '2.000', ']').
            return String.format("CONCAT(%1$s)", handleNumberFormatting(x, y));
        }

        @Override
        public TYPE mappedType() {
            return TYPE.INTERVAL;
        }
    }

    class ShortLabel implements DiscretizationLabel {
        private final long maxRangeId;

        public ShortLabel(long maxRangeId) {
            this.maxRangeId = maxRangeId;
        }

        @Override
        public String generateLabel(final Range range) {
            // Produces only a quoted literal such as 'range03', with no bounds.
            return String.format("'%s'", DiscretizationLabel.rangeLabel(range.getIndex(), maxRangeId));
        }

        @Override
        public TYPE mappedType() {
            return TYPE.SHORT;
        }
    }

    /**
     * Labels a range by its zero-based position in the array, or counts down from length minus one
     * when inverted. The first of three ranges is '0', or '2' when inverted.
     */
    class IndexLabel implements DiscretizationLabel {
        private final boolean invert;
        private final Range[] ranges;

        public IndexLabel(Range[] ranges) {
            this(false, ranges);
        }

        public IndexLabel(boolean invert, Range[] ranges) {
            this.invert = invert;
            this.ranges = ranges;
        }

        @Override
        public String generateLabel(final Range range) {
            long count = 0;
            long increment = 1L;
            if (invert) {
                count = ranges.length - 1;
                increment = -1L;
            }
            for (Range r : ranges) {
                // Range does not override equals, so only the identical object matches; a range
                // missing from the array gets null.
                if (r.equals(range)) {
                    return String.format("'%s'", count);
                } else {
                    count += increment;
                }
            }
            return null;
        }

        @Override
        public TYPE mappedType() {
            if (invert) {
                return TYPE.REVERSE_INDEX;
            }
            return TYPE.INDEX;
        }
    }

    class CustomLabel implements DiscretizationLabel {
        private final Map<Range, String> rangeLabelMap;
        private final DiscretizationLabel defaultLabel;

        public CustomLabel(Map<Range, String> rangeLabelMap, DiscretizationLabel defaultLabel) {
            this.rangeLabelMap = rangeLabelMap;
            this.defaultLabel = defaultLabel;
        }


        @Override
        public String generateLabel(final Range range) {
            // The default label is computed on every call, even when the map has an entry, and map
            // keys match by Range identity.
            return rangeLabelMap.getOrDefault(range, defaultLabel.generateLabel(range));
        }

        @Override
        public TYPE mappedType() {
            return TYPE.CUSTOM;
        }
    }

    /**
     * Returns the same formatted value for every range; HistogramSql uses it to label a range with
     * its histogram center.
     */
    class StaticLabel implements DiscretizationLabel {

        private final Object label;
        private final String format;

        public StaticLabel(Object label) {
            this(label, "%s");
        }

        public StaticLabel(Object label, String format) {
            this.label = label;
            this.format = format;
        }

        @Override
        public String generateLabel(final Range range) {
            return String.format(format, label);
        }

        @Override
        public TYPE mappedType() {
            return TYPE.CUSTOM;
        }
    }
}
