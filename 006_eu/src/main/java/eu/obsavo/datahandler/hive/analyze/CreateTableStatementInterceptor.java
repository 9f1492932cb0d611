package eu.obsavo.datahandler.hive.analyze;

import com.solrevex.tools.LogService;

import java.util.logging.Level;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.Tree;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseException;

/**
 * Modifies the HiveQL statement before execution to add EXTERNAL keyword, set transactional property to false and set external.table.purge property to true.
 *
 */
public class CreateTableStatementInterceptor implements StatementInterceptor {

    private static final String CREATE_TABLE_TOKEN = "TOK_CREATETABLE";
    private static final String EXTERNAL_TOKEN = "EXTERNAL";
    private static final String TABLE_LOCATION_TOKEN = "TOK_TABLELOCATION";
    private static final String TABLE_PROPERTIES_TOKEN = "TOK_TABLEPROPERTIES";
    private static final String TABLE_PROPERTIES_LIST_TOKEN = "TOK_TABLEPROPLIST";
    private static final String TRANSACTIONAL_TABLE_PROPERTY = "transactional";
    private static final String EXTERNAL_TABLE_PURGE_TABLE_PROPERTY = "external.table.purge";

    private static final String REQUIRED_MINIMUM_TABLE_PROPERTIES = " TBLPROPERTIES ('transactional'='false', 'external.table.purge'='true') ";

    @Override
    public String modifyStatement(String statement) {
        StatementAnalyzeResult st = analyzeStatement(statement);

        // Both a CREATE TABLE and a LOCATION clause are required; every other statement passes
        // through unchanged.
        if (st.isCreateTable() && st.isLocation()) {
            // Properties go in first because the stored positions index the original text;
            // rewriting to CREATE EXTERNAL TABLE earlier in the text would shift every later
            // offset.
            String statementWithTableProperties = injectTableProperties(st, statement);
            return injectExternalKeyword(st, statementWithTableProperties);
        }

        return statement;
    }

    private String injectExternalKeyword(StatementAnalyzeResult st, String result) {
        if (!st.isExternal()) {
            // Only the first match is replaced, and any whitespace between CREATE and TABLE
            // collapses to one space.
            result = Pattern.compile("CREATE\\s+TABLE", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(result).replaceFirst("CREATE EXTERNAL TABLE");
        }
        return result;
    }

    /**
     * Only the presence of the keys is checked; existing values such as 'transactional'='true' are
     * kept as written.
     */
    private String injectTableProperties(StatementAnalyzeResult st, String statement) {
        // if table properties are not defined
        if (!st.isTableProperties()) {
            return injectFullTableProperties(st, statement);
            // if table properties are defined
        } else {
            // and it contains the desired entries
            if (st.isTransactionalProperty() && st.isExternalPurgeProperty()) {
                return statement;
                // and not all the keys are defined
            } else {
                return injectRequiredTablePropertyKeys(st, statement);
            }
        }
    }

    /**
     * A statement that does not parse is reported as not a create table, so it is returned
     * unmodified.
     */
    StatementAnalyzeResult analyzeStatement(String statement) {
        try {
            ParseDriver parser = new ParseDriver();
            ASTNode astNode = parser.parse(statement);

            // Depth-first search, so the first TOK_CREATETABLE found is the one analysed.
            Tree tree = findSubTreeOfToken(astNode, CREATE_TABLE_TOKEN);
            if (tree == null) {
                return StatementAnalyzeResult.NOT_CREATE_TABLE;
            }

            StatementAnalyzeResultBuilder builder = StatementAnalyzeResultBuilder.createTable(); // mark that the statement is a create table statement

            // EXTERNAL and the location are looked up among direct children only.
            builder.setExternal(childrenContains(tree, EXTERNAL_TOKEN));

            boolean tableLocationIsDefined = childrenContains(tree, TABLE_LOCATION_TOKEN);
            builder.setLocation(tableLocationIsDefined);
            if (tableLocationIsDefined) {
                saveTableLocationPosition(tree, builder, statement);
            }

            boolean tablePropertiesIsDefined = childrenContains(tree, TABLE_PROPERTIES_TOKEN);
            builder.setTableProperties(tablePropertiesIsDefined);
            if (tablePropertiesIsDefined) {
                saveTablePropertiesPosition(tree, builder, statement);

                builder.setTransactionalProperty(tablePropertiesContains(tree, TRANSACTIONAL_TABLE_PROPERTY));
                builder.setExternalPurgeProperty(tablePropertiesContains(tree, EXTERNAL_TABLE_PURGE_TABLE_PROPERTY));
            }

            return builder.build();
        } catch (ParseException e) {
            LogService.getRoot().log(Level.FINE, "Could not parse HiveQL statement. It will not be modified at all.", e);
            return StatementAnalyzeResult.NOT_CREATE_TABLE;
        }
    }

    private String injectFullTableProperties(StatementAnalyzeResult st, String result) {
        // The leading and trailing spaces keep the clause apart from the path literal and whatever
        // follows. If no position was saved, the default 0 places it at the start.
        return insertAtPosition(result, REQUIRED_MINIMUM_TABLE_PROPERTIES, st.getLocationPathEndPosition());
    }

    private String injectRequiredTablePropertyKeys(StatementAnalyzeResult st, String result) {
        String newPart = "";
        if (!st.isTransactionalProperty()) {
            // Each entry ends with a comma because it goes before the first existing key, e.g.
            // ('a'='b') becomes ('transactional'='false','a'='b').
            newPart += "'transactional'='false',";
        }
        if (!st.isExternalPurgeProperty()) {
            newPart += "'external.table.purge'='true',";
        }

        return insertAtPosition(result, newPart, st.getTablePropertiesPosition());
    }

    private String insertAtPosition(String original, String newPart, int injectAt) {
        // A position past the end appends instead of throwing from substring.
        if (injectAt > original.length()) {
            return original + newPart;
        } else {
            String firstPart = original.substring(0, injectAt);
            String lastPart = original.substring(injectAt);

            return firstPart + newPart + lastPart;
        }
    }

    /**
     * Finds a subtree of the specified root node that has the token defined as argument.
     * <p>
     * If root node has the token, then it is returned. Otherwise, the search is repeated on all the children of the root node recursively.
     * </p>
     */
    private Tree findSubTreeOfToken(Tree tree, final String token) {
        if (token.equals(tree.getText())) {
            return tree;
        }

        for (int i = 0; i < tree.getChildCount(); i++) {
            Tree result = findSubTreeOfToken(tree.getChild(i), token);
            if (result != null) {
                return result;
            }
        }

        // if not found, return null
        return null;
    }

    /**
     * Returns true if the node tree has a child that contains the token specified
     */
    private boolean childrenContains(Tree tree, final String token) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            if (token.equals(tree.getChild(i).getText())) {
                return true;
            }
        }

