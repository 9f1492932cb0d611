package eu.obsavo.spark.processrunner;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.tools.Ontology;

import eu.obsavo.spark.DataFrameType;
import eu.obsavo.spark.ExampleSetMetaData;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.PushdownRunner;
import eu.obsavo.spark.PushdownTools;
import eu.obsavo.spark.Tuple2;
import eu.obsavo.spark.accumulator.SetAccumulator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;

/**
 * Runs a process with data in a Hive text table: one line per example, the fields in the order of
 * inputParams.names, separated by Hive's default field separator, missing values as Hive's null
 * string. Uses RDDs of lines.
 */
public abstract class TextProcessRunner extends ProcessRunner<String> {

	private static final long serialVersionUID = -3904416871409434315L;

	/** Hive's default field separator of text tables. */
	static final String FIELD_SEPARATOR = "\u0001";

	public TextProcessRunner(InputParams inputParams, boolean hasEmptyInput) {
		super(inputParams, hasEmptyInput);
	}

	protected Tuple2<JavaRDD<String>, ExampleSetMetaData> loadInput(InputParams inputParams, JavaSparkContext sc,
			boolean hasEmptyInput) throws SparkException {
		ExampleSetMetaData exaMeta = new ExampleSetMetaData();
		JavaRDD<String> rdd;
		if (!hasEmptyInput) {
			rdd = sc.textFile(inputParams.inputDir);
			exaMeta = createExaMetaData(inputParams, sc, rdd);
		} else {
			// empty input: no lines in a single partition, one placeholder column type as for Parquet
			rdd = sc.parallelize(new ArrayList<>(), 1);
			exaMeta.inputDataFrameTypes.add(DataFrameType.StringType);
		}
		return new Tuple2<>(rdd, exaMeta);
	}

	protected ExampleSetMetaData createExaMetaData(InputParams inputParams, JavaSparkContext sc, JavaRDD<String> rdd) throws SparkException {
		ExampleSetMetaData exaMeta = new ExampleSetMetaData();
		int columns = inputParams.names.length;

		// Accumulators for the nominal attributes without given binominal values, by column position
		Map<Integer, SetAccumulator<String>> nominalAccumulators = new HashMap<>();
		if (inputParams.distributeNominalMappings != null && inputParams.distributeNominalMappings) {
			for (int i = 0; i < columns; i++) {
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(inputParams.ontologyTypes[i], Ontology.NOMINAL)
						&& inputParams.positiveValues[i] == null && inputParams.negativeValues[i] == null) {
					nominalAccumulators.put(i, SetAccumulator.create(sc, "nominalAccumulators"));
				}
			}
			if (!nominalAccumulators.isEmpty()) {
				// count() is the action that runs the lambda and fills the accumulators
				rdd.map((Function<String, Integer> & Serializable) line -> {
					String[] fields = splitLine(line);
					for (Map.Entry<Integer, SetAccumulator<String>> e : nominalAccumulators.entrySet()) {
						String value = field(fields, e.getKey());
						if (value != null) {
							e.getValue().addElement(value);
						}
					}
					return 1;
				}).count();
			}
		}

		for (int i = 0; i < columns; i++) {
			int ontologyType = inputParams.ontologyTypes[i];
			String posVal = inputParams.positiveValues[i];
			String negVal = inputParams.negativeValues[i];

			exaMeta.inputDataFrameTypes.add(DataFrameType.StringType);
			Attribute attr = AttributeFactory.createAttribute(inputParams.names[i], ontologyType);
			exaMeta.roleMap.put(attr, inputParams.roles[i]);

			if (posVal == null && negVal == null) {
				SetAccumulator<String> nominalAccumulator = nominalAccumulators.get(i);
				if (nominalAccumulator != null) {
					PolynominalMapping polynominalMapping = new PolynominalMapping();
					for (String nominalValue : nominalAccumulator.getValues()) {
						polynominalMapping.mapString(nominalValue);
					}
					attr.setMapping(polynominalMapping);
				}
			} else {
				if (ontologyType != Ontology.BINOMINAL) {
					throw new SparkException("Non-null mapping value found for non-binominal attribute!");
				}
				BinominalMapping mapping = new BinominalMapping();
				mapping.setMapping(negVal, 0);
				mapping.setMapping(posVal, 1);
				attr.setMapping(mapping);
			}
			exaMeta.attributes.add(attr);
		}
		return exaMeta;
	}

	@Override
	public DoubleArrayDataRow createDataRow(String line, ExampleSetMetaData exaMetaPartition) {
		try {
			String[] fields = splitLine(line);
			double[] dataRow = new double[exaMetaPartition.attributes.size()];
			for (int i = 0; i < dataRow.length; i++) {
				Attribute a = exaMetaPartition.attributes.get(i);
				String value = field(fields, i);
				if (value == null) {
					dataRow[i] = Double.NaN;
				} else if (a.isNominal()) {
					dataRow[i] = a.getMapping().mapString(value);
				} else {
					// the client sends date-time attributes as nominal: the rest is numerical
					dataRow[i] = Double.parseDouble(value);
				}
			}
			return new DoubleArrayDataRow(dataRow);
		} catch (Throwable t) {
			throw PushdownTools.createExecutorException(t, null);
		}
	}

	@Override
	public String extractPartitioningAttributeValue(String line, int attributeIndex) {
		return field(splitLine(line), attributeIndex);
	}

	private static String[] splitLine(String line) {
		return line.split(FIELD_SEPARATOR, -1);
	}

	/** The field at the position, null where it is missing or Hive's null string. */
	private static String field(String[] fields, int index) {
		if (index >= fields.length || PushdownRunner.MISSING_VALUE_OUTPUT.equals(fields[index])) {
			return null;
		}
		return fields[index];
	}
}
