package eu.obsavo.datahandler;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.set.AbstractExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.table.internal.ColumnarExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;

import eu.obsavo.KillableOperation;
import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoNominalTools;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.ObsavoViewState;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.HiveExample;
import eu.obsavo.datahandler.hive.HiveExampleTable;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.HiveUtils;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.RuntimeOperatorExceptionWrapper;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An example set whose data is a Hive table or view. It holds the object's name (in its HiveExampleTable), the
 * attributes with their roles and annotations; the rows stay in Hive. An operator working on Hive usually creates a
 * view: the set then carries what evaluating that view costs (the operator cost), the UDFs the view's SQL needs
 * and the operators whose work the view stands for (view-state operators, shown as working while the view is
 * evaluated). Materialising turns the view into a table. Exploring reads a sample of rows into memory, e.g. for
 * display; without it the rows are streamed from Hive when iterated.
 */
public class HadoopExampleSet extends AbstractExampleSet implements Cloneable {

	private static final long serialVersionUID = 1L;

	private HiveExampleTable hiveExampleTable;

	/** The attributes with their roles; read and changed directly by the operators. */
	public Attributes attributes;

	private transient HiveHandler hiveHandler;
	private transient UDFSet udfDependencies = new UDFSet();
	private int operatorCost = 0;
	private transient List<ObsavoViewState> viewStateOperators = new ArrayList<>();
	private transient KillableOperation iteratorParent;

	/** The sample read into memory, while explored. Its column i holds the attribute with table index i. */
	private ExampleTable exploredTable;
	private boolean explored = false;

	/** The HDFS directory the data was last written to by materializeInFileFormat, if any. */
	private String materializedDirectory;

	public HadoopExampleSet(HiveExampleTable hiveExampleTable, Attributes attributes, HiveHandler hiveHandler) {
		this.hiveExampleTable = hiveExampleTable;
		this.attributes = attributes;
		this.hiveHandler = hiveHandler;
	}

