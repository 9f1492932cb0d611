package eu.obsavo.datahandler.hive;

import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.tools.Ontology;

import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * What Hive tells about a table or view: its columns with types and comments (roles, binominal values), partition
 * keys, table type, location, storage format and table parameters. Read from the rows of "DESCRIBE FORMATTED"
 * (three trimmed cells per row: label or column name, value or type, comment or parameter value). Objects only
 * listed (not yet described) or not found are represented too, so the Hive browser can show them.
 */
public class HiveTableExtendedMetaData {

	private static final String TABLE_TYPE_VIEW = "VIRTUAL_VIEW";
	private static final String TABLE_TYPE_EXTERNAL = "EXTERNAL_TABLE";
	private static final String DEFAULT_FIELD_SEPARATOR = "\u0001";
	private static final String DEFAULT_NULL_STRING = "\\N";

	/** Hive file format names by the input format class Hive reports. */
	private static final Map<String, String> FILE_FORMAT_BY_INPUT_FORMAT = new HashMap<>();
	static {
		FILE_FORMAT_BY_INPUT_FORMAT.put("org.apache.hadoop.mapred.TextInputFormat", "TEXTFILE");
		FILE_FORMAT_BY_INPUT_FORMAT.put("org.apache.hadoop.mapred.SequenceFileInputFormat", "SEQUENCEFILE");
		FILE_FORMAT_BY_INPUT_FORMAT.put("org.apache.hadoop.hive.ql.io.RCFileInputFormat", "RCFILE");
		FILE_FORMAT_BY_INPUT_FORMAT.put("org.apache.hadoop.hive.ql.io.orc.OrcInputFormat", "ORC");
		FILE_FORMAT_BY_INPUT_FORMAT.put("org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat", "PARQUET");
		FILE_FORMAT_BY_INPUT_FORMAT.put("org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat", "AVRO");
	}

	private enum State {
		DESCRIBED, UNDESCRIBED, UNKNOWN
	}

	/** Where and how the data is stored, and the columns. */
	public static class StorageDescriptor {

		/** The columns, in table order, partition keys last. */
		public static class Columns {

			/** One column: name, Hive type, comment, position, and whether it is a partition key. */
			public static class Column {

				private final String name;
				private final String type;
				private final String comment;
				private final int index;
				private final boolean partitionKey;

				Column(String name, String type, String comment, int index, boolean partitionKey) {
					this.name = name;
					this.type = type;
					this.comment = comment;
					this.index = index;
					this.partitionKey = partitionKey;
				}

				public String getName() {
					return name;
				}

				public String getType() {
					return type;
				}

				public String getComment() {
					return comment;
				}

				public int getIndex() {
					return index;
				}

				public boolean isPartitionKey() {
					return partitionKey;
				}

				/** A column is binominal when its comment carries the two values. */
				public boolean isBinominal() {
					return HiveUtils.getBinominalValuesFromComment(comment) != null;
				}

				public String getNegativeBinominalValue() {
					String[] values = HiveUtils.getBinominalValuesFromComment(comment);
					return values == null ? null : values[0];
				}

				public String getPositiveBinominalValue() {
					String[] values = HiveUtils.getBinominalValuesFromComment(comment);
					return values == null ? null : values[1];
				}
			}

			private final List<Column> column = new ArrayList<>();
		}

		private final Columns columns = new Columns();
		private String location;
		private String inputFormat;
		private final Map<String, String> parameters = new HashMap<>();
	}

	private final String name;
	private final State state;
	private final StorageDescriptor storageDescriptor = new StorageDescriptor();
	private final Map<String, String> tableParameters = new HashMap<>();
	private String tableType;
	private String viewOriginalText;
	private long lastModifiedTime = -1L;

	private HiveTableExtendedMetaData(String name, State state) {
		this.name = name;
		this.state = state;
	}

