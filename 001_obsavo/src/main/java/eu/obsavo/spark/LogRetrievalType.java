/*
 * Lists log retrieval modes and exposes their constant names as strings.
 */
package eu.obsavo.spark;

import java.util.Arrays;

public enum LogRetrievalType {
    NONE, ALL, ERRORS_ONLY;
    /**
     * Names come back in declaration order: NONE, ALL, ERRORS_ONLY.
     */
    public static String[] namesArray() {
        return Arrays.stream(LogRetrievalType.values())
                .map(Enum::name)
                .toArray(String[]::new);
    }
}
