package eu.obsavo.datahandler.hive;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Annotations;
import com.solrevex.tools.Ontology;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What Hive cannot hold of an example set travels in comments: the role of a column
 * (role:"label"), the two values of a binominal column (binominal:"no","yes", each URL-encoded so
 * no quote can end the comment early) and the annotations of the table (annotations: followed by
 * a JSON object).
 */
public class HiveUtils {

    private static final String ROLE = "role:";
    private static final String BINOMINAL = "binominal:";
    private static final String ANNOTATIONS = "annotations:";

    private static final Pattern ROLE_PATTERN = Pattern.compile(ROLE + "\"([^\"]*)\"");
    private static final Pattern BINOMINAL_PATTERN = Pattern.compile(BINOMINAL + "\"([^\"]*)\",\"([^\"]*)\"");

    private static final Gson GSON = new Gson();

    /**
     * The column comment clause for an attribute with the given role (null for a regular one),
     * with a leading space; empty when there is nothing to keep.
     */
    public static String createHiveComment(Attribute attribute, String role) {
        StringBuilder comment = new StringBuilder();
        if (role != null && !role.isEmpty()) {
            comment.append(ROLE).append('"').append(role).append('"');
        }
        if (attribute.getValueType() == Ontology.BINOMINAL) {
            if (comment.length() > 0) {
                comment.append(' ');
            }
            comment.append(getBinominalComment(attribute.getMapping()));
        }
        return comment.length() == 0 ? "" : " COMMENT '" + comment.toString().replace("'", "\\'") + "'";
    }

    /**
     * The binominal part of a column comment: the negative value, then the positive one.
     */
    public static String getBinominalComment(NominalMapping mapping) {
        return BINOMINAL + '"' + encode(mapping.getNegativeString()) + "\",\"" + encode(mapping.getPositiveString()) + '"';
    }

    public static boolean isBinominalInComment(String comment) {
        return comment != null && comment.contains(BINOMINAL);
    }

    /**
     * The negative and the positive value, null when the comment has none (an attribute without
     * values leaves binominal:"","").
     */
    public static String[] getBinominalValuesFromComment(String comment) {
        if (comment == null) {
            return null;
        }
        Matcher m = BINOMINAL_PATTERN.matcher(comment);
        return m.find() && !(m.group(1).isEmpty() && m.group(2).isEmpty())
                ? new String[] { decode(m.group(1)), decode(m.group(2)) } : null;
    }

    /**
     * The role the comment names, null for none.
     */
    public static String getRoleFromComment(String comment) {
        if (comment == null) {
            return null;
        }
        Matcher m = ROLE_PATTERN.matcher(comment);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The annotations as a quoted Hive string, for a table comment.
     */
    public static String getAnnotationsComment(Annotations annotations) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : annotations.keySet()) {
            map.put(key, annotations.getAnnotation(key));
        }
        String text = ANNOTATIONS + GSON.toJson(map);
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * The annotations a table comment holds; empty for any other comment.
     */
    public static Annotations getAnnotationsFromComment(String comment) {
        Annotations annotations = new Annotations();
        if (comment != null && comment.trim().startsWith(ANNOTATIONS)) {
            try {
                Map<String, String> map = GSON.fromJson(comment.trim().substring(ANNOTATIONS.length()),
                        new TypeToken<LinkedHashMap<String, String>>() {}.getType());
                if (map != null) {
                    map.forEach(annotations::setAnnotation);
                }
            } catch (JsonParseException e) {
                // a comment of someone else's: no annotations
            }
        }
        return annotations;
    }

    /**
     * The column's value as a double, NaN for SQL NULL.
     */
    public static double getDoubleOrNaN(ResultSet rs, int column) throws SQLException {
        double value = rs.getDouble(column);
        return rs.wasNull() ? Double.NaN : value;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
