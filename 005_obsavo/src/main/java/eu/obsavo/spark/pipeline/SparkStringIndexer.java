package eu.obsavo.spark.pipeline;

import eu.obsavo.spark.AbstractSparkRunner;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.attribute.NominalAttribute;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.util.Identifiable;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.expressions.UserDefinedFunction;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Pipeline stage that indexes a nominal column by a fixed value list (unlike Spark's
 * StringIndexer, which orders by frequency): the output column holds the position of the value in
 * the list, as a double, and carries nominal metadata with the list's size, so tree learners treat
 * it as categorical with these indices. A missing value is indexed like any other value when the
 * list holds null; a value not in the list is an input error.
 */
public class SparkStringIndexer extends Transformer {

	private static final long serialVersionUID = 1L;

	private final String uid = Identifiable.randomUID("stringIndexer");
	private final int index;
	private final String outputColumn;
	private final ArrayList<String> mapping;
	private final String inputColumn;

	/**
	 * @param index        the table index of the input column
	 * @param outputColumn the new column of the indices
	 * @param mapping      the values; a value's position is its index
	 * @param inputColumn  the nominal column to index
	 */
	public SparkStringIndexer(int index, String outputColumn, List<String> mapping, String inputColumn) {
		this.index = index;
		this.outputColumn = outputColumn;
		this.mapping = new ArrayList<>(mapping);
		this.inputColumn = inputColumn;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {
		Column input = dataset.col(inputColumn);
		List<String> values = new ArrayList<>(mapping);
		values.remove(null);
		Column notListed = values.isEmpty() ? input.isNotNull() : input.isNotNull().and(functions.not(input.isin(values.toArray())));
		Column unknown = mapping.contains(null) ? notListed : notListed.or(input.isNull());
		List<Row> unknownValues = dataset.filter(unknown).select(input).limit(1).collectAsList();
		if (!unknownValues.isEmpty()) {
			throw new IllegalArgumentException(AbstractSparkRunner.createInputException("The value '" + unknownValues.get(0).get(0)
					+ "' of the attribute '" + inputColumn + "' (column " + (index + 1) + ") is not among its known values " + mapping + "."));
		}
		final ArrayList<String> indexedValues = mapping;
		UserDefinedFunction indexOf = functions.udf((UDF1<String, Double>) value -> (double) indexedValues.indexOf(value),
				DataTypes.DoubleType).asNonNullable();
		return dataset.withColumn(outputColumn, indexOf.apply(input), outputMetadata());
	}

	private Metadata outputMetadata() {
		return NominalAttribute.defaultAttr().withName(outputColumn).withNumValues(mapping.size()).toMetadata();
	}

	@Override
	public StructType transformSchema(StructType schema) {
		return schema.add(new StructField(outputColumn, DataTypes.DoubleType, false, outputMetadata()));
	}

	@Override
	public Transformer copy(ParamMap extra) {
		return new SparkStringIndexer(index, outputColumn, mapping, inputColumn);
	}

	@Override
	public String uid() {
		return uid;
	}
}
