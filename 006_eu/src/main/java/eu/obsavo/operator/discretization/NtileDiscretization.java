/*
 * Discretizes attributes of a Hive-backed example set into equal-frequency bins using Hive's NTILE
 * window function, by building a chain of Hive views. doWork first creates a view holding every
 * input column plus one tile-id column per selected attribute. It can then add a second view that
 * puts tied values into one tile. Next come one label view per attribute, grouped by tile id, and
 * finally an output view that joins each label view back on the tile id. When the model port is
 * connected, the minimum and maximum values of each tile are read back to form the ranges of a
 * preprocessing model.
 */
package eu.obsavo.operator.discretization;

import com.google.common.collect.Sets;
import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import eu.obsavo.RequiredHiveAdvancedParameter;
import eu.obsavo.RequiredHiveAdvancedParameters;
import eu.obsavo.RequiredHiveVersion;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.operator.discretization.common.AttributeRangeStruct;
import eu.obsavo.operator.discretization.common.Range;
import eu.obsavo.operator.discretization.common.RangeLabel;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * The annotations declare the Hive function and the Hive3 settings this operator needs. For
 * example, the range query in generateAttributeRangeStructs uses ORDER BY without LIMIT, which the
 * orderby.no.limit strict check concerns.
 */
@RequiredHiveVersion(function = "ntile", version = "0.11")
@RequiredHiveAdvancedParameters({
        @RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3, advancedParameter = "hive.remove.orderby.in.subquery", advancedParameterValue = "false"),
        @RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3, advancedParameter = "hive.strict.checks.no.partition.filter", advancedParameterValue = "false"),
        @RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3, advancedParameter = "hive.strict.checks.orderby.no.limit", advancedParameterValue = "false")
        })
public class NtileDiscretization extends Discretization {

    public static final String PARAMETER_NUMBER_OF_TILES = "number_of_tiles";
    public static final String PARAMETER_NTILE_ORDER_BY = "order_by_ascending";
    public static final String PARAMETER_SHOW_NTILE_ATTRIBUTE = "show_ntile_attribute";
    public static final String PARAMETER_NTILE_POSTFIX = "ntile_attribute_postfix";
    // Used as the tile-column ending whenever show_ntile_attribute is off, so the intermediate
    // tile column still gets a name even though the user-set ending is ignored.
    public static final String NTILE_INDEX_POSTFIX_DEFAULT = "_ntile";
    public static final String PARAMETER_REMOVE_OVERLAPS = "remove_ntile_overlaps";


    public NtileDiscretization(OperatorDescription description) {
        super(description);
    }

