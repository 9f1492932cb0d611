/*
 * Converts cells of a Spark row into doubles according to the column's Spark SQL type, and renders
 * such values as text. fromDataTypes picks one constant of this enum for a schema type, and
 * getDataFrameTypeAsDouble switches on that constant. Numeric types are widened straight to
 * double. Every other type is turned into a string by getStringRepresentation, and the attribute's
 * mapping turns that string into a number. The renderer recurses through maps, sequences, lists
 * and nested rows to build JSON-like text, and it quotes strings only below the top level.
 */
package eu.obsavo.spark;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorException;

import eu.obsavo.hive.HiveStaticUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.BinaryType;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.NullType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;

import scala.collection.JavaConversions;

/**
 * Enum representing DataType of DataFrame columns
 */
public enum DataFrameType {
	/**
	 * The flag agrees with the switch in getDataFrameTypeAsDouble: constants marked true go
	 * through the attribute's nominal mapping, and those marked false are widened directly, with
	 * NullType giving NaN.
	 */
	BinaryType				(true),
	BooleanType				(true),
	DateType				(true),
	DecimalType				(false),
	DoubleType				(false),
	FloatType				(false),
	IntegerType				(false),
	LongType				(false),
	MapType					(true),
	NullType				(false),
	ShortType				(false),
	ByteType				(false),
	StringType				(true),
	StructType				(true),
	TimestampType			(true),
	ArrayType				(true),
	;

	/**
	 * true if the type is in practice mapped to nominal value type
	 */
	public final boolean mapped;

	DataFrameType(boolean mapped)
	{
		this.mapped = mapped;
	}

	/**
	 * Returns the value as a double. For nominal attribute types, it will check the
	 * map and return the mapped value
	 */
	public static double getDataFrameTypeAsDouble(Row row, DataFrameType parquetType, int index, Attribute a) throws OperatorException {
		// A null cell gives NaN whatever the column type, so none of the typed getters in the
		// switch ever reads a null cell.
		if (row.get(index) == null) {
			return Double.NaN;
		}

		try {
			switch (parquetType) {
				case BinaryType:
					// The bytes are decoded as UTF-8 text, and the number that the mapping's
					// mapString returns for that text is the result.
					return a.getMapping().mapString(getStringRepresentation(row.getAs(index), false));
				case BooleanType:
					return a.getMapping().mapString(getStringRepresentation(row.getBoolean(index), false)); // can be made more efficient
				case DateType:
					return a.getMapping().mapString(getStringRepresentation(row.getDate(index), false));
				case TimestampType:
					return a.getMapping().mapString(getStringRepresentation(row.getTimestamp(index), false));
				case DecimalType:
					// doubleValue can round decimals whose precision is beyond what a double
					// holds.
					return row.getDecimal(index).doubleValue();
				case DoubleType:
					return row.getDouble(index);
				case FloatType:
					return row.getFloat(index);
				case IntegerType:
					return row.getInt(index);
				case LongType:
					// A long above 2^53 can lose its low bits, e.g. 2^53+1 becomes 2^53.
					return row.getLong(index);
				case ShortType:
					return row.getShort(index);
				case ByteType:
					return row.getByte(index);
				case NullType:
					return Double.NaN;
				case MapType:
					return a.getMapping().mapString(getStringRepresentation(row.getJavaMap(index), false));
				case StructType:
					return a.getMapping().mapString(getStringRepresentation(row.getStruct(index), false));
				case ArrayType:
					return a.getMapping().mapString(getStringRepresentation(row.getList(index), false));
				case StringType:
					return a.getMapping().mapString(getStringRepresentation(row.getString(index), false));
				default:
					return a.getMapping().mapString(getStringRepresentation(row.get(index), false));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Only an out-of-range index is wrapped into an OperatorException that names the
			// attribute; other exceptions propagate unchanged.
			throw new OperatorException("Failed to create nominal mapping for attribute " + a.getName() + ".", e);
		}
	}

	/**
	 * Renders at the top level, so a plain string comes back without quotes.
	 */
	public static String getStringRepresentation(Object obj) {
		return getStringRepresentation(obj, false);
	}

	/**
	 * Converts a Spark Row object into string.
	 *
	 * Used for converting Structs, Maps, Rows, Seqs.
	 */
	@SuppressWarnings("unchecked")
	private static String getStringRepresentation(Object obj, boolean nested) {
		// Null becomes the literal text null, e.g. a list of "a" and null renders as ["a",null].
		if (obj == null) {
			return "null";
		} else if (obj instanceof scala.collection.Map<?, ?>) {
			// TODO? because of possible Java issues, nested output might be inconsistent
			return getStringRepresentation(JavaConversions.mapAsJavaMap((scala.collection.Map<?, ?>)obj), nested);
		} else if (obj instanceof scala.collection.Seq<?>) {
			/* might have to convert JSON array into normal JSON format */
			return getStringRepresentation(JavaConversions.seqAsJavaList((scala.collection.Seq<?>)obj), nested);
		} else if (obj instanceof byte[]) {
			// Byte arrays are decoded as UTF-8 and are not quoted, even when nested.
			return new String((byte[])obj, StandardCharsets.UTF_8);
		} else if (obj instanceof Boolean) {
			return ((Boolean)obj).booleanValue() ? "true" : "false";
		} else if (obj instanceof java.sql.Date) {
			// The date is read through its epoch milliseconds in the JVM's default time zone, so
			// the text depends on that zone; it uses the same formatter as timestamps.
			return Instant.ofEpochMilli(((java.sql.Date) obj).getTime())
					.atZone(ZoneId.systemDefault())
					.toLocalDateTime()
					.format(HiveStaticUtils.SIMPLE_DATETIME_FORMATTER);
		} else if (obj instanceof Timestamp) {
			/*
			* Timestamp has a very long and precise time format, however the default Date attribute type has a much simpler structure
			* We need to truncate the information down
			* This causes precision loss in fractional seconds
			*/
			return ((Timestamp)obj).toLocalDateTime().format(HiveStaticUtils.SIMPLE_DATETIME_FORMATTER);
		} else if (obj instanceof BigDecimal) {
			return ((BigDecimal) obj).toString();
		} else if (obj instanceof Double) {
			return ((Double)obj).toString();
		} else if (obj instanceof Float) {
			return ((Float)obj).toString();
		} else if (obj instanceof Integer) {
			return ((Integer)obj).toString();
		} else if (obj instanceof Long) {
			return ((Long)obj).toString();
		} else if (obj instanceof Short) {
			return ((Short)obj).toString();
		} else if (obj instanceof Byte) {
			return ((Byte)obj).toString();
		} else if (obj instanceof String) {
			// Only nested strings get quotes: the list "x","y" renders as ["x","y"], while a
			// top-level "x" stays x.
			return (nested ? "\"" + obj + "\"" : (String)obj);
		} else if (obj instanceof java.util.Map) { // Java Map
			// Keys and values are both rendered as nested, so string keys are quoted, e.g.
			// {"a":1}; entries follow the map's iteration order.
			return	 "{" +
					((java.util.Map<?, ?>) obj).entrySet().stream()
											 .map(e->getStringRepresentation(e.getKey(), true) + ":" + getStringRepresentation(e.getValue(), true))
											 .collect(Collectors.joining(","))
					+ "}";
		} else if (obj instanceof Row) {
			// A row becomes an object whose keys are the schema field names in schema order, e.g.
			// fields name="x" and n=2 give {"name":"x","n":2}.
			Row row = ((Row)obj);
			StructField[] fields = row.schema().fields();
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			// The flag puts a comma before every field except the first.
			boolean first = true;

			for (int index = 0; index < fields.length; index++) {
				StructField field = fields[index];

				// Add , between objects
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}

				sb.append("\"" + field.name() + "\"");
				sb.append(":");
				// The value is fetched by getObjectFromRow, so a map column arrives as a Java map,
				// and it is rendered as nested.
				sb.append(getStringRepresentation(getObjectFromRow(row, index, field.dataType()), true));
			}

			sb.append("}");

			return sb.toString();

		} else if (obj instanceof List) {
			// Elements are rendered as nested and joined with commas inside brackets.
			return	 "[" +
					((List<?>) obj).stream()
							.map(e->getStringRepresentation(e, true))
							.collect(Collectors.joining(","))
					+ "]";
		} else { // if new types pop up
			// Any other type falls back to its toString.
			return obj.toString();
		}
	}