	/** The name of the Hive table or view of the set, null for no set. */
	public static String getTableName(HadoopExampleSet hes) {
		return hes == null || hes.hiveExampleTable == null ? null : hes.hiveExampleTable.getTableName();
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	public HiveExampleTable getHiveExampleTable() {
		return hiveExampleTable;
	}

	/** Lets the set stand for another Hive object (e.g. a view with added columns); a sample read before is dropped. */
	public void setHadoopExampleTable(HiveExampleTable hiveExampleTable) {
		this.hiveExampleTable = hiveExampleTable;
		setExplored(false);
	}

	/** The sample in memory once explored, else the Hive table (which holds no rows in memory). */
	@Override
	public ExampleTable getExampleTable() {
		return explored ? exploredTable : hiveExampleTable;
	}

	public void setHiveHandler(HiveHandler hiveHandler) {
		this.hiveHandler = hiveHandler;
	}

	@Override
	public String getName() {
		return getTableName(this);
	}

	// ----- UDF dependencies and cost of the view -----

	public UDFSet getUdfDependencies() {
		return udfDependencies;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void addUDfDependencies(UDFSet udfs) {
		if (udfs != null) {
			udfDependencies.addUserDefinedUDFs(udfs.getUserDefinedUDFs());
			udfDependencies.addRaddopUDFs((Collection) udfs.getObsavoUDFs());
		}
	}

	public void resetUdfDependencies() {
		udfDependencies = new UDFSet();
	}

	public int getOperatorCost() {
		return operatorCost;
	}

	/** Adds the cost of one more operator's work to evaluate with the view; it does not grow beyond COST_MAX_VALUE. */
	public void addOperatorCost(int cost) {
		operatorCost = Math.min(ObsavoOperator.COST_MAX_VALUE, operatorCost + cost);
	}

	public void resetOperatorCost() {
		operatorCost = 0;
	}

	// ----- view-state operators -----

	public List<ObsavoViewState> getViewStateOperators() {
		return viewStateOperators;
	}

	/** The operator that created this view, and the view-state operators of the sets it was made from. */
	public void registerViewStateOperators(ObsavoViewState operator, HadoopExampleSet... inputs) {
		if (operator != null && !viewStateOperators.contains(operator)) {
			viewStateOperators.add(operator);
		}
		if (inputs != null) {
			for (HadoopExampleSet input : inputs) {
				if (input != null && input != this) {
					for (ObsavoViewState op : input.viewStateOperators) {
						if (!viewStateOperators.contains(op)) {
							viewStateOperators.add(op);
						}
					}
				}
			}
		}
	}

	/** Marks the view-state operators as working: the view they stand for is about to be evaluated. */
	public void reloadViewStateOperators() {
		viewStateOperators.forEach(op -> op.setInViewState(true));
	}

	/**
	 * Marks the view-state operators as not working.
	 *
	 * @param forget whether the set also forgets them (its data no longer needs their view)
	 */
	public void releaseViewStateOperators(boolean forget) {
		viewStateOperators.forEach(op -> op.setInViewState(false));
		if (forget) {
			viewStateOperators.clear();
		}
	}

	// ----- materialisation -----

	public void materialize(KillableOperation op) throws OperatorException {
		materialize(op, false);
	}

	/**
	 * Turns a view into a table ("CREATE TABLE new stored-as AS SELECT * FROM view"), if its cost reached
	 * COST_THRESHOLD_MATERIALIZATION or the materialisation is forced. The set then stands for the new table, which
	 * needs no UDFs and has no cost. A table is left as it is.
	 */
	public void materialize(KillableOperation op, boolean force) throws OperatorException {
		if (hiveExampleTable.isTable() || !force && operatorCost < ObsavoOperator.COST_THRESHOLD_MATERIALIZATION) {
			return;
		}
		HiveHandler handler = getHiveHandler(op);
		String newTableName = ObsavoTools.getTempTableName(op.getMapReduceHDFSHandler());
		addTemporaryTableToList(op, newTableName);
		String storedAs = ObsavoTools.getStoredAs(op.getMapReduceHDFSHandler().getConnectionEntry());
		handler.runScriptKillable(udfDependencies, HiveHandler.NO_PARAMS, op, "CREATE TABLE ? ? AS SELECT * FROM ?",
				newTableName, storedAs, getTableName(this));
		becomeTable(newTableName);
	}

	/**
	 * Whether the data must be written anew to be read as files of the given format: a view must; a table must
	 * unless stored in that format and, where given, with that field separator and null string.
	 */
	public boolean shouldMaterialize(KillableOperation op, String fieldSeparator, String nullString, FileFormatHive fileFormat)
			throws OperatorException {
		if (!hiveExampleTable.isTable()) {
			return true;
		}
		eu.obsavo.datahandler.hive.HiveTableExtendedMetaData md = describe();
		return !fileFormat.name().equals(md.getFormattedFileFormat())
				|| fieldSeparator != null && !fieldSeparator.equals(md.getFieldSeparator())
				|| nullString != null && !nullString.equals(md.getNullString());
	}

	public void materializeAsText(KillableOperation op, TempHDFSDirectory directory) throws OperatorException {
		materializeInFileFormat(op, directory, FileFormatHive.TEXTFILE);
	}

	/**
	 * Writes the data as files of the given format into a new directory under the given one, as an external table
	 * with the same columns: "CREATE EXTERNAL TABLE new (col type, ...) STORED AS format LOCATION 'dir'" and
	 * "INSERT OVERWRITE TABLE new SELECT * FROM source". The set then stands for that table.
	 */
	public void materializeInFileFormat(KillableOperation op, TempHDFSDirectory directory, FileFormatHive fileFormat) throws OperatorException {
		HiveHandler handler = getHiveHandler(op);
		String sourceName = getTableName(this);
		Map<String, String> columnTypes;
		try {
			columnTypes = handler.getColumnTypes(sourceName);
		} catch (HiveTableException e) {
			throw new OperatorException("Error materializing data: could not find Hive object " + sourceName, e);
		}
		String newTableName = ObsavoTools.getTempTableName(op.getMapReduceHDFSHandler());
		String location = directory.getFullPath() + "/" + newTableName;
		addTemporaryTableToList(op, newTableName);

		StringBuilder create = new StringBuilder("CREATE EXTERNAL TABLE ? (");
		List<Object> params = new ArrayList<>();
		params.add(newTableName);
		for (Map.Entry<String, String> column : columnTypes.entrySet()) {
			create.append(params.size() > 1 ? ", " : "").append("? ?");
			params.add(column.getKey());
			params.add(column.getValue());
		}
		create.append(") STORED AS ").append(fileFormat.name()).append(" LOCATION '?'");
		params.add(location.replace("\\", "\\\\").replace("'", "\\'"));
		handler.runFastScript(null, false, create.toString(), params.toArray());
		handler.runScriptKillable(udfDependencies, HiveHandler.NO_PARAMS, op, "INSERT OVERWRITE TABLE ? SELECT * FROM ?",
				newTableName, sourceName);
		becomeTable(newTableName);
		materializedDirectory = location;
	}

	/** Lists a new temporary table with the Nest around the operation's operator, which drops it when it ends. */
	private static void addTemporaryTableToList(KillableOperation op, String tableName) throws OperatorException {
		Operator operator = op instanceof KillableOperationWrapper ? ((KillableOperationWrapper) op).getOperator()
				: op instanceof Operator ? (Operator) op : null;
		ObsavoNest nest = operator == null ? null : ObsavoOperator.checkObsavoNest(operator);
		if (nest != null) {
			nest.addTemporaryTableToList(tableName);
		}
	}

	private void becomeTable(String newTableName) {
		hiveExampleTable.setTableName(newTableName);
		hiveExampleTable.setTable(true);
		resetUdfDependencies();
		resetOperatorCost();
		explored = false;
		exploredTable = null;
		materializedDirectory = null;
	}

	/** The HDFS directory holding the data, as Spark jobs read it. */
	public String getSparkInputPathSpecification() throws OperatorException {
		return materializedDirectory != null ? materializedDirectory : describe().getLocation();
	}

	/** The path of the HDFS directory holding the data. */
	public String getDirectory() throws OperatorException {
		return describe().getDirectory();
	}

	private eu.obsavo.datahandler.hive.HiveTableExtendedMetaData describe() throws OperatorException {
		try {
			return hiveHandler.getTableExtendedMetaData(getTableName(this), true);
		} catch (HiveTableException e) {
			throw new OperatorException("Can't get Hive table metadata of " + getTableName(this), e);
		}
	}

	// ----- reading rows -----

	public boolean isExplored() {
		return explored;
	}

	public void setExplored(boolean explored) {
		this.explored = explored;
		if (!explored) {
			exploredTable = null;
		}
	}

	/** The operation that reads the rows when the set is iterated without being explored. */
	public void setIteratorParent(KillableOperation iteratorParent) {
		this.iteratorParent = iteratorParent;
	}

	public void explore(KillableOperation op) throws OperatorException, HiveTableException {
		explore(op, -1, false);
	}

	/**
	 * Reads a sample of rows into memory, unless already explored.
	 *
	 * @param rows the number of rows; not positive: the sample size of the settings
	 * @param randomSample whether the rows are picked at random instead of the first ones
	 */
	public void explore(KillableOperation op, int rows, boolean randomSample) throws OperatorException, HiveTableException {
		if (explored) {
			return;
		}
		HiveHandler handler = op == null ? hiveHandler : getHiveHandler(op);
		exploredTable = getExampleTable(op, handler, rows > 0 ? rows : ObsavoNest.getSampleSizeProperty(), randomSample);
		explored = true;
	}

	public ExampleTable getExampleTable(KillableOperation op, HiveHandler handler, int sampleSize, boolean randomSample)
			throws OperatorException, HiveTableException {
		return getExampleTable(op, handler, sampleSize, randomSample, true);
	}

	/**
	 * Reads rows of the set into a table in memory: "SELECT attr, ... FROM table [ORDER BY rand()] LIMIT n". Column i
	 * of the returned table holds a copy of the attribute with table index i (and so the same values), other
	 * columns are empty.
	 *
	 * @param sampleSize the number of rows; not positive: all rows
	 * @param randomSample whether the rows are picked at random instead of the first ones
	 * @param retainResultSet false drops the Hive object after it was read (for objects made only to be read)
	 */
	public ExampleTable getExampleTable(KillableOperation op, HiveHandler handler, int sampleSize, boolean randomSample,
			boolean retainResultSet) throws OperatorException, HiveTableException {
		List<Attribute> selected = attributesByTableIndex();
		List<Object> params = new ArrayList<>();
		String query = selectQuery(selected, params) + (randomSample ? " ORDER BY rand()" : "");
		if (sampleSize > 0) {
			query += " LIMIT ?";
			params.add(sampleSize);
		}
		int width = selected.isEmpty() ? 0 : selected.get(selected.size() - 1).getTableIndex() + 1;
		Attribute[] columns = new Attribute[width];
		for (Attribute attribute : selected) {
			columns[attribute.getTableIndex()] = (Attribute) attribute.clone();
		}
		ColumnarExampleTable table = new ColumnarExampleTable(Arrays.asList(columns));
		try (ResultSet rs = handler.runQueryKillable(udfDependencies, HiveHandler.NO_PARAMS, op, query, params.toArray())) {
			while (rs.next()) {
				table.addDataRow(readRow(rs, selected, width));
			}
		} catch (SQLException e) {
			throw new HiveTableException(getTableName(this), e);
		}
		if (!retainResultSet) {
			handler.dropIfExists(getTableName(this));
		}
		return table;
	}

	/** The attributes (regular and special) with a table index, ordered by it. */
	private List<Attribute> attributesByTableIndex() {
		List<Attribute> list = new ArrayList<>();
		attributes.allAttributes().forEachRemaining(a -> {
			if (a.getTableIndex() >= 0) {
				list.add(a);
			}
		});
		list.sort((a, b) -> Integer.compare(a.getTableIndex(), b.getTableIndex()));
		return list;
	}

	private String selectQuery(List<Attribute> selected, List<Object> params) {
		StringBuilder query = new StringBuilder("SELECT ");
		for (int i = 0; i < selected.size(); i++) {
			query.append(i > 0 ? ", ?" : "?");
			params.add(selected.get(i).getName());
		}
		params.add(getTableName(this));
		return query.append(" FROM ?").toString();
	}

	/** One row of the result: column j of the result set goes to the table index of the j-th attribute. */
	private static DataRow readRow(ResultSet rs, List<Attribute> selected, int width) throws SQLException {
		double[] values = new double[width];
		Arrays.fill(values, Double.NaN);
		for (int j = 0; j < selected.size(); j++) {
			Attribute attribute = selected.get(j);
			values[attribute.getTableIndex()] = readValue(rs, j + 1, attribute);
		}
		return new DoubleArrayDataRow(values);
	}

	private static double readValue(ResultSet rs, int column, Attribute attribute) throws SQLException {
		if (attribute.isNominal()) {
			String value = rs.getString(column);
			return value == null ? Double.NaN : attribute.getMapping().mapString(value);
		}
		if (attribute.isDateTime()) {
			Timestamp value = rs.getTimestamp(column);
			return value == null ? Double.NaN : value.getTime();
		}
		return HiveUtils.getDoubleOrNaN(rs, column);
	}

	/**
	 * Renumbers the attributes by the columns of the Hive object as Hive lists them now: each attribute becomes a
	 * HiveAttribute at its column's position.
	 */
	public void convertHiveAttributes(HiveHandler handler) throws OperatorException {
		List<String> columns;
		try {
			columns = new ArrayList<>(handler.getColumnTypes(getTableName(this)).keySet());
		} catch (HiveTableException e) {
			throw new OperatorException("Could not describe Hive object " + getTableName(this), e);
		}
		Attributes converted = new SimpleAttributes();
		Iterator<AttributeRole> roles = attributes.allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			int index = columns.indexOf(role.getAttribute().getName());
			AttributeRole newRole = new AttributeRole(index < 0 ? role.getAttribute()
					: new eu.obsavo.datahandler.hive.HiveAttribute(role.getAttribute(), index));
			newRole.setSpecial(role.getSpecialName());
			converted.add(newRole);
		}
		attributes = converted;
	}

	@Override
	public int size() {
		if (explored) {
			return exploredTable.size();
		}
		try (ResultSet rs = getHiveHandler(iteratorParent).runQueryKillable(udfDependencies, HiveHandler.NO_PARAMS,
				iteratorParent, "SELECT COUNT(*) FROM ?", getTableName(this))) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			throw new RuntimeOperatorExceptionWrapper(new OperatorException("Could not count the rows of " + getTableName(this), e));
		} catch (OperatorException e) {
			throw new RuntimeOperatorExceptionWrapper(e);
		}
	}