    @Override
    public void addAdditionalParameters(List<ParameterType> types) {
        ArrayList<ParameterType> myParams = new ArrayList<>();

        myParams.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_TILES,
                "Number of tiles tell hive to create dataset into",
                BIN_COUNT_MIN_VALUE, BIN_COUNT_MAX_VALUE, DEFAULT_BIN_COUNT, false));

        myParams.add(new ParameterTypeBoolean(PARAMETER_NTILE_ORDER_BY,
                "Order Attributes by Ascending/default Descending",
                false));

        myParams.add(new ParameterTypeBoolean(PARAMETER_REMOVE_OVERLAPS,
                "Remove conflict with ntile for developed ranges",
                false));

        ParameterType showNtileAttribute = new ParameterTypeBoolean(PARAMETER_SHOW_NTILE_ATTRIBUTE,
                "Show system generated ntile attribute",
                false);
        // Makes this parameter depend on remove_ntile_overlaps; the postfix parameter below
        // depends in turn on show_ntile_attribute.
        showNtileAttribute.registerDependencyCondition(
                new BooleanParameterCondition(getParameterHandler(), PARAMETER_REMOVE_OVERLAPS, true, false));
        myParams.add(showNtileAttribute);

        ParameterType pt = new ParameterTypeString(PARAMETER_NTILE_POSTFIX,
                "Ending to add to ntile attribute",
                NTILE_INDEX_POSTFIX_DEFAULT);
        pt.registerDependencyCondition(
                new BooleanParameterCondition(getParameterHandler(), PARAMETER_SHOW_NTILE_ATTRIBUTE, false, true));
        myParams.add(pt);

        // Inserting at positions 0 to n-1 puts these five parameters at the head of the list in
        // this order, ahead of whatever the list already holds.
        for (int i = 0; i < myParams.size(); ++i) {
            types.add(i, myParams.get(i));
        }
    }

    // Each tile column numbers rows 1 to n over the whole table, sorted by that attribute alone
    // and with no PARTITION BY, so every attribute is tiled independently within one view.
    // Example: 4 tiles on 8 rows gives two rows per tile, and rows with equal values can land in
    // different tiles.
    protected NtilesStruct generateNtilesView() throws OperatorException {
        long ntiles = numberOfNtiles();
        boolean accending = getParameterAsBoolean(PARAMETER_NTILE_ORDER_BY);
        String orderBy = accending ? "ASC" : "DESC";
        // Placeholders are %1$d for the tile count, %2$s for the attribute, %3$s for the output
        // column and %4$s for the direction, e.g. NTILE(4) OVER (ORDER BY price ASC) AS followed
        // by the tile column name.
        String ntileStatement = "NTILE(%1$d) OVER (ORDER BY %2$s %4$s) AS %3$s";

        List<Attribute> inputAttributes = getDiscretizationAttributes();

        String viewName = getTempTableName();
        String tableName = HadoopExampleSet.getTableName(getInputHes());
        NtilesStruct ret = new NtilesStruct(viewName, ntiles);

        List<String> selectStatements = new ArrayList<>();
        // The * keeps every input column, so the later label views and the final view can still
        // read the original attribute values next to the tile ids.
        selectStatements.add("*");
        for (Attribute attr : inputAttributes) {
            // The tile column name is derived from the attribute name, the tile postfix and the
            // input metadata. It is recorded in the struct so every later step finds the tile
            // column per attribute.
            String ntileColumn = generateOutputBin(attr.getName(), getNtilePostfix(), getHesMDFromInputPort(getExampleSetInputPort()));
            ret.attrToNtilColumn.put(attr, ntileColumn);
            selectStatements.add(String.format(ntileStatement, ntiles, attr.getName(), ntileColumn, orderBy));
            checkForOperationStop();
        }
        String selectSql = selectStatements.stream()
                .collect(Collectors.joining(","));

        String sql = String.format("CREATE VIEW %3$s AS SELECT %1$s FROM %2$s",
                selectSql,
                tableName,
                viewName);
        // The view has to exist before the cleanup view and the label views, which select from it.
        getHiveHandler().runFastScript(getInputHes().getUdfDependencies(), false, sql);
        // When overlap removal runs, the returned struct names the cleanup view and its columns,
        // so all later steps group and join on the corrected tile ids.
        if (getParameterAsBoolean(PARAMETER_REMOVE_OVERLAPS)) {
            checkForOperationStop();
            ret = generateRemoveNtilesOverLaps(ret);
        }
        return ret;
    }

    private long numberOfNtiles() throws UndefinedParameterError {
        return getParameterAsLong(PARAMETER_NUMBER_OF_TILES);
    }

    /**
     * Do we have some ntiles that have duplicate values in places where they aren't being placed correctly,
     * e.g. creating overlapping tiles.  Make sure the values are in the correct ntile group.  This is run if 
     * {@link #PARAMETER_REMOVE_OVERLAPS remove_ntile_overlaps} parameter is {@code true}.
     */
    private NtilesStruct generateRemoveNtilesOverLaps(NtilesStruct ntile) throws OperatorException {
        // Every row sharing one attribute value gets the smallest tile id of that value when
        // ascending, and the largest when descending. Example with 2 tiles ascending over values
        // 1,2,2,3: NTILE gives 1,1,2,2, splitting the two 2s, and MIN per value gives 1,1,1,2.
        // Tile ids can vanish; a single distinct value collapses all rows into tile 1, so fewer
        // than number_of_tiles tiles may remain.
        boolean accending = getParameterAsBoolean(PARAMETER_NTILE_ORDER_BY);
        String func = accending ? "MIN(%2$s)" : "MAX(%2$s)";
        String baseSelect = func + " OVER (PARTITION BY %1$s) AS %3$s";
        NtilesStruct ret = new NtilesStruct(getTempTableName(), ntile.ntiles);
        List<String> selects = new ArrayList<>();
        selects.add("*");
        for (Attribute attr : ntile.attrToNtilColumn.keySet()) {
            String nTilecolumnName = ntile.attrToNtilColumn.get(attr);
            // Named from the tile column plus "_cleanup". The new view still carries the old tile
            // columns through *, while the returned struct maps each attribute to its cleanup
            // column.
            String columnName = generateOutputBin(nTilecolumnName, "_cleanup", getHesMDFromInputPort(getExampleSetInputPort()));
            selects.add(String.format(baseSelect, attr.getName(), nTilecolumnName, columnName));
            ret.attrToNtilColumn.put(attr, columnName);
        }
        String selectSql = selects.stream()
                .collect(Collectors.joining(","));
        String sql = String.format("CREATE VIEW %1$s AS SELECT %2$s FROM %3$s",
                ret.ntileView,
                selectSql,
                ntile.ntileView);
        getHiveHandler().runFastScript(getInputHes().getUdfDependencies(), false, sql);
        return ret;
    }

    private boolean showNtileAttribute() {
        return getParameterAsBoolean(PARAMETER_SHOW_NTILE_ATTRIBUTE);
    }

    private String getNtilePostfix() throws UndefinedParameterError {
        if (showNtileAttribute()) {
            return getParameterAsString(PARAMETER_NTILE_POSTFIX);
        } else {
            return NTILE_INDEX_POSTFIX_DEFAULT;
        }
    }

    @Override
    protected Set<String> getPostfixKeys() {
        return Sets.newHashSet(PARAMETER_NTILE_POSTFIX);
    }

    @Override
    protected String[] postFixLabels() throws UndefinedParameterError {
        // With the tile column shown, both the bin ending and the tile ending appear in output
        // column names, so both are returned; otherwise the base class's list applies.
        if (showNtileAttribute()) {
            return new String[]{getPostfix(), getParameterAsString(PARAMETER_NTILE_POSTFIX)};
        } else {
            return super.postFixLabels();
        }
    }

    /**
     * Generate a table based upon the computed final RangeLabel
     */
    protected Map<Attribute, String> generateRangeLabelTable(NtilesStruct ntilesView, RangeLabel.TYPE labelType) throws OperatorException {
        Map<Attribute, String> attributeToLabelMap = new HashMap<>();
        String sqlLabel;
        // The label expression is concatenated into the format pattern before formatting, so its
        // %1$s and %2$s become the tile column and the attribute. Grouping by tile id gives one
        // row per tile and lets MIN and MAX aggregate the attribute within each tile.
        if (RangeLabel.TYPE.CUSTOM == labelType) {
            sqlLabel = "CREATE VIEW %4$s AS SELECT %1$s AS tileId, " + whenStatements(ntilesView) + " AS label FROM %3$s GROUP BY %1$s";
        } else {
            sqlLabel = "CREATE VIEW %4$s AS SELECT %1$s AS tileId, " + RangeLabelsSQL.getSQL(labelType, ntilesView) + " AS label FROM %3$s GROUP BY %1$s";
        }

        List<String> sqlExecuteStatements = new ArrayList<>();
        for (Attribute attr : ntilesView.attrToNtilColumn.keySet()) {
            String attrLabelTable = getTempTableName();
            String tileIdColumn = ntilesView.attrToNtilColumn.get(attr);

            // The arguments follow the placeholder numbers: tile column, attribute, tile view, and
            // the new label view.
            sqlExecuteStatements.add(String.format(sqlLabel,
                    tileIdColumn,
                    attr.getName(),
                    ntilesView.ntileView,
                    attrLabelTable));

            attributeToLabelMap.put(attr, attrLabelTable);
        }
        // All label views are created in one batch after the loop has built every statement.
        getHiveHandler().runFastScripts(getInputHes().getUdfDependencies(), false, sqlExecuteStatements);
        return attributeToLabelMap;
    }

    private String whenStatements(NtilesStruct ntilesView) throws UndefinedParameterError {
        List<String[]> indexKey = getCustomBinningNameMatrix();
        StringBuilder whenString = new StringBuilder("CASE ");
        for (String[] kv : indexKey) {
            String key = kv[0];
            String value = kv[1];
            // The key and the value both become quoted string literals; Hive converts the key
            // when comparing it with the tile id. A row {"2","low"} gives WHEN %1$s = '2' THEN 'low'.
            whenString.append(" WHEN %1$s = ").append(toSqlLiteral(key)).append(" THEN ").append(toSqlLiteral(value));
        }
        // Tile ids that match no key fall through to the label SQL of the configured default type.
        whenString.append(" ELSE ");
        RangeLabel.TYPE defaultType = getCustomBinnigNameDefault();
        whenString.append(RangeLabelsSQL.getSQL(defaultType, ntilesView));
        whenString.append(" END");

        return whenString.toString();
    }

    // Backslashes and quotes are escaped for the Hive string literal. The % is doubled because the
    // result becomes part of a String.format pattern in generateRangeLabelTable, where %% prints
    // as one %.
    private static String toSqlLiteral(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%%") + "'";
    }

    /**
     * Enum used internally for polling a type and what the respective SQL should look like
     */
    private static enum RangeLabelsSQL {

        /**
         * In each template %1$s stands for the tile-id column and %2$s for the attribute. For tile
         * 3 holding values 5 to 9, INTERVAL gives [5 - 9], SHORT gives range3, LONG gives range3
         * [5 - 9] and INDEX gives 2.
         */
        INTERVAL_SQL("CONCAT('[',MIN(%2$s),' - ',MAX(%2$s),']')", RangeLabel.TYPE.INTERVAL),
        SHORT_SQL("CONCAT('range', %1$s)", RangeLabel.TYPE.SHORT),
        INDEX_SQL("%1$s - 1", RangeLabel.TYPE.INDEX),
        /**
         * Special: the tile count is prepended, so with 4 tiles the SQL reads 4 - tile, giving 3
         * for tile 1 down to 0 for tile 4.
         */
        REVERSE_INDX_SQL(" - %1$s", RangeLabel.TYPE.REVERSE_INDEX, true),
        LONG_SQL("CONCAT('range', %1$s, ' [',MIN(%2$s),' - ',MAX(%2$s),']')", RangeLabel.TYPE.LONG),
        ;
        private String sql;
        private RangeLabel.TYPE type;
        boolean special = false;

        private RangeLabelsSQL(String sql, RangeLabel.TYPE type) {
            this.sql = sql;
            this.type = type;
        }

        private RangeLabelsSQL(String sql, RangeLabel.TYPE type, boolean special) {
            this.sql = sql;
            this.type = type;
            this.special = special;
        }

        public String getSQL(NtilesStruct ntilesView) {
            if (special) {
                return ntilesView.ntiles + sql;
            } else {
                return sql;
            }
        }

        /**
         * Searches the five constants in turn; a type matched by none of them, such as CUSTOM,
         * throws IllegalStateException.
         */
        public static String getSQL(RangeLabel.TYPE type, NtilesStruct ntilesView) {
            for (RangeLabelsSQL t : values()) {
                if (t.type == type) {
                    return t.getSQL(ntilesView);
                }
            }

            throw new IllegalStateException(String.format("Type [%s] provided is not valid", type));
        }
    }

    @Override
    public List<AttributeRangeStruct> provideRanges() throws OperatorException {
        // Returns no ranges up front; this operator reads its ranges from the tile view in doWork
        // through generateAttributeRangeStructs.
        return new ArrayList<>();
    }

    @Override
    public void doWork() throws OperatorException {
        if (!canDoWork()) {
            LogService.getRoot().log(Level.WARNING, "No Input ExampleSet provided, attributes set to work from, or postfixes are invalid");
            throw new UserError(this, 1003, getInputHes());
        }

        // The order matters: the tile view must exist before the label views that read it, and
        // both must exist before the final view joins them.
        checkForOperationStop();
        NtilesStruct tilesTable = generateNtilesView();
        checkForOperationStop();
        Map<Attribute, String> attrLabelMap = generateRangeLabelTable(tilesTable, getRangeLabel());

        List<String> selectStatements = new ArrayList<>();
        HadoopExampleSetMetaData metaData = getInputHes().buildHadoopExampleSetMetaData();
        // Only the input's attributes are taken from the tile view, so the intermediate tile
        // columns stay out of the output unless they are added below.
        selectStatements.addAll(metaData.getAllAttributes().stream()
                .map(m -> String.format("%s.%s", tilesTable.ntileView, m.getName()))
                .collect(Collectors.toList()));

        List<String> joinStatements = new ArrayList<>();
        String baseSelectStatement = "%1$s.label AS %2$s";
        // Each label view was grouped from this same view's tile column, so every row finds one
        // label row per attribute and the joins keep the tile view's row count.
        String baseJoinStatement = "JOIN %3$s ON %1$s.%2$s = %3$s.tileId";
        boolean showNtileAttribute = showNtileAttribute();

        // The select list and the joins are built in the same pass over the map, so their
        // attribute order stays aligned even though a HashMap's order is unspecified.
        for (Attribute attr : tilesTable.attrToNtilColumn.keySet()) {
            checkForOperationStop();
            String ntileColumn = tilesTable.attrToNtilColumn.get(attr);
            String labelView = attrLabelMap.get(attr);
            String binColumn = generateOutputBin(attr, this);

            selectStatements.add(String.format(baseSelectStatement,
                    labelView,
                    binColumn));
            // The shown tile id is read from the label view and exposed under the tile column's
            // name.
            if (showNtileAttribute) {
                selectStatements.add(String.format("%1$s.tileId AS %2$s",
                        labelView,
                        ntileColumn));
            }
            joinStatements.add(String.format(baseJoinStatement,
                    tilesTable.ntileView,
                    ntileColumn,
                    labelView));
        }

        String select = selectStatements.stream().collect(Collectors.joining(","));
        String join = joinStatements.stream().collect(Collectors.joining(" "));

        String finalView = getTempTableName();
        // Create a view of what the final output ExampleSet will look like
        String sqlViewCreate = String.format("CREATE VIEW %1$s AS SELECT %2$s FROM %3$s %4$s",
                finalView,
                select,
                tilesTable.ntileView,
                join);
        checkForOperationStop();
        getHiveHandler().runFastScript(getRequiredUdfs(), false, sqlViewCreate);
        checkForOperationStop();
        createExampleSet(finalView, getInputHes(), false, null, null);
        // The model is built only when its port is connected, which costs one Hive query per
        // attribute. Any failure, including SQLException, is wrapped in an OperatorException.
        if (modelOutput != null && modelOutput.isConnected()) {
            try {
                modelOutput.deliver(generatePreProcessModel(getInputHes(),
                        generateAttributeRangeStructs(tilesTable.attrToNtilColumn, tilesTable.ntileView)));
            } catch (Exception ex) {
                throw new OperatorException("Error while developing Range Model", ex);
            }
        }
    }

    /**
     * Generate the AttributeRangeStuct using a simple max and min.
     */
    private List<AttributeRangeStruct> generateAttributeRangeStructs(Map<Attribute, String> attrToNtileColumn, String table) throws OperatorException, SQLException {
        List<AttributeRangeStruct> attributeRangeStructs = new ArrayList<>();

        // The ranges follow the tiles' direction, so ascending tiles list their ranges from tile 1
        // upward.
        boolean accending = getParameterAsBoolean(PARAMETER_NTILE_ORDER_BY);
        String orderBy = accending ? "ASC" : "DESC";

        // Per tile id, MIN and MAX of the original attribute give the range bounds, and the tile
        // id is the range index the labels are made from. Placeholders: %1$s tile column, %2$s
        // attribute, %3$s tile view, %4$s direction.
        String sqlFormat = "SELECT %1$s, MIN(%2$s), MAX(%2$s) FROM %3$s GROUP BY %1$s  ORDER BY %1$s %4$s";

        for (Attribute attr : attrToNtileColumn.keySet()) {
            String column = attr.getName();
            String tileColumn = attrToNtileColumn.get(attr);
            String sql = String.format(sqlFormat,
                    tileColumn,
                    column,
                    table,
                    orderBy);
            List<Range> ranges = new ArrayList<>();
            // The ResultSetCloser is closed when the block ends, including when reading throws.
            try (ResultSetCloser rsc = new ResultSetCloser(getHiveHandler().runQueryKillable(getInputHes().getUdfDependencies(), null, this, sql))) {
                ResultSet rs = rsc.getResultSet();
                while (rs.next()) {
                    double min = rs.getDouble(2);
                    double max = rs.getDouble(3);
                    // A tile whose attribute values are all NULL yields 0.0 bounds, since
                    // getDouble returns 0 for SQL NULL. Example: tile 2 spanning 4.0 to 7.5 gives
                    // Range(2, 4.0, 7.5, true).
                    ranges.add(new Range(rs.getLong(1), min, max, true));
                }

                // One struct per attribute, named with the same output bin column that doWork uses
                // for that attribute's label.
                attributeRangeStructs.add(new AttributeRangeStruct(this,
                        attr,
                        generateOutputBin(attr, this),
                        ranges));
            }
        }
        return attributeRangeStructs;
    }

    /**
     * Intermediary struct used for holding the view name as well as the data that the return ntile was used on.
     */
    private static class NtilesStruct {

        public final String ntileView;
        /**
         * Maps each attribute to its tile column inside ntileView; it is filled by whichever
         * method creates the struct.
         */
        public final Map<Attribute, String> attrToNtilColumn = new HashMap<>();
        /**
         * The requested tile count, used by the reverse-index label; after overlap removal fewer
         * distinct tiles may exist.
         */
        public final long ntiles;

        public NtilesStruct(String ntileView, long ntiles) {
            this.ntileView = ntileView;
            this.ntiles = ntiles;
        }
    }
}
