// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;

/** Writes an example set as CSV: a header of attribute names, then one line per example. */
public class CSVExampleSetWriter extends AbstractExampleSetWriter {

	public static final String PARAMETER_CSV_FILE = "csv_file";
	public static final String PARAMETER_COLUMN_SEPARATOR = "column_separator";
	public static final String PARAMETER_WRITE_ATTRIBUTE_NAMES = "write_attribute_names";
	public static final String PARAMETER_QUOTE_NOMINAL_VALUES = "quote_nominal_values";

	public CSVExampleSetWriter(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		String separator = getParameterAsString(PARAMETER_COLUMN_SEPARATOR);
		boolean quote = getParameterAsBoolean(PARAMETER_QUOTE_NOMINAL_VALUES);
		List<Attribute> attributes = allAttributes(exampleSet);
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(getParameterAsString(PARAMETER_CSV_FILE)), StandardCharsets.UTF_8))) {
			if (getParameterAsBoolean(PARAMETER_WRITE_ATTRIBUTE_NAMES)) {
				StringBuilder line = new StringBuilder();
				for (Attribute a : attributes) {
					line.append(line.length() == 0 ? "" : separator).append(quote ? quote(a.getName()) : a.getName());
				}
				out.println(line);
			}
			for (Example example : exampleSet) {
				StringBuilder line = new StringBuilder();
				boolean first = true;
				for (Attribute a : attributes) {
					String value = example.getValueAsString(a);
					line.append(first ? "" : separator).append(quote && value != null ? quote(value) : value);
					first = false;
				}
				out.println(line);
				checkForStop();
			}
		} catch (IOException e) {
			throw new UserError(this, e, 303, getParameterAsString(PARAMETER_CSV_FILE), e.getMessage());
		}
		return exampleSet;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_CSV_FILE, "The CSV file to write.", "csv", false));
		types.add(new ParameterTypeString(PARAMETER_COLUMN_SEPARATOR, "The column separator.", ";", false));
		types.add(new ParameterTypeBoolean(PARAMETER_WRITE_ATTRIBUTE_NAMES, "Write the attribute names first.", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_QUOTE_NOMINAL_VALUES, "Quote values.", true, false));
		return types;
	}
}
