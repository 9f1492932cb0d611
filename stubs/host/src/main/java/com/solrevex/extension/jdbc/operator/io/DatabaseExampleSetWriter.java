// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.extension.jdbc.operator.io;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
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
import com.solrevex.tools.Ontology;

/**
 * Writes an example set into a database table over JDBC: the table is created (integer attributes as integer
 * columns, other numerical ones as double precision, the rest as text; names quoted with the database's own
 * quote string), or replaced when overwrite is set, then filled in batches with prepared statements, a missing
 * value as NULL.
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
		int batchSize = getParameterAsInt(PARAMETER_BATCH_SIZE);
		try (Connection connection = DriverManager.getConnection(getParameterAsString(PARAMETER_DATABASE_URL),
				getParameter(PARAMETER_USERNAME), getParameter(PARAMETER_PASSWORD))) {
			String quote = connection.getMetaData().getIdentifierQuoteString().trim();
			String table = quoteIdentifier(getParameterAsString(PARAMETER_TABLE_NAME), quote);
			int[] sqlTypes = new int[attributes.size()];
			StringBuilder columns = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < sqlTypes.length; i++) {
				Attribute a = attributes.get(i);
				sqlTypes[i] = !a.isNumerical() ? Types.VARCHAR
						: Ontology.ATTRIBUTE_VALUE_TYPE.isA(a.getValueType(), Ontology.INTEGER) ? Types.BIGINT : Types.DOUBLE;
				columns.append(columns.length() == 0 ? "" : ", ").append(quoteIdentifier(a.getName(), quote))
						.append(sqlTypes[i] == Types.VARCHAR ? " VARCHAR(4000)" : sqlTypes[i] == Types.BIGINT ? " BIGINT" : " DOUBLE PRECISION");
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
						double value = example.getValue(attributes.get(i));
						if (Double.isNaN(value)) {
							insert.setNull(i + 1, sqlTypes[i]);
						} else if (sqlTypes[i] == Types.VARCHAR) {
							insert.setString(i + 1, example.getValueAsString(attributes.get(i)));
						} else if (sqlTypes[i] == Types.BIGINT) {
							insert.setLong(i + 1, (long) value);
						} else {
							insert.setDouble(i + 1, value);
						}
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

	private static String quoteIdentifier(String name, String quote) {
		return quote + (quote.isEmpty() ? name : name.replace(quote, quote + quote)) + quote;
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
