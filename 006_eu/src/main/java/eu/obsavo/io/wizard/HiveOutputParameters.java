package eu.obsavo.io.wizard;

import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.ObsavoFileFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for Hive related settings.
 */
public class HiveOutputParameters {

	/** The default row format options */
	public static final String[] ROW_FORMATS = { "Default format", "DELIMITED", "Custom SerDe" };

	/** Default format */
	public static final int ROW_FORMAT_DEFAULT = 0;

	/** Delimited format */
	public static final int ROW_FORMAT_DELIMITED = 1;

	/** Custom SerDE format */
	public static final int ROW_FORMAT_CUSTOM_SERDE = 2;

	/** Hive default fields delimiter */
	public static final String DEFAULT_FIELD_DELIMITER = "\\001";

	/**
	 * Empty string (i.e., not set) since setting as default value is not
	 * required
	 */
	public static final String DEFAULT_FIELD_ESCAPE = "";

	/** Hive default collection delimiter */
	public static final String DEFAULT_COLLECTION_DELIMITER = "\\002";

	/** Hive default map keys delimiter */
	public static final String DEFAULT_MAP_KEYS_DELIMITER = "\\003";

	/** Hive default lines delimiter */
	public static final String DEFAULT_LINES_DELIMITER = "\\n";

	/** Hive default null symbol */
	public static final String DEFAULT_NULL_CHAR = "\\\\N";

	/** Default maximum number of partitions */
	public static final int DEFAULT_MAX_PARTITIONS = -1;

	/** Load to a permanent table */
	boolean permanentTable = false;

	/** Recreate the table even if the table already exists */
	boolean dropFirst = true;

	/** Drop data immediately */
	boolean purge = false;

	/** The name of the table */
	String tableName = "";

	/** Enable partitioning */
	boolean partitioned = false;

	/** Attribute names used for partitioning */
	List<String> partitioningAttributeNames = new ArrayList<>();

	/** Maximum number of partitions */
	int maxPartitions = DEFAULT_MAX_PARTITIONS;

	/** Show custom storage options */
	boolean customStorage = false;

	/** Uses a custom storage handler */
	boolean customStorageHandler = false;

	/** The selected row format */
	int rowFormat = ROW_FORMAT_DEFAULT;

	/** Fields delimiter */
	String fieldsDelimiter = DEFAULT_FIELD_DELIMITER;

	/** Fields escape character */
	String fieldsEscapeChar = DEFAULT_FIELD_ESCAPE;

	/** Collection delimiter */
	String collectionDelimiter = DEFAULT_COLLECTION_DELIMITER;

	/** Map keys delimiter */
	String mapKeysDelimiter = DEFAULT_MAP_KEYS_DELIMITER;

	/** Lines delimiter */
	String linesDelimiter = DEFAULT_LINES_DELIMITER;

	/** Null character */
	String nullCharacter = DEFAULT_NULL_CHAR;

	/** Class name of the custom SerDe */
	String serdeClassName = "";

	/** Custom Serde properties */
	Map<String, String> serdeProperties = new LinkedHashMap<>();

	/** Input file format */
	String fileInputFormat = "";

	/** Output file format */
	String fileOutputFormat = "";

	/** The used Hive file format */
	ObsavoFileFormat fileFormat = FileFormatHive.DEFAULT;

	/** Class name of the custom storage handler */
	String storageHandlerClassName = "";

	/**
	 * @return the attribute names used for partitioning
	 */
	public List<String> getPartitioningAttributeNames() {
		// Returns the live list, not a copy, so edits by the caller change these settings.
		return partitioningAttributeNames;
	}

	/**
	 * Set attributes used for partitioning.
	 * 
	 * @param attributeNames
	 *            the attribute names
	 */
	public void setPartitioningAttributeNames(final List<String> attributeNames) {
		// Keeps the given list reference with no copy and no null check.
		this.partitioningAttributeNames = attributeNames;
	}

	/**
	 * @return the table name
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Set the table name.
	 * 
	 * @param tableName
	 *            the table name
	 */
	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @return true if the table should be dropped if exists; false otherwise
	 */
	public boolean isDropFirst() {
		return dropFirst;
	}

	/**
	 * Sets drop table behavior.
	 * 
	 * @param dropFirst
	 *            true if the table should be dropped if exists; false otherwise
	 */
	public void setDropFirst(final boolean dropFirst) {
		this.dropFirst = dropFirst;
	}

