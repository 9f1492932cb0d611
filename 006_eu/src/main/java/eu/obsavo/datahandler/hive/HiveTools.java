package eu.obsavo.datahandler.hive;

import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseException;

/**
 * Checks HiveQL text with Hive's own parser, without a server.
 */
public class HiveTools {

    public static final String NO_PARSE_ERROR = "No parse error.";

    /**
     * @return the parser's message for the first error, or {@link #NO_PARSE_ERROR}
     */
    public static String parse(String query) {
        try {
            new ParseDriver().parse(query);
            return NO_PARSE_ERROR;
        } catch (ParseException e) {
            return e.getMessage();
        }
    }
}