        return false;
    }

    private boolean tablePropertiesContains(Tree tree, String key) {
        Tree tablePropertiesTree = findSubTreeOfToken(tree, TABLE_PROPERTIES_LIST_TOKEN);

        if (tablePropertiesTree == null) {
            return false;
        }

        // Entries without exactly two children (key and value) are skipped.
        for (int i = 0; i < tablePropertiesTree.getChildCount(); i++) {
            Tree propertyTree = tablePropertiesTree.getChild(i);
            if (propertyTree.getChildCount() == 2) { // property with key-value pair
                String propertyKey = propertyTree.getChild(0).getText();
                // The key token keeps its quotes, so both quote styles are tried, ignoring case;
                // 'TRANSACTIONAL' matches too.
                if (String.format("'%s'", key).equalsIgnoreCase(propertyKey) ||
                        String.format("\"%s\"", key).equalsIgnoreCase(propertyKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    private int calculateAbsolutePosition(String statement, int line, int positionInLine) {
        // line numbers start with 1
        // find nth line, and get the position in line
        int absolutePosition = positionInLine;

        // if not first line, then get the position of nth newline
        if (line > 1) {
            absolutePosition += StringUtils.ordinalIndexOf(statement, "\n", line - 1) + 1;
        }

        return absolutePosition;
    }

    private void saveTableLocationPosition(Tree tree, StatementAnalyzeResultBuilder builder, String statement) {
        Tree tableLocationTree = findSubTreeOfToken(tree, TABLE_LOCATION_TOKEN);

        if (tableLocationTree == null || tableLocationTree.getChildCount() < 1) {
            return;
        }

        // get the token with the path
        Tree locationPath = tableLocationTree.getChild(0);

        // position right after the location path literal
        builder.setLocationPathEndPosition(
                calculateAbsolutePosition(statement, locationPath.getLine(),
                        locationPath.getCharPositionInLine() + locationPath.getText().length())
        );
    }

    private void saveTablePropertiesPosition(Tree tree, StatementAnalyzeResultBuilder builder, String statement) {
        Tree tablePropertiesTree = findSubTreeOfToken(tree, TABLE_PROPERTIES_LIST_TOKEN);

        if (tablePropertiesTree == null || tablePropertiesTree.getChildCount() < 1) {
            return;
        }

        Tree firstTablePropItem = tablePropertiesTree.getChild(0);
        // the first child of a property item is its key
        if (firstTablePropItem.getChildCount() > 0) {
            Tree firstTablePropKey = firstTablePropItem.getChild(0);

            // position of the first property key, new keys are inserted before it
            builder.setTablePropertiesPosition(
                    calculateAbsolutePosition(statement, firstTablePropKey.getLine(), firstTablePropKey.getCharPositionInLine())
            );
        }
    }

}
