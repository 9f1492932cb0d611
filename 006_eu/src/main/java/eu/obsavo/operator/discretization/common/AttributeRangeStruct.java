/*
 * Holds one attribute's discretization ranges and its output column name, and turns them into SQL
 * through a labeler. Both public builders copy the range list to an array. They then ask the
 * Discretization for a labeler of the requested type, passing a CustomLabelFunction over the same
 * Discretization for the custom case. The result is either wrapped in a RangesSQLFormatter keyed
 * by the attribute's name or used to label one range.
 */
package eu.obsavo.operator.discretization.common;

import com.google.common.base.MoreObjects;
import com.solrevex.example.Attribute;

import eu.obsavo.operator.discretization.Discretization;

import java.util.List;

public class AttributeRangeStruct {
    private final List<Range> ranges;
    private final Attribute attribute;
    private final String output;
    private final Discretization discretization;

    public AttributeRangeStruct(final Discretization discretization, final Attribute attr, final String output, final List<Range> ranges) {
        this.attribute = attr;
        this.output = output;
        this.ranges = ranges;
        this.discretization = discretization;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public String ouputAttribute() {
        return output;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    /**
     * The array holds the same Range objects in list order, so labelers that find a range by
     * equality, such as the index labels, see positions matching getRanges().
     */
    public RangesSQLFormatter generateRangeSQLFormatter(final RangeLabel.TYPE type){
        Range[] rangesArray = getRanges().toArray(new Range[getRanges().size()]);
        RangeLabel.DiscretizationLabel labeler = generateLabeler(rangesArray,type);
        return new RangesSQLFormatter(attribute.getName(), output, labeler, rangesArray);
    }

    private RangeLabel.DiscretizationLabel generateLabeler(final Range[] rangesArray, final RangeLabel.TYPE type) {
        return discretization.createDiscretizationLabel(type, rangesArray, new Discretization.CustomLabelFunction(discretization));
    }

    /**
     * A fresh labeler is built on every call. r should be one of getRanges()'s own objects, since
     * Range keeps Object equality and an index labeler returns null for any other.
     */
    public String labelForRange(final Range r, final RangeLabel.TYPE type ){
        Range[] rangesArray = getRanges().toArray(new Range[getRanges().size()]);
        RangeLabel.DiscretizationLabel labeler = generateLabeler(rangesArray,type);
        return labeler.generateLabel(r);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("attribute", attribute).add("output", output).add("ranges", ranges).toString();
    }
}
