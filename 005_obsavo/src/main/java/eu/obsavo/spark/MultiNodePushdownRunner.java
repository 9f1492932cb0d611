package eu.obsavo.spark;

import com.google.common.base.Strings;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import eu.obsavo.spark.accumulator.MapAccumulator;
import eu.obsavo.spark.processrunner.ParallelParquetProcessRunner;
import eu.obsavo.spark.processrunner.ParallelTextProcessRunner;
import eu.obsavo.transfer.PushdownOutputAttributeMetaData;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.MissingAttributesHandlingMode;
import eu.obsavo.transfer.parameter.SchemaConflictResolutionMode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;


/**
 * Executes a process on multiple partitions in parallel and writes the results to HDFS.
 */
public class MultiNodePushdownRunner extends PushdownRunner {

	public static final String PARAMETER_MISSING_ATTRIBUTES_VALUE = "missing_attributes_value";

	private static final long serialVersionUID = 1L;

	public MultiNodePushdownRunner() {
	}

	public static void main(final String[] encodedArgs) throws Throwable {
		new MultiNodePushdownRunner().run(encodedArgs);
	}

	@SuppressWarnings("resource")
	@Override
	protected OutputParams runJob(JavaSparkContext sc, InputParams inputParams)
			throws SparkException, OperatorException {

		MapAccumulator<String, PushdownRunner.Meta> metaAccum = MapAccumulator.create(sc, "metaAccum");
		MapAccumulator<String, Serializable> ioObjectAccum = MapAccumulator.create(sc, "ioObjectAccum");
		MapAccumulator<String, ArrayList<LogRecord>> logRecordsAccum = MapAccumulator.create(sc, "logRecordsAccum");

		JavaRDD<Tuple2<Example, String>> exampleRDD = null;
			boolean hasEmptyInput = Strings.isNullOrEmpty(inputParams.inputDir);


			if (CommonParameter.FileFormat.PARQUET.equals(inputParams.fileFormat)) {
				exampleRDD = new ParallelParquetProcessRunner(inputParams, hasEmptyInput, metaAccum, ioObjectAccum, logRecordsAccum, driverLogs).run(sc);
			} else if (CommonParameter.FileFormat.TEXTFILE.equals(inputParams.fileFormat)) {
				exampleRDD = new ParallelTextProcessRunner(inputParams, hasEmptyInput, metaAccum, ioObjectAccum, logRecordsAccum, driverLogs).run(sc);
			} else {
				throw new OperatorException("Unexpected file format: " + inputParams.fileFormat);
			}

		Map<String, Attributes> partitionToAttributes = new HashMap<>();

		// Convert RDD to strings
		JavaRDD<String> outputRDD = null;
		if (inputParams.mergeOutput && inputParams.resolveSchemaConflicts) {

			JavaRDD<ExampleStringArrayAndIndex> exampleStringArrayAndIndexRDD = null;

			// Save the outputs
			if (inputParams.schemaConflictResolutionMode == SchemaConflictResolutionMode.CACHE_ON_DISK) {
				exampleStringArrayAndIndexRDD = exampleRDD.map(convertExampleToStringArrayAndIndex(inputParams.obsavoVersion));


				// Initialize SQLContext
				SQLContext sqlContext = new SQLContext(new SparkSession(sc.sc()));
				Dataset<Row> exampleStringArrayAndIndexDF = sqlContext.createDataFrame(exampleStringArrayAndIndexRDD, ExampleStringArrayAndIndex.class);

				//delete the previous Intermediate results if any
				try {
					FileSystem fs = FileSystem.get(sc.hadoopConfiguration());
					Path tempDirPath = new Path(inputParams.tempDir);
					boolean exists = fs.exists(tempDirPath);

					if (exists) {
						boolean delete = fs.delete(tempDirPath , true);
						if (!delete) {
							System.out.println("Could not delete previous intermediate files under: " + inputParams.tempDir);
						}
					}
				} catch (IOException ioException) {
					System.out.println("Exception occured while deleting intermediate files under: " + inputParams.tempDir);
					ioException.printStackTrace();
				}

				String uniqueTempDir = inputParams.tempDir + (String) sc.sc().applicationAttemptId().get();
				exampleStringArrayAndIndexDF.write().parquet(uniqueTempDir);
				Dataset<Row> restoredDF = sqlContext.parquetFile(uniqueTempDir);
				JavaRDD<Row> restoredRowRDD = restoredDF.javaRDD();
				exampleStringArrayAndIndexRDD = restoredRowRDD.map(new Function<Row, ExampleStringArrayAndIndex>() {

					private static final long serialVersionUID = 1L;

					@Override
					public ExampleStringArrayAndIndex call(Row row) {
						try {
							List<String> exampleStringList = row.getList(0);
							String[] exampleStringArray = exampleStringList.toArray(new String[exampleStringList.size()]);
							String index = row.getString(1);

							return new ExampleStringArrayAndIndex(exampleStringArray, index);
						} catch (Throwable t) {
							throw PushdownTools.createExecutorException(t, null);

						}
					}
				});

			} else if (inputParams.schemaConflictResolutionMode == SchemaConflictResolutionMode.CACHE_IN_MEMORY) {
				exampleRDD = exampleRDD.cache();
				exampleRDD.count(); // Call an action to make sure that data is always loaded from memory
				exampleStringArrayAndIndexRDD = exampleRDD.map(convertExampleToStringArrayAndIndex(inputParams.obsavoVersion));
			}


			Map<String, AttributeRole> mergedSchemaList = new LinkedHashMap<String, AttributeRole>();
			Map<String, Integer> mergedSchemaIndexList = new HashMap<String, Integer>();
			Map<String, int[]> mergedPartitionIndexPositions = new HashMap<String, int[]>();
			Map<String, PushdownRunner.Meta> metas = metaAccum.getValues();

			// Collect schemas
			Set<Attribute> commonAttributes = null;
			for (Entry<String, Meta> metaPartitionEntry : metas.entrySet()) {
				Set<Attribute> partitionAttributes = new HashSet<Attribute>();
				Meta metaPartition = metaPartitionEntry.getValue();
				Attributes attributesPartition = metaPartition.outputExampleSchema;
				Iterator<AttributeRole> allAttrs = attributesPartition.allAttributeRoles();

				String partitionIndex = metaPartitionEntry.getKey();
				int[] indexPosition = new int[attributesPartition.allSize()];
				mergedPartitionIndexPositions.put(partitionIndex, indexPosition);

				int i = 0;
				while (allAttrs.hasNext()) {
					AttributeRole currentAttributeRole = allAttrs.next();
					String attributeName = currentAttributeRole.getAttribute().getName();
					AttributeRole ar = mergedSchemaList.get(attributeName);
					if (ar != null) {
						if (ar.isSpecial() ^ currentAttributeRole.isSpecial()) {
							throw new UserError(null, "spark.pushdown.merging_special_roles_runner", ar.getAttribute().getName());
						} else if (ar.isSpecial() && currentAttributeRole.isSpecial() && !ar.getSpecialName().equals(currentAttributeRole.getSpecialName())) {
							throw new UserError(null, "spark.pushdown.merging_different_roles_runner", ar.getAttribute().getName(), ar.getSpecialName(), currentAttributeRole.getSpecialName());
						} else if (ar.getAttribute().getValueType() != currentAttributeRole.getAttribute().getValueType()) {
							throw new UserError(null, "spark.pushdown.merging_different_types_runner", ar.getAttribute().getName(), Ontology.VALUE_TYPE_NAMES[ar.getAttribute().getValueType()], Ontology.VALUE_TYPE_NAMES[currentAttributeRole.getAttribute().getValueType()]);
						}

						indexPosition[i++] = mergedSchemaIndexList.get(attributeName);
					} else {
						indexPosition[i++] = mergedSchemaList.size();
						mergedSchemaIndexList.put(attributeName, mergedSchemaList.size());
						mergedSchemaList.put(attributeName, currentAttributeRole);
					}

					partitionAttributes.add(currentAttributeRole.getAttribute());
				}
				if (commonAttributes == null) {
					commonAttributes = partitionAttributes;
				} else {
					commonAttributes.retainAll(partitionAttributes);
				}
			}

			// Check missing value replacement: only for attributes missing from at least one partition
			SimpleAttributes attributes = new SimpleAttributes();
			for (AttributeRole ar : mergedSchemaList.values()) {
				Attribute a = ar.getAttribute();
				if (!commonAttributes.contains(a)) {
					checkMissingValueReplacement(a, inputParams);
				}

				attributes.add(ar);
			}
			partitionToAttributes.put("", attributes);

			final String missingValue = inputParams.handleMissingAttributes == MissingAttributesHandlingMode.VALUE ?
					inputParams.missingAttributesValue : "\\N";

			final StringBuilder buffer = new StringBuilder();
			outputRDD = exampleStringArrayAndIndexRDD.map(new Function<ExampleStringArrayAndIndex, String>() {

				private static final long serialVersionUID = 1L;

				@Override
				public String call(ExampleStringArrayAndIndex exampleStringArrayAndIndex) {
					try {
						buffer.setLength(0);
						String[] exampleStringArray = exampleStringArrayAndIndex.exampleStringArray;
						String index = exampleStringArrayAndIndex.index;
						String[] mergedExample = new String[mergedSchemaList.size()];
						int[] indexPosition = mergedPartitionIndexPositions.get(index);
						for (int i = 0; i < exampleStringArray.length; ++i) {
							mergedExample[indexPosition[i]] = exampleStringArray[i];
						}
						for (String me : mergedExample) {
							buffer.append(me == null ? missingValue : me).append('\u0001');
						}

						return buffer.toString();

					} catch (Throwable t) {
						throw PushdownTools.createExecutorException(t, null);
					}
				}
			});

		} else {
			outputRDD = exampleRDD
					.map((Function<Tuple2<Example, String>, Example> & Serializable) exampleAndIndex -> exampleAndIndex._1)
					.map(convertExampleToString(inputParams.obsavoVersion));
		}

		// Save RDD to HDFS as a Text file
		outputRDD.saveAsTextFile(inputParams.outputDir);

		// Collect output parameters and meta data from accumulators
		PushdownRunner.OutputParams outputParams = new PushdownRunner.OutputParams();

		Map<String, Serializable> ioObjects = ioObjectAccum.getValues();
		if (ioObjects.size() > 0) {
			List<IOObjectCollection<IOObject>> everyIOPort = new ArrayList<IOObjectCollection<IOObject>>();

			// Cheat to get number of IO Ports: no partition should be able to return less than the number of used IO Ports
			int numUsedIOPorts = ((List<?>) ioObjects.values().stream().findAny().get()).size();

			for (int portIndex = 0; portIndex < numUsedIOPorts; ++portIndex) {
				everyIOPort.add(new IOObjectCollection<IOObject>());
			}

			for (Entry<String, Serializable> e : ioObjects.entrySet()) {
				@SuppressWarnings("unchecked")
				List<IOObject> outputsForPartition = (List<IOObject>) e.getValue();
				for (int portIndex = 0; portIndex < outputsForPartition.size(); ++portIndex) {
					IOObject obj = outputsForPartition.get(portIndex);
					obj.getAnnotations().put("Partition", e.getKey());
					everyIOPort.get(portIndex).add(obj);
				}
			}

			outputParams.ioObjects = new ArrayList<>();
			outputParams.ioObjects.addAll(everyIOPort);
		}

		Map<String, PushdownRunner.Meta> metas = metaAccum.getValues();
		if (metas.isEmpty()) {
			throw new SparkException("Could not retrieve process output, metadata accumulator is empty.");
		}

		Map<String, String> macros = new HashMap<String, String>();
		List<String> duplicateMacroKeys = new ArrayList<String>(); // need to list them for later removal
		Attributes mergedAttributes = null;
		for (Entry<String, PushdownRunner.Meta> metaPartitionEntry : metas.entrySet()) {

			// Merge macros, need to take care of duplicates
			Meta metaPartition = metaPartitionEntry.getValue();
			Map<String, String> macrosPartition = metaPartition.macros;
			for (Entry<String, String> macro : macrosPartition.entrySet()) {
				String macroKey = macro.getKey();
				String value = macro.getValue();
				if (macros.containsKey(macroKey) && !Objects.equals(macros.get(macroKey), value)) {
					if (!inputParams.setPartitionMacro || !macroKey.equals(inputParams.partitionMacroName)) {
						duplicateMacroKeys.add(macroKey);
						driverLogs.add(new LogRecord(Level.WARNING,
								"Duplicate macro definition with different values for different partitions. Macro name: " + macroKey + ". Removing macro."));
					}
				} else {
					macros.put(macroKey, value);
				}
			}

			// Decode output Attributes
			if (inputParams.exaOutputConnected && metaPartition.outputExampleSchema == null) {
				// Partial output existence is an issue and should have been caught already
				throw new SparkException("The process suggests that there is an output example set, but can't find its attributes in the accumulator. Accumulator content: " + metaAccum.toString());
			}

			
			if (inputParams.mergeOutput && inputParams.resolveSchemaConflicts) {
				// already processed
				continue;
			}

			Attributes attributesPartition = metaPartition.outputExampleSchema;
			if (inputParams.mergeOutput) {
				if (mergedAttributes == null) {
					mergedAttributes = attributesPartition;
					partitionToAttributes.put("", mergedAttributes);
				} else {
					// Merging just means verifying that partitions are equal
					Iterator<AttributeRole> mergedIt = mergedAttributes.allAttributeRoles();
					Iterator<AttributeRole> partitionIt = attributesPartition.allAttributeRoles();

					while (mergedIt.hasNext()) {
						AttributeRole mergedAttRole = mergedIt.next();
						if (!partitionIt.hasNext()) {
							throw createSchemaMismatchException("attributes", true);
						}
						AttributeRole partitionAttRole = partitionIt.next();

						if (!mergedAttRole.getAttribute().getName().equals(partitionAttRole.getAttribute().getName())) {
							if (attributesPartition.contains(mergedAttRole.getAttribute())) {
								throw createSchemaMismatchException("order of attributes", true);
							} else {
								throw createSchemaMismatchException("attributes", true);
							}
						} else if (mergedAttRole.getAttribute().getValueType() != partitionAttRole.getAttribute().getValueType()) {
							throw createSchemaMismatchException("attribute types", false);
						} else if ((mergedAttRole.getSpecialName() != null || partitionAttRole.getSpecialName() != null) &&
								!Objects.equals(mergedAttRole.getSpecialName(), partitionAttRole.getSpecialName())) {
							throw createSchemaMismatchException("attribute roles", false);
						}
					}
					if (partitionIt.hasNext()) {
						throw createSchemaMismatchException("attributes", true);
					}
				}
			} else {
				partitionToAttributes.put(metaPartitionEntry.getKey(), attributesPartition);
			}
		}

		// Only preserve non-duplicate macros
		duplicateMacroKeys.forEach(macros::remove);

		if (inputParams.setPartitionMacro) {
			macros.remove(inputParams.partitionMacroName);
		}

		outputParams.macros = macros;

		// Convert to AttributeMetaDatas
		outputParams.partitionToAMD = new HashMap<>();
		if (inputParams.exaOutputConnected) {
			// Fill AMDs for every partition
			for (Entry<String, Attributes> entry : partitionToAttributes.entrySet()) {

				Iterator<Attribute> attrIt = entry.getValue().allAttributes();
				ArrayList<PushdownOutputAttributeMetaData> amdList = new ArrayList<PushdownOutputAttributeMetaData>();

				while (attrIt.hasNext()) {
					PushdownOutputAttributeMetaData amd = new PushdownOutputAttributeMetaData();
					Attribute a = attrIt.next();
					amd.setAttributeName(a.getName());
					// Keep the mapping of binominal attributes
					int valueType = a.getValueType();
					if (valueType == Ontology.BINOMINAL && (a.getMapping().getNegativeString() != null || a.getMapping().getPositiveString() != null)) {
						List<String> binominalValues = new ArrayList<String>();
						binominalValues.add(a.getMapping().getNegativeString());
						binominalValues.add(a.getMapping().getPositiveString());
						amd.setNominalMapping(binominalValues);
					}

					amd.setRole(entry.getValue().getRole(a.getName()).getSpecialName());
					amd.setType(valueType);
					amdList.add(amd);
				}

				outputParams.partitionToAMD.put(entry.getKey(), amdList);
			}
		}

		// Collect logRecords
		outputParams.logRecords = new TreeMap<String, List<LogRecord>>();
		Map<String, ArrayList<LogRecord>> logMap = logRecordsAccum.getValues();
		for (Entry<String, ArrayList<LogRecord>> logEntry : logMap.entrySet()) {
			String key = logEntry.getKey();
			if (key == null) {
				key = "?";
			}
			outputParams.logRecords.put(key, logEntry.getValue());
		}
		outputParams.logRecords.put("%%%driverlog%%%", driverLogs);

		return outputParams;
	}

