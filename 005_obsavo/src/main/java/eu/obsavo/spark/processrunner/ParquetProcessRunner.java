/*
 * Reads the input directory with Spark's default data source and builds an ExampleSetMetaData that
 * pairs each DataFrame column with an Attribute, its role, its DataFrameType and, where
 * configured, a nominal mapping. loadInput calls createExaMetaData after the read, because the
 * metadata is derived from the DataFrame's schema and, optionally, from its values. createDataRow
 * relies on that metadata keeping schema order: attributes and inputDataFrameTypes are looked up
 * by column index. extractPartitioningAttributeValue turns one column value into its string form.
 */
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
import eu.obsavo.spark.PushdownTools;
import eu.obsavo.spark.Tuple2;
import eu.obsavo.spark.accumulator.SetAccumulator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Runs a process with data in a Parquet file.
 * Uses DataFrames and Rows.
 *
 */

// tag::snippet1[]
public abstract class ParquetProcessRunner extends ProcessRunner<Row> {
// end::snippet1[]
    private static final long serialVersionUID = 2354975164274085667L;

    public ParquetProcessRunner(InputParams inputParams, boolean hasEmptyInput) {
        super(inputParams, hasEmptyInput);
    }
    // tag::snippet2[]
    protected Tuple2<Dataset<Row>, ExampleSetMetaData> loadInput(InputParams inputParams, SQLContext sqlContext,
                                                                 JavaSparkContext sc, boolean hasEmptyInput) throws SparkException {
        ExampleSetMetaData exaMeta = new ExampleSetMetaData();

        Dataset<Row> df;
        // The read must come first because createExaMetaData takes the loaded DataFrame and
        // derives all of its metadata from that schema and content.
        if (!hasEmptyInput)/*not empty input*/{
            df = sqlContext.read().load(inputParams.inputDir); /*read input before meta-data is created*/
            exaMeta = createExaMetaData(inputParams, sc, df); /*metadata for exampleset meta-data*/
        } else {
            //empty input: placeholder DataFrame with a single string column
            List<Row> emptyInputPlaceholder = new ArrayList<>();
            // An empty list parallelized into a single partition gives a DataFrame with zero rows
            // and one nullable string column named "fake". The metadata records one StringType but
            // adds no attributes or roles.
            JavaRDD<Row> emptyRDD = sc.parallelize(emptyInputPlaceholder, 1);
            df = sqlContext.createDataFrame(emptyRDD, new StructType(new StructField[]{DataTypes.createStructField("fake", DataTypes.StringType, true)}));

            exaMeta.inputDataFrameTypes.add(DataFrameType.StringType);
        }

        // end::snippet2[]
        return new Tuple2<>(df,exaMeta);
    }

