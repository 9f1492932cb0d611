/*
 * Discretizes attributes by user-given class names and upper limits. The classes parameter list is
 * parsed into a sorted set of (limit, name) pairs, padded with minus and plus infinity.
 * Consecutive limits then become numbered ranges shared by every selected attribute.
 * performAdditionalChecks parses the same list to report duplicate or invalid names as setup
 * problems, while provideRanges and createDiscretizationLabel parse it again without reporting.
 * Each range gets its label from the pair whose limit falls inside it.
 */
package eu.obsavo.operator.discretization;

import com.google.common.collect.Lists;
import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;
import com.solrevex.tools.container.Tupel;

import eu.obsavo.operator.discretization.common.AttributeRangeStruct;
import eu.obsavo.operator.discretization.common.Range;
import eu.obsavo.operator.discretization.common.RangeLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Level;

public class UserBasedDiscretization extends Discretization {

    public static final String PARAMETER_UPPER_LIMIT = "upper_limit";
    public static final String PARAMETER_RANGE_NAMES = "classes";
    /**
     * Key of the name column in each classes row; the other column is upper_limit.
     */
    private static final String PARAMETER_CLASS_NAME = "class_names";

    public UserBasedDiscretization(OperatorDescription description) {
        super(description);
    }

    @Override
    public void addAdditionalParameters(List<ParameterType> types) {
        ParameterType classType = new ParameterTypeString(PARAMETER_CLASS_NAME, "The name of this range.");
        ParameterType threshold = new ParameterTypeDouble(PARAMETER_UPPER_LIMIT, "The upper limit.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        List<String[]> defaultList = new LinkedList<>();
        // The limit is read back through Double.valueOf, which parses Infinity as positive
        // infinity. The default row plus the minus-infinity sentinel therefore gives one class
        // covering all values.
        defaultList.add(new String[]{"last", "Infinity"});
        ParameterType type = new ParameterTypeList(PARAMETER_RANGE_NAMES,
                "Defines the classes and the upper limits of each class.",
                classType,
                threshold,
                defaultList);
        type.setExpert(false);
        types.add(type);
    }

    /**
     * addErrors decides whether problems are recorded as setup errors and warnings or only logged.
     */
    private TreeSet<Tupel<Double, String>> getThresholdPairs(boolean addErrors) throws OperatorException {
        List<String[]> rangeList = null;
        rangeList = getParameterList(PARAMETER_RANGE_NAMES);

        TreeSet<Tupel<Double, String>> thresholdPairs = new TreeSet<>();
        int stringIndx = 0;
        int doubleInd = 1;
        for (String[] pair : rangeList) {
            // Column 0 is the name and column 1 the limit. A limit that Double.valueOf cannot
            // parse throws NumberFormatException out of this method.
            Tupel<Double, String> insertTupel = new Tupel<>(Double.valueOf(pair[doubleInd]), pair[stringIndx]);
            boolean validName = checkValidCharForSql(pair[stringIndx]);
            boolean inserted = false;
            if (validName) {
                // add returns false when an equal pair is already present, which marks a duplicate
                // below.
                inserted = thresholdPairs.add(insertTupel);
            } else {
                LogService.getRoot().log(Level.WARNING,
                        () -> String.format("%s pair %s, will not included in ranges as the [%s] is invalid", PARAMETER_RANGE_NAMES, insertTupel, pair[stringIndx]));
            }
            if (addErrors) {
                if (!inserted && validName) {
                    // Since an equal pair is stored, ceiling returns that stored pair, supplying
                    // the earlier row's name for the warning.
                    Tupel<Double, String> duplicateTupel = thresholdPairs.ceiling(insertTupel);
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING,
                            getPortOwner(),
                            Lists.newArrayList(
                                    new ParameterSettingQuickFix(this, PARAMETER_RANGE_NAMES)
                            ),
                            "parameters_equal",
                            pair[stringIndx],
                            duplicateTupel.getSecond()));
                }
                // Invalid names are always left out of the set, and are reported as an error only
                // when addErrors is true.
                if (!validName) {
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
                            getPortOwner(),
                            Lists.newArrayList(
                                    new ParameterSettingQuickFix(this, PARAMETER_RANGE_NAMES)
                            ),
                            "invalid_character", PARAMETER_RANGE_NAMES, "[a-zA-Z_0-9]"));
                }
            }
        }

        // Sentinel bounds: minus infinity takes the lowest pair's name and plus infinity the
        // highest pair's, so the ranges cover the whole axis. An empty set, e.g. when every name
        // is invalid, gets no sentinels.
        if (thresholdPairs.isEmpty()) {
            return thresholdPairs;
        }
        if (!thresholdPairs.contains(new Tupel<>(Double.NEGATIVE_INFINITY, thresholdPairs.first().getSecond()))) {
            thresholdPairs.add(new Tupel<>(Double.NEGATIVE_INFINITY, thresholdPairs.first().getSecond()));
        }
        if (!thresholdPairs.contains(new Tupel<>(Double.POSITIVE_INFINITY, thresholdPairs.last().getSecond()))) {
            thresholdPairs.add(new Tupel<>(Double.POSITIVE_INFINITY, thresholdPairs.last().getSecond()));
        }
        return thresholdPairs;
    }

    @Override
    protected void performAdditionalChecks() {
        super.performAdditionalChecks();
        try {
            // The result is discarded; the call only records setup warnings and errors.
            getThresholdPairs(true);
        } catch (OperatorException ex) {
            throw new IllegalStateException("Error with developing thresholdPairs", ex);
        }

    }

    @Override
    public List<AttributeRangeStruct> provideRanges() throws OperatorException {
        // Each pair of neighbouring limits becomes one range, numbered from 1. With limits
        // iterating -Infinity, 10, Infinity, range 1 spans -Infinity to 10 and range 2 spans 10 to
        // Infinity; N pairs give N-1 ranges.
        Iterator<Tupel<Double, String>> iter = getThresholdPairs(false).iterator();
        List<Range> tmpRange = new ArrayList<>();

        // Checked before the first next(), which would otherwise throw NoSuchElementException.
        if (!iter.hasNext()) {
            throw new OperatorException("No valid class names are defined in parameter " + PARAMETER_RANGE_NAMES + ".");
        }
        Tupel<Double, String> val = iter.next();
        Double prevValue = val.getFirst();
        while (iter.hasNext()) {
            val = iter.next();
            Double currentValue = val.getFirst();
            tmpRange.add(new Range(tmpRange.size() + 1, prevValue, currentValue));
            prevValue = currentValue;
        }
        List<AttributeRangeStruct> retList = new ArrayList<>();

        for (Attribute attr : getDiscretizationAttributes()) {
            // Every attribute receives the same range list object.
            AttributeRangeStruct ats = new AttributeRangeStruct(this, attr, generateOutputBin(attr, this), tmpRange);
            retList.add(ats);
        }
        return retList;
    }

    @Override
    public RangeLabel.DiscretizationLabel createDiscretizationLabel(RangeLabel.TYPE type, Range[] ranges, Function<Range[], RangeLabel.DiscretizationLabel> customLabelFunc) {
        try {
            Map<Range, String> rangeLabelMap = new HashMap<>();
            TreeSet<Tupel<Double, String>> rl = getThresholdPairs(false);
            for (Range r : ranges) {
                String label = null;
                Iterator<Tupel<Double, String>> iter = rl.iterator();
                // Pairs are scanned in set order and the first whose limit lies in the range wins.
                // For range (10, Infinity] with pairs (10, low) and (Infinity, high), 10 is
                // excluded by the open low end, so high is chosen.
                while (iter.hasNext() && label == null) {
                    Tupel<Double, String> t = iter.next();
                    if (contains(r, t.getFirst())) {
                        label = t.getSecond();
                    }
                }
                if (label != null) {
                    // The name is quoted as an SQL string literal; it passed checkValidCharForSql
                    // when parsed. Ranges with no matching pair get no entry.
                    rangeLabelMap.put(r, String.format("'%s'", label));
                }
            }
            // A LongLabel built from the highest range index is passed alongside the name map.
            return new RangeLabel.CustomLabel(rangeLabelMap, new RangeLabel.LongLabel(Range.findMaxIndex(ranges)));
        } catch (OperatorException epe) {
            LogService.getRoot().log(Level.WARNING, "More then likely error with getting threshold pairs", epe);
            throw new IllegalStateException(epe);
        }
    }

    private boolean contains(Range r, Number x) {
        // The low bound is exclusive and the high bound inclusive, so a limit equal to a range's
        // high end labels that range.
        return r.getLow().doubleValue() < x.doubleValue() && r.getHigh().doubleValue() >= x.doubleValue();
    }
}