	/**
	 * The sample when explored; else the rows streamed from Hive, read by the iterator parent. While streaming, the
	 * mappings of the polynominal attributes are cleared every HiveExample.getNominalMappingSize() rows (when set),
	 * so they don't grow with the table: a consumer must have used the values of a row by then.
	 */
	@Override
	public Iterator<Example> iterator() {
		if (explored) {
			return super.iterator();
		}
		List<Attribute> selected = attributesByTableIndex();
		int width = selected.isEmpty() ? 0 : selected.get(selected.size() - 1).getTableIndex() + 1;
		List<Object> params = new ArrayList<>();
		String query = selectQuery(selected, params);
		final ResultSet rs;
		try {
			rs = getHiveHandler(iteratorParent).runQueryKillable(udfDependencies, HiveHandler.NO_PARAMS, iteratorParent,
					query, params.toArray());
		} catch (OperatorException e) {
			throw new RuntimeOperatorExceptionWrapper(e);
		}
		return new Iterator<Example>() {

			private Boolean hasNext;
			private long rows = 0;

			@Override
			public boolean hasNext() {
				if (hasNext == null) {
					try {
						hasNext = rs.next();
						if (!hasNext) {
							rs.close();
						}
					} catch (SQLException e) {
						closeQuietly();
						throw new RuntimeOperatorExceptionWrapper(new OperatorException("Error reading " + getTableName(HadoopExampleSet.this), e));
					}
				}
				return hasNext;
			}

			@Override
			public Example next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				hasNext = null;
				int mappingSize = HiveExample.getNominalMappingSize();
				if (mappingSize > 0 && rows > 0 && rows % mappingSize == 0) {
					for (Attribute attribute : selected) {
						if (attribute.isNominal() && !(attribute.getMapping() instanceof BinominalMapping)) {
							ObsavoNominalTools.clearNominalMapping(attribute);
						}
					}
				}
				rows++;
				try {
					return new HiveExample(readRow(rs, selected, width), HadoopExampleSet.this);
				} catch (SQLException e) {
					closeQuietly();
					throw new RuntimeOperatorExceptionWrapper(new OperatorException("Error reading " + getTableName(HadoopExampleSet.this), e));
				}
			}

			/** Closes the result set after a read error; no more rows follow. */
			private void closeQuietly() {
				hasNext = false;
				try {
					rs.close();
				} catch (SQLException ignored) {
					// the read error is reported instead
				}
			}
		};
	}

	private HiveHandler getHiveHandler(KillableOperation op) {
		return hiveHandler != null || op == null ? hiveHandler : op.getHiveHandler();
	}

	// ----- query results -----

	public static HadoopExampleSet runQuery(KillableOperation op, HiveHandler handler, String query, int maxRows,
			boolean randomSample, UDFSet udfDependencies, Set<String> excludedColumns) throws OperatorException, HiveTableException {
		return runQuery(op, handler, query, maxRows, randomSample, udfDependencies, excludedColumns, null, null, HiveHandler.NO_PARAMS);
	}

	/**
	 * Runs a query and returns its result as an explored set, held in memory: one attribute per result column (its
	 * type from the column's Hive type), except the excluded columns.
	 *
	 * @param maxRows the number of rows read; not positive: all
	 * @param randomSample whether the rows are picked at random instead of the first ones (with maxRows)
	 * @param specialNames roles of attributes by name, or null
	 * @param mappings nominal mappings to use for attributes by name, or null
	 * @param additionalHiveParams Hive settings for the query
	 */
	public static HadoopExampleSet runQuery(KillableOperation op, HiveHandler handler, String query, int maxRows,
			boolean randomSample, UDFSet udfDependencies, Set<String> excludedColumns, Map<String, String> specialNames,
			Map<String, NominalMapping> mappings, Map<String, String> additionalHiveParams) throws OperatorException, HiveTableException {
		String script = query;
		List<Object> params = new ArrayList<>();
		if (maxRows > 0) {
			script = "SELECT * FROM (" + query + ") obsavo_query" + (randomSample ? " ORDER BY rand()" : "") + " LIMIT ?";
			params.add(maxRows);
		}
		Set<String> excluded = new HashSet<>();
		if (excludedColumns != null) {
			excludedColumns.forEach(c -> excluded.add(c.toLowerCase()));
		}
		try (ResultSet rs = handler.runQueryKillable(udfDependencies, additionalHiveParams, op, script, params.toArray())) {
			ResultSetMetaData rsmd = rs.getMetaData();
			List<Attribute> columns = new ArrayList<>();
			List<Integer> resultColumns = new ArrayList<>();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				// Hive may prefix the column label with the table alias ("t.a")
				String name = rsmd.getColumnLabel(i);
				name = name.substring(name.lastIndexOf('.') + 1);
				if (excluded.contains(name.toLowerCase())) {
					continue;
				}
				Attribute attribute = AttributeFactory.createAttribute(name, HiveHandler.convertHiveAttributeToSolreVexAttribute(rsmd.getColumnTypeName(i)));
				if (mappings != null && mappings.get(name) != null && attribute.isNominal()) {
					attribute.setMapping((NominalMapping) mappings.get(name).clone());
				}
				columns.add(attribute);
				resultColumns.add(i);
			}
			ColumnarExampleTable table = new ColumnarExampleTable(columns);
			while (rs.next()) {
				double[] values = new double[columns.size()];
				for (int j = 0; j < columns.size(); j++) {
					values[j] = readValue(rs, resultColumns.get(j), columns.get(j));
				}
				table.addDataRow(new DoubleArrayDataRow(values));
			}
			HadoopExampleSet result = new HiveExampleTable(null, columns, false).createExampleSet(handler);
			if (specialNames != null) {
				for (Map.Entry<String, String> role : specialNames.entrySet()) {
					Attribute attribute = result.attributes.get(role.getKey());
					if (attribute != null && role.getValue() != null) {
						result.attributes.setSpecialAttribute(attribute, role.getValue());
					}
				}
			}
			result.exploredTable = table;
			result.explored = true;
			return result;
		} catch (SQLException e) {
			throw new HiveTableException(query, e);
		}
	}

	// ----- meta data and derived maps -----

	public HadoopExampleSetMetaData buildHadoopExampleSetMetaData() {
		Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();
		Iterator<AttributeRole> roles = attributes.allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			attributesWithRole.put(role.getAttribute(), role.getSpecialName());
		}
		return buildHadoopExampleSetMetaData(attributesWithRole);
	}

	/** Meta data with one attribute per entry: name, value type, role, and the values of nominal attributes. */
	public static HadoopExampleSetMetaData buildHadoopExampleSetMetaData(Map<Attribute, String> attributesWithRole) {
		HadoopExampleSetMetaData md = new HadoopExampleSetMetaData();
		for (Map.Entry<Attribute, String> entry : attributesWithRole.entrySet()) {
			AttributeMetaData amd = new AttributeMetaData(entry.getKey());
			amd.setRole(entry.getValue());
			md.addAttribute(amd);
		}
		return md;
	}

	/** The binominal mappings by attribute name, to restore the binominal attributes on a set made from this one. */
	public Map<String, NominalMapping> buildNewMappings() {
		Map<String, NominalMapping> mappings = new LinkedHashMap<>();
		attributes.allAttributes().forEachRemaining(a -> {
			if (a.isNominal() && a.getMapping() instanceof BinominalMapping) {
				mappings.put(a.getName(), a.getMapping());
			}
		});
		return mappings;
	}

	/** The roles of the special attributes by attribute name. */
	public Map<String, String> buildSpecialMap() {
		Map<String, String> specials = new LinkedHashMap<>();
		attributes.specialAttributes().forEachRemaining(r -> specials.put(r.getAttribute().getName(), r.getSpecialName()));
		return specials;
	}

	// ----- copies -----

	/** A set on the same Hive object with its own attributes, UDF dependencies and view-state operators. */
	@Override
	public HadoopExampleSet clone() {
		try {
			HadoopExampleSet clone = (HadoopExampleSet) super.clone();
			clone.attributes = (Attributes) attributes.clone();
			clone.udfDependencies = new UDFSet(udfDependencies);
			clone.viewStateOperators = new ArrayList<>(viewStateOperators);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A deep copy; the Hive handler, UDF dependencies and view-state operators are carried over. */
	@Override
	public IOObject copy() {
		HadoopExampleSet copy = (HadoopExampleSet) super.copy();
		copy.hiveHandler = hiveHandler;
		copy.udfDependencies = new UDFSet(udfDependencies);
		copy.viewStateOperators = new ArrayList<>(viewStateOperators);
		copy.iteratorParent = iteratorParent;
		return copy;
	}

	@Override
	public String toString() {
		return "HadoopExampleSet (" + (hiveExampleTable.isTable() ? "table " : "view ") + getTableName(this) + ", "
				+ attributes.size() + " regular attributes, " + attributes.specialSize() + " special attributes)";
	}

	/** The transient collections are there again after deserialisation (e.g. in copy()). */
	private Object readResolve() {
		if (udfDependencies == null) {
			udfDependencies = new UDFSet();
		}
		if (viewStateOperators == null) {
			viewStateOperators = new ArrayList<>();
		}
		return this;
	}
}
