// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.extension.jdbc.operator.io;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSetWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

/**
 * Writes an example set into a database table over JDBC: the table (text columns) is created, or
 * replaced when overwrite is set, then filled in batches with prepared statements.
 */
public class DatabaseExampleSetWriter extends AbstractExampleSetWriter {

	public static final String PARAMETER_DATABASE_URL = "database_url";
	public static final String PARAMETER_USERNAME = "username";
	public static final String PARAMETER_PASSWORD = "password";
	public static final String PARAMETER_TABLE_NAME = "table_name";
	public static final String PARAMETER_OVERWRITE = "overwrite";
	public static final String PARAMETER_BATCH_SIZE = "batch_size";

	public DatabaseExampleSetWriter(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> attributes = allAttributes(exampleSet);
		String table = quoteIdentifier(getParameterAsString(PARAMETER_TABLE_NAME));
		int batchSize = getParameterAsInt(PARAMETER_BATCH_SIZE);
		try (Connection connection = DriverManager.getConnection(getParameterAsString(PARAMETER_DATABASE_URL),
				getParameter(PARAMETER_USERNAME), getParameter(PARAMETER_PASSWORD))) {
			StringBuilder columns = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (Attribute a : attributes) {
				columns.append(columns.length() == 0 ? "" : ", ").append(quoteIdentifier(a.getName())).append(" VARCHAR(4000)");
				marks.append(marks.length() == 0 ? "?" : ", ?");
			}
			try (Statement statement = connection.createStatement()) {
				if (getParameterAsBoolean(PARAMETER_OVERWRITE)) {
					statement.execute("DROP TABLE IF EXISTS " + table);
				}
				statement.execute("CREATE TABLE " + table + " (" + columns + ")");
			}
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
				int inBatch = 0;
				for (Example example : exampleSet) {
					for (int i = 0; i < attributes.size(); i++) {
						insert.setString(i + 1, example.getValueAsString(attributes.get(i)));
					}
					insert.addBatch();
					if (++inBatch >= batchSize) {
						insert.executeBatch();
						inBatch = 0;
						checkForStop();
					}
				}
				if (inBatch > 0) {
					insert.executeBatch();
				}
			}
		} catch (SQLException e) {
			throw new UserError(this, e, 304, e.getMessage());
		}
		return exampleSet;
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_DATABASE_URL, "The JDBC URL of the database.", false));
		types.add(new ParameterTypeString(PARAMETER_USERNAME, "The database user.", true));
		types.add(new ParameterTypePassword(PARAMETER_PASSWORD, "The user's password."));
		types.add(new ParameterTypeString(PARAMETER_TABLE_NAME, "The table to write.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_OVERWRITE, "Replace an existing table.", false, false));
		types.add(new ParameterTypeInt(PARAMETER_BATCH_SIZE, "Rows per insert batch.", 1, Integer.MAX_VALUE, 1, true));
		return types;
	}
}
