package eu.obsavo.hive;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Naming rules for Hive objects, shared by the plug-in and the cluster-side code: canonical (Hive-safe) table and
 * column names, the Hive keywords and the timestamp format Hive reads. The same rules are written into the R and
 * Python helpers of the Spark script operator.
 */
public final class HiveStaticUtils {

	/** The format of Hive TIMESTAMP literals. */
	public static final DateTimeFormatter SIMPLE_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final String DEFAULT_PREFIX_UNDERSCORE = "attribute";
	private static final Pattern DIGITS_ONLY = Pattern.compile("[0-9]+");
	private static final Pattern NOT_ALPHANUMERIC = Pattern.compile("[^0-9a-zA-Z]");

	/** The reserved keywords of HiveQL (Hive 2.x), upper case. */
	private static final Set<String> KEY_WORDS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
			"ALL", "ALTER", "AND", "ARRAY", "AS", "AUTHORIZATION", "BETWEEN", "BIGINT", "BINARY", "BOOLEAN", "BOTH",
			"BY", "CACHE", "CASE", "CAST", "CHAR", "COLUMN", "COMMIT", "CONF", "CONSTRAINT", "CREATE", "CROSS",
			"CUBE", "CURRENT", "CURRENT_DATE", "CURRENT_TIMESTAMP", "CURSOR", "DATABASE", "DATE", "DAYOFWEEK",
			"DECIMAL", "DELETE", "DESCRIBE", "DISTINCT", "DOUBLE", "DROP", "ELSE", "END", "EXCHANGE", "EXISTS",
			"EXTENDED", "EXTERNAL", "EXTRACT", "FALSE", "FETCH", "FLOAT", "FLOOR", "FOLLOWING", "FOR", "FOREIGN",
			"FROM", "FULL", "FUNCTION", "GRANT", "GROUP", "GROUPING", "HAVING", "IF", "IMPORT", "IN", "INNER",
			"INSERT", "INT", "INTEGER", "INTERSECT", "INTERVAL", "INTO", "IS", "JOIN", "LATERAL", "LEFT", "LESS",
			"LIKE", "LOCAL", "MACRO", "MAP", "MORE", "NONE", "NOT", "NULL", "OF", "ON", "ONLY", "OR", "ORDER",
			"OUT", "OUTER", "OVER", "PARTIALSCAN", "PARTITION", "PERCENT", "PRECEDING", "PRECISION", "PRESERVE",
			"PRIMARY", "PROCEDURE", "RANGE", "READS", "REDUCE", "REFERENCES", "REGEXP", "REVOKE", "RIGHT", "RLIKE",
			"ROLLBACK", "ROLLUP", "ROW", "ROWS", "SELECT", "SET", "SMALLINT", "START", "TABLE", "TABLESAMPLE",
			"THEN", "TIMESTAMP", "TO", "TRANSFORM", "TRIGGER", "TRUE", "TRUNCATE", "UNBOUNDED", "UNION",
			"UNIQUEJOIN", "UPDATE", "USER", "USING", "UTC_TMESTAMP", "VALUES", "VARCHAR", "VIEWS", "WHEN", "WHERE",
			"WINDOW", "WITH")));

	private HiveStaticUtils() {
	}

	public static Set<String> getKeyWords() {
		return KEY_WORDS;
	}

	/**
	 * The Hive-safe form of a name. Null or empty names are returned unchanged. Names made of digits only or equal
	 * to a Hive keyword (ignoring case) get a trailing "_" and nothing else ("123" → "123_"). Otherwise every
	 * character other than a-z, A-Z, 0-9 becomes "_", a leading "_" gets the given prefix, and the result is lower
	 * case ("My Col" → "my_col", "#Id" → "attribute_id").
	 */
	public static String getCanonicalName(String name, String defaultPrefixUnderscore) {
		if (name == null || name.isEmpty()) {
			return name;
		}
		if (DIGITS_ONLY.matcher(name).matches() || KEY_WORDS.contains(name.toUpperCase())) {
			return name + "_";
		}
		String canonicalName = NOT_ALPHANUMERIC.matcher(name).replaceAll("_");
		if (canonicalName.charAt(0) == '_') {
			canonicalName = defaultPrefixUnderscore + canonicalName;
		}
		return canonicalName.toLowerCase();
	}

	/** The Hive-safe column name for an attribute name (prefix "attribute" for a leading underscore). */
	public static String getCanonicalAttributeName(String name) {
		return getCanonicalName(name, DEFAULT_PREFIX_UNDERSCORE);
	}

	/**
	 * Whether a table name, optionally qualified by its database ("db.table"), is already in canonical form, so Hive
	 * keeps it as it is.
	 */
	public static boolean isCanonicalTableName(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			return false;
		}
		String[] parts = tableName.split("\\.", -1);
		if (parts.length > 2) {
			return false;
		}
		for (String part : parts) {
			if (part.isEmpty() || !part.equals(getCanonicalName(part, DEFAULT_PREFIX_UNDERSCORE))) {
				return false;
			}
		}
		return true;
	}
}
