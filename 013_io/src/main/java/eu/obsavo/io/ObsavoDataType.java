package eu.obsavo.io;

import java.util.EnumSet;

/**
 * Collection of supported data types of Hive to Obsavo.
 *
 */
public enum ObsavoDataType {

    /**
     * Representation to skip the given column.
     */
    SKIP(""),
    /**
     * Display names drive both toString and getFromString, so they must stay distinct. SKIP's name
     * is "".
     */
    BIGINT("integer"),
    DOUBLE("real"),
    STRING("nominal"),
    BINOMINAL("binominal");

    private String name;

    /**
     * A set of all values except SKIP.
     */
    private static EnumSet<ObsavoDataType> allButSkipped;

    static {
        allButSkipped = EnumSet.complementOf(EnumSet.of(SKIP));
    }

    /**
     * Creates a constant with a human-readable name.
     *
     * @param name user readable name of the enum
     */
    ObsavoDataType(String name) {
        this.name = name;
    }

    /**
     * @return array of all non-skipped values.
     */
    public static ObsavoDataType[] getAllNonSkipped() {
        // Values come out in declaration order.
        return allButSkipped.toArray(new ObsavoDataType[allButSkipped.size()]);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A method to parse an enum string representation and returns the enum.
     *
     * @param s string to parse
     * @return the obsavo data type
     */
    public static ObsavoDataType getFromString(String s) {
        for (ObsavoDataType type : ObsavoDataType.values()) {
            if (type.toString().equals(s)) {
                return type;
            }
        }
        // Unknown names and null all map to SKIP.
        return SKIP;
    }
}