	/**
	 * @return true if selected the purge mode; false otherwise
	 */
	public boolean isPurge() {
		return purge;
	}

	/**
	 * Set purge setting.
	 * 
	 * @param purge
	 *            true if selected the purge mode; false otherwise
	 */
	public void setPurge(final boolean purge) {
		this.purge = purge;
	}

	/**
	 * @return true if selected to create a permanent table; false otherwise
	 */
	public boolean isPermanentTable() {
		return permanentTable;
	}

	/**
	 * Set the selected option for permanent table.
	 * 
	 * @param permanentTable
	 *            true if selected to create a permanent table; false otherwise
	 */
	public void setPermanentTable(final boolean permanentTable) {
		this.permanentTable = permanentTable;
	}

	/**
	 * @return true if partitioning is enabled; false otherwise
	 */
	public boolean isPartitioned() {
		return partitioned;
	}

	/**
	 * Set the partitioned option.
	 * 
	 * @param partitioned
	 *            true if partitioning is enabled; false otherwise
	 */
	public void setPartitioned(final boolean partitioned) {
		this.partitioned = partitioned;
	}

	/**
	 * @return the maximum number of partitions
	 */
	public int getMaxPartitions() {
		// Defaults to DEFAULT_MAX_PARTITIONS, which is -1.
		return maxPartitions;
	}

	/**
	 * Set the maximum number of partitions.
	 * 
	 * @param maxPartitions
	 *            the maximum number of partitions
	 */
	public void setMaxPartitions(final int maxPartitions) {
		// Stored as given with no range check, so -1, zero or negative values all pass through.
		this.maxPartitions = maxPartitions;
	}

	/**
	 * @return true if custom storage options are used; false otherwise
	 */
	public boolean isCustomStorage() {
		return customStorage;
	}

	/**
	 * Set if custom storage options are used.
	 * 
	 * @param customStorage
	 *            true if custom storage options are used; false otherwise
	 */
	public void setCustomStorage(final boolean customStorage) {
		this.customStorage = customStorage;
	}

	/**
	 * @return true if custom storage handler is used; false otherwise
	 */
	public boolean isCustomStorageHandler() {
		return customStorageHandler;
	}

	/**
	 * Set if custom storage handler is used.
	 * 
	 * @param customStorageHandler
	 *            true if custom storage handler is used; false otherwise
	 */
	public void setCustomStorageHandler(final boolean customStorageHandler) {
		this.customStorageHandler = customStorageHandler;
	}

	/**
	 * @return the selected row format
	 */
	public int getRowFormat() {
		return rowFormat;
	}

	/**
	 * Set the selected row format.
	 * 
	 * @param rowFormat
	 *            the selected row format
	 */
	public void setRowFormat(final int rowFormat) {
		// Expected to be one of the ROW_FORMAT_* constants, which index ROW_FORMATS; for example,
		// ROW_FORMAT_DELIMITED is 1 and maps to "DELIMITED". Values outside 0..2 are not rejected
		// here.
		this.rowFormat = rowFormat;
	}

	/**
	 * @return the fields delimiter
	 */
	public String getFieldsDelimiter() {
		// Delimiters are kept as escape text rather than the raw character; the default "\\001" is
		// four characters, a backslash followed by three digits.
		return fieldsDelimiter;
	}

	/**
	 * Set the fields delimiter.
	 * 
	 * @param fieldsDelimiter
	 *            the fields delimiter
	 */
	public void setFieldsDelimiter(final String fieldsDelimiter) {
		// Stored as given with no check on length or content.
		this.fieldsDelimiter = fieldsDelimiter;
	}

	/**
	 * @return the fields escape character
	 */
	public String getFieldsEscapeChar() {
		// An empty string means no escape character is set; this is the default.
		return fieldsEscapeChar;
	}

	/**
	 * Set the fields escape character.
	 * 
	 * @param FieldsEscapeChar
	 *            the fields escape character
	 */
	public void setFieldsEscapeChar(final String FieldsEscapeChar) {
		this.fieldsEscapeChar = FieldsEscapeChar;
	}

	/**
	 * @return the collection delimiter
	 */
	public String getCollectionDelimiter() {
		return collectionDelimiter;
	}

	/**
	 * Set the collection delimiter.
	 * 
	 * @param collectionDelimiter
	 *            the collection delimiter
	 */
	public void setCollectionDelimiter(final String collectionDelimiter) {
		this.collectionDelimiter = collectionDelimiter;
	}

