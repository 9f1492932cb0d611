/*
 * Builds SQL that buckets numeric attributes by an approximate histogram. histogramSql produces a
 * query with one histogram_numeric aggregate per attribute, and each resulting JSON histogram is
 * handed back through applyHistogramFor, which parses it and sorts it by bin center. Those centers
 * drive the ranges: inner boundaries are midpoints between neighbouring centers, and the outer
 * ends are the attribute's given min and max. The ranges feed either a CREATE VIEW with one CASE
 * column per attribute, labelled by center value, or AttributeRangeStructs for the general
 * labelers. Both need applyHistogramFor to have run for every attribute first.
 */
package eu.obsavo.operator.discretization.common;

import com.google.common.base.MoreObjects;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrevex.example.Attribute;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.operator.discretization.Discretization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HistogramSql {

    private final List<AttributeNames> attrList;
    /**
     * One entry per attribute, keyed by the Attribute. It is filled in the constructor and
     * receives its parsed histogram later; attributes that compare equal share a single entry.
     */
    private final Map<Attribute, AttrStuff> attrStuff = new HashMap<>();
    public static final Gson gson = new GsonBuilder().create();

    public HistogramSql(final List<AttributeNames> attrList) {
        this.attrList = attrList;
        //initialize all various attributes for the histogramEffort
        attrList.forEach(attr -> attrStuff.put(attr.getAttribute(), new AttrStuff(attr)));
    }

    /**
     * Per-attribute inputs: the column, the name of the column that will hold the histogram value,
     * and the min and max that close the first and last ranges.
     */
    public static class AttributeNames {
        private final Attribute attr;
        private final String attributeHistogramValueName;
        private final Double minAttrValue;
        private final Double maxAttrValue;

        public AttributeNames(final Attribute attr, final String attributeHistogramValueName, final Double minAttrValue, final Double maxAttrValue) {
            this.attr = attr;
            this.attributeHistogramValueName = attributeHistogramValueName;
            this.minAttrValue = minAttrValue;
            this.maxAttrValue = maxAttrValue;
        }

        public String getAttributeHistogramValueName() {
            return attributeHistogramValueName;
        }

        public Attribute getAttribute() {
            return attr;
        }

        public Double getMinAttrValue() {
            return minAttrValue;
        }

        public Double getMaxAttrValue() {
            return maxAttrValue;
        }
    }

    /**
     * Columns come out in attrList order, so result column i (zero-based) belongs to
     * attrList.get(i). For example, bins 10 over columns a and b gives SELECT histogram_numeric(a,
     * 10),histogram_numeric(b, 10) FROM t.
     */
    public String histogramSql(final String tableName, final long bins) {
        String histogramSQL = attrList.stream().map(attr ->
                String.format("histogram_numeric(%s, %s)", attr.attr.getName(), bins)).collect(Collectors.joining(","));
        return String.format("SELECT %s FROM %s", histogramSQL, tableName);
    }

    /**
     * columnIndex is zero-based into attrList, matching the column order produced by histogramSql.
     */
    public void applyHistogramFor(final int columnIndex, final String json) {
        //add jsonHistogram for application
        attrStuff.get(attrList.get(columnIndex).attr).applyHistogram(json);
    }

    public String generateAppliedHistogramValuesSqlView(final String viewName, final String tableName) {
        String histSQL = generateCaseAppliedHistogramValuesSql();
        return String.format("CREATE VIEW %1$s AS SELECT *,%2$s FROM %3$s", viewName, histSQL, tableName);
    }

    /**
     * The CASE columns appear in the HashMap's iteration order, not in attrList order.
     */
    private String generateCaseAppliedHistogramValuesSql() {
        return attrStuff.values().stream().map(AttrStuff::generateCaseSql).collect(Collectors.joining(","));
    }

    /**
     * An attribute's names plus its parsed histogram; the histogram stays null until
     * applyHistogram runs, and the range and label methods read it.
     */
    private static class AttrStuff extends AttributeNames {
        private List<HistogramJson> histogram;

        public AttrStuff(final AttributeNames attr) {
            super(attr.getAttribute(), attr.getAttributeHistogramValueName(), attr.getMinAttrValue(), attr.getMaxAttrValue());
        }

        public String generateCaseSql(){
            List<Range> ranges = getRanges();
            String whenSql = ranges.stream().map(r -> r.statement(getAttribute().getName(), getLabel(r))).collect(Collectors.joining(" "));
            return String.format("CASE %1$s END AS %2$s", whenSql, getAttributeHistogramValueName());
        }

        /**
         * Expects a JSON array of objects with x and y fields. Arrays.asList gives a fixed-size
         * list that can still be sorted in place, and sorting by x is what lets getLabel map a
         * range index to a center.
         */
        public void applyHistogram(final String json) {
            // Convert the JSON histogram to List<HistogramJson>
            histogram = Arrays.asList(HistogramSql.gson.fromJson(json, HistogramJson[].class));
            //Sort the jsonHistogram
            histogram.sort(Comparator.comparing(HistogramJson::getX));
        }

        /**
         * Range indexes start at 1 and follow the sorted centers, so range k is labelled with the
         * k-th smallest center. It is written unquoted by String.valueOf, for example 3.0.
         */
        private RangeLabel.DiscretizationLabel getLabel(final Range r) {
            int index = (int) r.getIndex() - 1;
            return new RangeLabel.StaticLabel(String.valueOf(histogram.get(index).getX()));
        }

        private List<Range> getRanges() {
            // Range boundaries are the midpoints between consecutive histogram centers
            List<HistogramJson> orderV = new ArrayList<>(histogram);
            Comparator<HistogramJson> jCompare = (j1, j2) -> Double.compare(j1.getX(),j2.getX());
            orderV.sort(jCompare);

            List<Range> ranges = new ArrayList<>();
            Iterator<HistogramJson> iter = orderV.iterator();

            // Trace: centers 1, 3, 7 with min 0 and max 10 give [0,2], [2,5] and [5,10], each
            // flagged between so both ends are inclusive. A single center gives one range from min
            // to max, and an empty histogram makes iter.next() throw NoSuchElementException.
            Double prevAvg = getMinAttrValue();
            HistogramJson v1 = iter.next();
            while (iter.hasNext()) {
                HistogramJson v2 = iter.next();
                Double avgMax = (v1.getX() + v2.getX()) / 2;
                ranges.add(new Range(ranges.size() + 1, prevAvg, avgMax, true));
                prevAvg = avgMax;
                v1 = v2;
            }
            ranges.add(new Range(ranges.size() + 1, prevAvg, getMaxAttrValue(), true));
            return ranges;
        }

    }

    /**
     * One struct per attribute, in attrList order, carrying the midpoint ranges. The output column
     * name comes from Discretization.generateOutputBin.
     */
    public List<AttributeRangeStruct> generateAttributeRangeStructs(final Discretization disc) throws UndefinedParameterError {
        List<AttributeRangeStruct> retStruct = new ArrayList<>();
        for (AttributeNames attr : attrList) {
            retStruct.add(new AttributeRangeStruct(disc, attr.getAttribute(), Discretization.generateOutputBin(attr.getAttribute(), disc), attrStuff.get(attr.getAttribute()).getRanges()));
        }
        return retStruct;
    }

    /**
     * One histogram bin as parsed by Gson. x is the center used for boundaries and labels; y is
     * kept but not read by the range code.
     */
    public static class HistogramJson {
        private double x;
        private double y;

        public HistogramJson(final double x, final double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("x", x).add("y", y).toString();
        }
    }
}