	/**
	 * Reads the rows of "DESCRIBE FORMATTED name".
	 *
	 * @param name the table or view
	 * @param description the rows, each with its three cells trimmed (null cells as "")
	 * @param skipColumns when true, the columns are not kept (only the table's properties are needed)
	 */
	public static HiveTableExtendedMetaData createHiveTableExtendedMetaData(String name, List<String[]> description, boolean skipColumns) {
		HiveTableExtendedMetaData md = new HiveTableExtendedMetaData(name, State.DESCRIBED);
		// the sections: columns first, then "# Partition Information", "# Detailed Table Information",
		// "# Storage Information", "# View Information"; a key/value row without label belongs to the
		// last labelled row ("Table Parameters:", "Storage Desc Params:")
		boolean inColumns = true;
		boolean inPartitionColumns = false;
		String lastLabel = "";
		List<String[]> columns = new ArrayList<>();
		List<String[]> partitionColumns = new ArrayList<>();
		for (String[] row : description) {
			String first = row.length > 0 && row[0] != null ? row[0].trim() : "";
			String second = row.length > 1 && row[1] != null ? row[1].trim() : "";
			String third = row.length > 2 && row[2] != null ? row[2].trim() : "";
			if (first.startsWith("#")) {
				if (first.startsWith("# Partition Information")) {
					inColumns = false;
					inPartitionColumns = true;
				} else if (!first.startsWith("# col_name")) {
					inColumns = false;
					inPartitionColumns = false;
				}
				continue;
			}
			if (first.isEmpty() && second.isEmpty() && third.isEmpty()) {
				continue;
			}
			if (inColumns || inPartitionColumns) {
				if (!first.isEmpty()) {
					// Hive shows comments Java-escaped (role:\"label\")
					(inColumns ? columns : partitionColumns).add(new String[]{first, second, StringEscapeUtils.unescapeJava(third)});
				}
				continue;
			}
			if (!first.isEmpty()) {
				lastLabel = first;
				md.readLabel(first, second);
			} else if (!second.isEmpty()) {
				if (lastLabel.startsWith("Table Parameters")) {
					md.tableParameters.put(second, StringEscapeUtils.unescapeJava(third));
				} else if (lastLabel.startsWith("Storage Desc Params")) {
					md.storageDescriptor.parameters.put(second, third);
				}
			}
		}
		// partition keys are listed among the columns too (Hive 2), so they are taken out there
		List<String> partitionNames = partitionColumns.stream().map(c -> c[0]).collect(Collectors.toList());
		if (!skipColumns) {
			int index = 0;
			for (String[] c : columns) {
				if (!partitionNames.contains(c[0])) {
					md.storageDescriptor.columns.column.add(new StorageDescriptor.Columns.Column(c[0], c[1], c[2], index++, false));
				}
			}
			for (String[] c : partitionColumns) {
				md.storageDescriptor.columns.column.add(new StorageDescriptor.Columns.Column(c[0], c[1], c[2], index++, true));
			}
		}
		md.partitionKeys = partitionNames;
		for (String key : Arrays.asList("last_modified_time", "transient_lastDdlTime")) {
			try {
				md.lastModifiedTime = Math.max(md.lastModifiedTime, Long.parseLong(md.tableParameters.getOrDefault(key, "-1")));
			} catch (NumberFormatException ignored) {
			}
		}
		return md;
	}

	/** An object known by name only (listed, not described yet). */
	public static HiveTableExtendedMetaData createUndescribedHiveTableExtendedMetaData(String name) {
		return new HiveTableExtendedMetaData(name, State.UNDESCRIBED);
	}

	/** An object that could not be described. */
	public static HiveTableExtendedMetaData createUnkownHiveTableExtendedMetaData(String name) {
		return new HiveTableExtendedMetaData(name, State.UNKNOWN);
	}

	private List<String> partitionKeys = Collections.emptyList();

	private void readLabel(String label, String value) {
		switch (label) {
			case "Location:":
				storageDescriptor.location = value;
				break;
			case "Table Type:":
				tableType = value;
				break;
			case "InputFormat:":
				storageDescriptor.inputFormat = value;
				break;
			case "View Original Text:":
				viewOriginalText = value;
				break;
			default:
				break;
		}
	}

	public String getName() {
		return name;
	}

	public boolean isDescribed() {
		return state == State.DESCRIBED;
	}

	public MetaDataInfo isUnknown() {
		return state == State.UNKNOWN ? MetaDataInfo.YES : MetaDataInfo.NO;
	}