	/**
	 * @return the map keys delimiter
	 */
	public String getMapKeysDelimiter() {
		return mapKeysDelimiter;
	}

	/**
	 * Set the map keys delimiter.
	 * 
	 * @param mapKeysDelimiter
	 *            the map keys delimiter
	 */
	public void setMapKeysDelimiter(final String mapKeysDelimiter) {
		this.mapKeysDelimiter = mapKeysDelimiter;
	}

	/**
	 * @return the lines delimiter
	 */
	public String getLinesDelimiter() {
		return linesDelimiter;
	}

	/**
	 * Set the lines delimiter.
	 * 
	 * @param linesDelimiter
	 *            the lines delimiter
	 */
	public void setLinesDelimiter(final String linesDelimiter) {
		this.linesDelimiter = linesDelimiter;
	}

	/**
	 * @return the null character
	 */
	public String getNullCharacter() {
		// The default null symbol is three characters: two backslashes and N.
		return nullCharacter;
	}

	/**
	 * Set the null character.
	 * 
	 * @param nullCharacter
	 *            the null character
	 */
	public void setNullCharacter(final String nullCharacter) {
		this.nullCharacter = nullCharacter;
	}

	/**
	 * @return the class name of the custom Serde object
	 */
	public String getSerdeClassName() {
		return serdeClassName;
	}

	/**
	 * Set the class name of the custom SerDE object.
	 * 
	 * @param serdeClassName
	 *            the class name of the custom SerDE object
	 */
	public void setSerdeClassName(final String serdeClassName) {
		this.serdeClassName = serdeClassName;
	}

	/**
	 * @return the custom SerDE properties
	 */
	public Map<String, String> getSerdeProperties() {
		// Returns the live map, not a copy; the LinkedHashMap default keeps properties in
		// insertion order.
		return serdeProperties;
	}

	/**
	 * Set the custom SerDE properties.
	 * 
	 * @param serdeProperties
	 *            the custom SerDE properties
	 */
	public void setSerdeProperties(final Map<String, String> serdeProperties) {
		// Keeps the given map reference, so the caller shares it.
		this.serdeProperties = serdeProperties;
	}

	/**
	 * @return the class name of the file input format
	 */
	public String getFileInputFormat() {
		return fileInputFormat;
	}

	/**
	 * Set the class name of the file input format.
	 * 
	 * @param fileInputFormat
	 *            the class name of the file input format
	 */
	public void setFileInputFormat(final String fileInputFormat) {
		this.fileInputFormat = fileInputFormat;
	}

	/**
	 * @return the class name of the file output format
	 */
	public String getFileOutputFormat() {
		return fileOutputFormat;
	}

	/**
	 * Set the class name of the file output format.
	 * 
	 * @param fileOutputFormat
	 *            the class name of the file output format
	 */
	public void setFileOutputFormat(final String fileOutputFormat) {
		this.fileOutputFormat = fileOutputFormat;
	}

	/**
	 * @return the used Hive file format
	 */
	public ObsavoFileFormat getFileFormat() {
		return fileFormat;
	}

	/**
	 * Set the used Hive file format.
	 * 
	 * @param fileFormat
	 *            the used Hive file format
	 */
	public void setFileFormat(final ObsavoFileFormat fileFormat) {
		// Accepts any value, including null; the default is FileFormatHive.DEFAULT.
		this.fileFormat = fileFormat;
	}

	/**
	 * @return the class name of the storage handler
	 */
	public String getStorageHandlerClassName() {
		return storageHandlerClassName;
	}

	/**
	 * Set the class name of the storage handler.
	 * 
	 * @param storageHandlerClassName
	 *            the class name of the storage handler
	 */
	public void setStorageHandlerClassName(final String storageHandlerClassName) {
		this.storageHandlerClassName = storageHandlerClassName;
	}

	/**
	 * @return true if custom storage or partitioning is used; false otherwise
	 */
	public boolean isSpecial() {
		// Depends only on customStorage and partitioned; customStorageHandler and rowFormat have
		// no effect. For example, customStorage false with partitioned true gives true.
		return customStorage || partitioned;
	}

	/**
	 * Create an instance with the default settings.
	 */
	public HiveOutputParameters() {
	}

