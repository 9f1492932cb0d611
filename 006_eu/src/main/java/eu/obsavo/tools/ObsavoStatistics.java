package eu.obsavo.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Enum representation of all possible statistical functions we currently support in Obsavo.
 *
 */
public enum ObsavoStatistics {

    AVERAGE,
    COUNT,
    MAXIMUM,
    MINIMUM,
    SUM,
    VARIANCE,
    STDDEV,
    UNKNOWN;

    /**
     * Gets all the possible enum values.
     *
     * @return the enum values
     */
    public static List<ObsavoStatistics> getValues(){
        // Returns a new mutable list on every call, in declaration order.
        return new ArrayList<>(Arrays.asList(AVERAGE, COUNT, MAXIMUM, MINIMUM, SUM, VARIANCE, STDDEV, UNKNOWN));
    }
}