    // tag::snippet3[]
    protected ExampleSetMetaData createExaMetaData(InputParams inputParams, JavaSparkContext sc, Dataset<Row> df) throws SparkException {
        ExampleSetMetaData exaMeta = new ExampleSetMetaData();
        StructType inputSchema = df.schema();

        // Accumulators for nominal attributes
        Map<Integer, SetAccumulator<String>> nominalAccumulators = new HashMap<>();
        // distributeNominalMappings is a boxed Boolean, so the null check avoids an unboxing
        // NullPointerException. When it is null or false, no accumulators are created, no data
        // pass runs and no attribute gets a polynominal mapping.
        if (inputParams.distributeNominalMappings != null && inputParams.distributeNominalMappings) {
            StructField[] fields = inputSchema.fields();
            final DataFrameType[] dataFrameTypes = new DataFrameType[fields.length];

            for (int i = 0; i < fields.length; i++) {
                StructField field = fields[i];
                DataFrameType dataFrameType = DataFrameType.fromDataTypes(field.dataType());
                // Only columns whose DataFrameType is flagged as mapped get an accumulator, keyed
                // by column index. Other columns are ignored in the pass below.
                if (dataFrameType.mapped) {
                    nominalAccumulators.put(i, SetAccumulator.create(sc, "nominalAccumulators"));
                }
                dataFrameTypes[i] = dataFrameType;
            }

            // The map is lazy, so count() is what actually runs the job. Each row updates the
            // accumulators on the executors before the driver reads them further down. The closure
            // captures dataFrameTypes and nominalAccumulators, which is why the lambda is cast to
            // Serializable.
            df.toJavaRDD().map((Function<Row, Integer> & Serializable)(Row input) -> {
                Row row = input;
                for (int i = 0; i < row.size(); i++) {
                    DataFrameType dataFrameType = dataFrameTypes[i];
                    // Null cells are skipped, so null never becomes a nominal value in any
                    // mapping.
                    if (row.get(i) == null) {
                        // Value is NULL
                        continue;
                    }

                    if (nominalAccumulators.containsKey(i)) {
                        String value;
                        // Each case reads the value with the getter that matches its column type
                        // before converting it to a string. Types without a case fall back to the
                        // generic row.get.
                        switch (dataFrameType) {
                            case BinaryType:
                                value = DataFrameType.getStringRepresentation(row.getAs(i));
                                break;
                            case BooleanType:
                                value = DataFrameType.getStringRepresentation(row.getBoolean(i));
                                break;
                            case DateType:
                                value = DataFrameType.getStringRepresentation(row.getDate(i));
                                break;
                            case TimestampType:
                                value = DataFrameType.getStringRepresentation(row.getTimestamp(i));
                                break;
                            case MapType:
                                value = DataFrameType.getStringRepresentation(row.getJavaMap(i));
                                break;
                            case StructType:
                                value = DataFrameType.getStringRepresentation(row.getStruct(i));
                                break;
                            case ArrayType:
                                value = DataFrameType.getStringRepresentation(row.getList(i));
                                break;
                            case StringType:
                                value = DataFrameType.getStringRepresentation(row.getString(i));
                                break;
                            default:
                                value = DataFrameType.getStringRepresentation(row.get(i));
                                break;
                        }
                        if (value != null) {
                            // We add it to the accumulator
                            nominalAccumulators.get(i).addElement(value);
                        }
                    }
                }
                return 1;
            }).count();
        }
        // end::snippet3[]

        // tag::snippet4[]
        int attributeInd = 0;
        for (StructField field : inputSchema.fields()) {
            // The InputParams arrays are indexed by schema position, so each must have at least as
            // many entries as the schema has fields.
            int ontologyType = inputParams.ontologyTypes[attributeInd];
            String role = inputParams.roles[attributeInd];
            String posVal = inputParams.positiveValues[attributeInd];
            String negVal = inputParams.negativeValues[attributeInd];

            exaMeta.inputDataFrameTypes.add(DataFrameType.fromDataTypes(field.dataType()));

            Attribute attr = AttributeFactory.createAttribute(field.name(), ontologyType);

            exaMeta.roleMap.put(attr, role);

            // When both mapping values are null, a polynominal mapping is filled only if an
            // accumulator exists for this column. Values are mapped in the order getValues returns
            // them.
            if (posVal == null && negVal == null) {
                // polynominal or simple mapping
                SetAccumulator<String> nominalAccumulator = nominalAccumulators.get(attributeInd);
                if (nominalAccumulator != null) {
                    PolynominalMapping polynominalMapping = new PolynominalMapping();
                    for (String nominalValue : nominalAccumulator.getValues()) {
                        polynominalMapping.mapString(nominalValue);
                    }
                    attr.setMapping(polynominalMapping);
                }
            } else {
                // assume binominal
                if (ontologyType != Ontology.BINOMINAL) {
                    throw new SparkException("Non-null mapping value found for non-binominal attribute!");
                }

                // For example, negVal "no" and posVal "yes" are mapped to indices 0 and 1
                // respectively.
                BinominalMapping mapping = new BinominalMapping();
                mapping.setMapping(negVal, 0);
                mapping.setMapping(posVal, 1);
                attr.setMapping(mapping);
            }
            // Attributes are appended in schema order, so attributes.get(i) in createDataRow
            // matches column i.
            exaMeta.attributes.add(attr);

            attributeInd++;
        }
        return exaMeta;
    }

    // end::snippet4[]
    // tag::snippet5[]
    @Override
    public DoubleArrayDataRow createDataRow(Row row, ExampleSetMetaData exaMetaPartition) {
        try {
            // The array has one double per column; a three-column row gives double[3]. Each entry
            // comes from getDataFrameTypeAsDouble, using that column's recorded type and
            // attribute.
            double[] dataRow = new double[row.size()];
            for (int i = 0; i < row.size(); i++) {
                Attribute a = exaMetaPartition.attributes.get(i);
                dataRow[i] = DataFrameType
                        .getDataFrameTypeAsDouble(row, exaMetaPartition.inputDataFrameTypes.get(i), i, a);
            }
            return new DoubleArrayDataRow(dataRow);
        } catch (Throwable t) {
            // Any Throwable, including Errors, is passed to PushdownTools.createExecutorException
            // with a null second argument, and the result is thrown.
            throw PushdownTools.createExecutorException(t, null);
        }
    }

    // end::snippet5[]

    // tag::snippet6[]
    @Override
    public String extractPartitioningAttributeValue(Row row, int attributeIndex) {
        // A null cell is returned as null instead of being passed to getStringRepresentation.
        Object o = row.get(attributeIndex);
        return o == null ? null : DataFrameType.getStringRepresentation(o);
    }
}
// end::snippet6[]
