package eu.obsavo.datahandler.hive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a result set read out at once, as strings, so the statement can go back to its pool
 * before the rows are used. Moved through like a result set: next(), then getString(column) with
 * columns counted from 1.
 */
public class ResolvedResultSet {

    private final List<String[]> rows = new ArrayList<>();
    private int row = -1;

    public ResolvedResultSet(ResultSet resultSet) throws SQLException {
        int columns = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            String[] values = new String[columns];
            for (int i = 0; i < columns; i++) {
                values[i] = resultSet.getString(i + 1);
            }
            rows.add(values);
        }
    }

    public boolean next() throws SQLException {
        if (row < rows.size()) {
            row++;
        }
        return row < rows.size();
    }

    public String getString(int column) throws SQLException {
        if (row < 0 || row >= rows.size()) {
            throw new SQLException("No current row");
        }
        String[] values = rows.get(row);
        if (column < 1 || column > values.length) {
            throw new SQLException("Column " + column + " out of range 1.." + values.length);
        }
        return values[column - 1];
    }
}