	public MetaDataInfo isView() {
		if (!isDescribed()) {
			return MetaDataInfo.UNKNOWN;
		}
		return TABLE_TYPE_VIEW.equals(tableType) ? MetaDataInfo.YES : MetaDataInfo.NO;
	}

	public MetaDataInfo isTable() {
		if (!isDescribed()) {
			return MetaDataInfo.UNKNOWN;
		}
		return TABLE_TYPE_VIEW.equals(tableType) ? MetaDataInfo.NO : MetaDataInfo.YES;
	}

	public MetaDataInfo isExternal() {
		if (!isDescribed()) {
			return MetaDataInfo.UNKNOWN;
		}
		return TABLE_TYPE_EXTERNAL.equals(tableType) ? MetaDataInfo.YES : MetaDataInfo.NO;
	}

	public MetaDataInfo isPartitioned() {
		if (!isDescribed()) {
			return MetaDataInfo.UNKNOWN;
		}
		return partitionKeys.isEmpty() ? MetaDataInfo.NO : MetaDataInfo.YES;
	}

	/** "view" or "table" (or "object" while not described), as shown to the user. */
	public String getTypeString() {
		switch (isView()) {
			case YES:
				return "view";
			case NO:
				return "table";
			default:
				return "object";
		}
	}

	public List<StorageDescriptor.Columns.Column> getColumnList() {
		return storageDescriptor.columns.column;
	}

	public int getColumnCount() {
		return storageDescriptor.columns.column.size();
	}

	public List<String> getPartitionKeys() {
		return partitionKeys;
	}

	/** The partition keys separated by ", ". */
	public String getPartitionKeyList() {
		return String.join(", ", partitionKeys);
	}

	/** The location URI as Hive reports it, or null (views). */
	public String getLocation() {
		return storageDescriptor.location == null || storageDescriptor.location.isEmpty() ? null : storageDescriptor.location;
	}

	/** The path part of the location (without scheme and authority), or null. */
	public String getDirectory() {
		String location = getLocation();
		if (location == null) {
			return null;
		}
		int scheme = location.indexOf("://");
		if (scheme < 0) {
			return location;
		}
		int path = location.indexOf('/', scheme + 3);
		return path < 0 ? "/" : location.substring(path);
	}

	/** The input format class Hive reports. */
	public String getFileFormat() {
		return storageDescriptor.inputFormat;
	}

	/** The Hive file format name (TEXTFILE, PARQUET, ORC, ...) of the input format, else the input format class. */
	public String getFormattedFileFormat() {
		String inputFormat = getFileFormat();
		return inputFormat == null ? null : FILE_FORMAT_BY_INPUT_FORMAT.getOrDefault(inputFormat, inputFormat);
	}

	/** The field separator of delimited text storage (field.delim), by default Ctrl-A. */
	public String getFieldSeparator() {
		String sep = storageDescriptor.parameters.get("field.delim");
		return sep == null || sep.isEmpty() ? DEFAULT_FIELD_SEPARATOR : sep;
	}

	/** The string stored for NULL (serialization.null.format), by default \N. */
	public String getNullString() {
		String nullString = storageDescriptor.parameters.get("serialization.null.format");
		return nullString == null ? DEFAULT_NULL_STRING : nullString;
	}

	public String getTableComment() {
		return tableParameters.get("comment");
	}

	public String getViewOriginalText() {
		return viewOriginalText;
	}

	/** Seconds since the epoch of the last change Hive recorded, or -1. */
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	/** The meta data of the example set this table gives: one attribute per column, with role and binominal values. */
	public HadoopExampleSetMetaData buildHadoopExampleSetMetaData() {
		HadoopExampleSetMetaData md = new HadoopExampleSetMetaData();
		for (StorageDescriptor.Columns.Column column : getColumnList()) {
			int type = HiveHandler.convertHiveAttributeToSolreVexAttribute(column.getType(), column.getComment());
			AttributeMetaData amd = new AttributeMetaData(column.getName(), type, HiveUtils.getRoleFromComment(column.getComment()));
			if (type == Ontology.BINOMINAL && column.isBinominal()) {
				amd.setValueSet(new LinkedHashSet<>(Arrays.asList(column.getNegativeBinominalValue(), column.getPositiveBinominalValue())), SetRelation.EQUAL);
			}
			md.addAttribute(amd);
		}
		return md;
	}
}