	private void checkMissingValueReplacement(Attribute attribute, InputParams inputParams) throws UserError {
		if (inputParams.handleMissingAttributes == MissingAttributesHandlingMode.VALUE && attribute.isNumerical()) {
			String valueString = inputParams.missingAttributesValue;
			try {
				double value = Double.parseDouble(valueString);
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER) && value != Math.round(value)) {
					throw new UserError(null, 225, PARAMETER_MISSING_ATTRIBUTES_VALUE, valueString);
				}
			} catch (NumberFormatException e) {
				throw new UserError(null, 211, PARAMETER_MISSING_ATTRIBUTES_VALUE, valueString);
			}
		}
	}

	private UserError createSchemaMismatchException(String reason, boolean recommendResolveParameter) {
		return new UserError(null , "spark.pushdown." + (recommendResolveParameter ? "schema_mismatch_use_resolve_runner" : "schema_mismatch_runner"), reason);
	}

	/**
	 * Serializable function that extracts example data and index and creates a new instance of ExampleStringArrayAndIndex.
	 * @param obsavoVersion the compatibility level used for converting the example values
	 * @return the conversion function
	 */
	protected Function<Tuple2<Example, String>, ExampleStringArrayAndIndex> convertExampleToStringArrayAndIndex(String obsavoVersion) {

		// Compatibility handling
		OperatorVersion operatorCompatibilityLevel = new OperatorVersion(obsavoVersion);
		OperatorVersion versionIncompatibleMissingHandling = new OperatorVersion("7.3.1");
		boolean incompatibleMissingHandling = operatorCompatibilityLevel.isAbove(versionIncompatibleMissingHandling);

		return new Function<Tuple2<Example,String>, ExampleStringArrayAndIndex>() {

			private static final long serialVersionUID = 1L;

			@Override
			public ExampleStringArrayAndIndex call(Tuple2<Example, String> exampleAndIndex) {
				try {
					Example example = exampleAndIndex._1;
					String index = exampleAndIndex._2;
					String[] exampleStringArray = new String[example.getAttributes().allSize()];
					Iterator<Attribute> attrIt = example.getAttributes().allAttributes();
					int i = 0;
					while (attrIt.hasNext()) {
						String stringValue = convertExampleValue(example, attrIt.next(), incompatibleMissingHandling);
						// Escape the 0x01 field separator with a preceding backslash
						exampleStringArray[i++] = stringValue.replace("\u0001", "\\\u0001");
					}

					return new ExampleStringArrayAndIndex(exampleStringArray, index);
				} catch (Throwable t) {
					throw PushdownTools.createExecutorException(t, null);
				}
			}
		};
	}

	/**
	 * Wrapper for the example data, that is used when schema merging is performed,
	 * because we need to know the index of the example to identify the attribute schema
	 * it belongs to.
	 *
	 */
	public static class ExampleStringArrayAndIndex implements Serializable {
		private static final long serialVersionUID = 1L;
		private String[] exampleStringArray;
		private String index;


		public ExampleStringArrayAndIndex(String[] exampleStringArray, String index) {
			this.exampleStringArray = exampleStringArray;
			this.index = index;
		}



		public String[] getExampleStringArray() {
			return exampleStringArray;
		}

		public void setExampleStringArray(String[] exampleStringArray) {
			this.exampleStringArray = exampleStringArray;
		}

		public String getIndex() {
			return index;
		}

		public void setIndex(String index) {
			this.index = index;
		}


	}

}