	/**
	 * Helper function to decode based on type
	 */
	private static Object getObjectFromRow(Row row, int index, DataType type) {
		// A map column is read as a Java map so the renderer's java.util.Map branch can format it;
		// other columns are read with row.get.
		if (type instanceof org.apache.spark.sql.types.MapType) {
			return row.getJavaMap(index);
		} else if (type instanceof List<?>) {
			return row.getList(index);
		} else {
			return row.get(index);
		}
	}

	/**
	 * The checks match on the class of the Spark type object, so parameterized types such as a
	 * decimal with any precision or an array of any element type map to a single constant.
	 */
	public static DataFrameType fromDataTypes(DataType type) {
		if (type instanceof BinaryType) {
			return BinaryType;
		} else if (type instanceof BooleanType) {
			return BooleanType;
		} else if (type instanceof DateType) {
			return DateType;
		} else if (type instanceof TimestampType) {
			return TimestampType;
		} else if (type instanceof DecimalType) {
			return DecimalType;
		} else if (type instanceof DoubleType) {
			return DoubleType;
		} else if (type instanceof FloatType) {
			return FloatType;
		} else if (type instanceof IntegerType) {
			return IntegerType;
		} else if (type instanceof LongType) {
			return LongType;
		} else if (type instanceof ShortType) {
			return ShortType;
		} else if (type instanceof ByteType) {
			return ByteType;
		} else if (type instanceof NullType) {
			return NullType;
		} else if (type instanceof StringType) {
			return StringType;
		} else if (type instanceof MapType) {
			return MapType;
		} else if (type instanceof StructType) {
			return StructType;
		} else if (type instanceof ArrayType) {
			return ArrayType;
		}
		// Any unrecognized type is treated as StringType, so its values go through the nominal
		// mapping as text.
		return StringType;
	}
}