	/**
	 * Create instance with predefined settings.
	 */
	public HiveOutputParameters(final boolean permanentTable, final boolean dropFirst, final boolean purge,
			final String tableName, final boolean partitioned, final List<String> partitioningAttributeNames,
			final int maxPartitions, final boolean customStorage, final boolean customStorageHandler,
			final int rowFormat, final String fieldsDelimiter, final String fieldsEscapeChar,
			final String collectionDelimiter, final String mapKeysDelimiter, final String linesDelimiter,
			final String nullCharacter, final String serdeClassName, final Map<String, String> serdeProperties,
			final String fileInputFormat, final String fileOutputFormat, final ObsavoFileFormat fileFormat,
			final String storageHandlerClassName) {
		// Each value is stored as given, with no validation or null checks; the list and map are
		// shared with the caller.
		this.permanentTable = permanentTable;
		this.dropFirst = dropFirst;
		this.purge = purge;
		this.tableName = tableName;
		this.partitioned = partitioned;
		this.partitioningAttributeNames = partitioningAttributeNames;
		this.maxPartitions = maxPartitions;
		this.customStorage = customStorage;
		this.customStorageHandler = customStorageHandler;
		this.rowFormat = rowFormat;
		this.fieldsDelimiter = fieldsDelimiter;
		this.fieldsEscapeChar = fieldsEscapeChar;
		this.collectionDelimiter = collectionDelimiter;
		this.mapKeysDelimiter = mapKeysDelimiter;
		this.linesDelimiter = linesDelimiter;
		this.nullCharacter = nullCharacter;
		this.serdeClassName = serdeClassName;
		this.serdeProperties = serdeProperties;
		this.fileInputFormat = fileInputFormat;
		this.fileOutputFormat = fileOutputFormat;
		this.fileFormat = fileFormat;
		this.storageHandlerClassName = storageHandlerClassName;
	}

	/**
	 * Copies a {@link HiveOutputParameters}; the partitioning attribute list
	 * and the SerDe properties map are copied, not shared.
	 * 
	 * @param p
	 *            the settings to copy
	 */
	public HiveOutputParameters(final HiveOutputParameters p) {
		// p must not be null. Strings and primitives need no deep copy; the list and map are
		// copied, so editing the copy's getPartitioningAttributeNames() does not change p.
		permanentTable = p.permanentTable;
		dropFirst = p.dropFirst;
		purge = p.purge;
		tableName = p.tableName;
		partitioned = p.partitioned;
		partitioningAttributeNames = p.partitioningAttributeNames == null ? null
				: new ArrayList<>(p.partitioningAttributeNames);
		maxPartitions = p.maxPartitions;
		customStorage = p.customStorage;
		customStorageHandler = p.customStorageHandler;
		rowFormat = p.rowFormat;
		fieldsDelimiter = p.fieldsDelimiter;
		fieldsEscapeChar = p.fieldsEscapeChar;
		collectionDelimiter = p.collectionDelimiter;
		mapKeysDelimiter = p.mapKeysDelimiter;
		linesDelimiter = p.linesDelimiter;
		nullCharacter = p.nullCharacter;
		serdeClassName = p.serdeClassName;
		serdeProperties = p.serdeProperties == null ? null : new LinkedHashMap<>(p.serdeProperties);
		fileInputFormat = p.fileInputFormat;
		fileOutputFormat = p.fileOutputFormat;
		fileFormat = p.fileFormat;
		storageHandlerClassName = p.storageHandlerClassName;
	}

	@Override
	public String toString() {
		// Lists every field. The list and map print through their own toString, and null fields
		// print as "null".
		return "HiveOutputParameters [permanentTable=" + permanentTable + ", dropFirst=" + dropFirst + ", purge="
				+ purge + ", tableName=" + tableName + ", partitioned=" + partitioned
				+ ", partitioningAttributeNames=" + partitioningAttributeNames + ", maxPartitions=" + maxPartitions
				+ ", customStorage=" + customStorage + ", customStorageHandler=" + customStorageHandler + ", rowFormat="
				+ rowFormat + ", fieldsDelimiter=" + fieldsDelimiter + ", fieldsEscapeChar=" + fieldsEscapeChar
				+ ", collectionDelimiter=" + collectionDelimiter + ", mapKeysDelimiter=" + mapKeysDelimiter
				+ ", linesDelimiter=" + linesDelimiter + ", nullCharacter=" + nullCharacter + ", serdeClassName="
				+ serdeClassName + ", serdeProperties=" + serdeProperties + ", fileInputFormat=" + fileInputFormat
				+ ", fileOutputFormat=" + fileOutputFormat + ", fileFormat=" + fileFormat + ", storageHandlerClassName="
				+ storageHandlerClassName + "]";
	}

}
