/*
 * join puts the separator between elements and gives "" for an empty collection; plural adds "s"
 * for any count except exactly 1, including 0.
 */
package eu.obsavo.tools;

import java.util.Collection;

public class StringUtils {

    public static String join(Collection<String> collection, String separator) {
    StringBuilder resultBuilder = new StringBuilder();
    if (!collection.isEmpty()) {
        for (String s : collection) {
            resultBuilder.append(s);
            resultBuilder.append(separator);
        }

        // Cuts the trailing separator, e.g. "a,b," becomes "a,b".
        resultBuilder.setLength(resultBuilder.length() - separator.length());
    }

    return resultBuilder.toString();
  }

    public static String plural(String word, int count) {
        return count != 1 ? word + "s" : word;
    }
}
