/*
 * Runs a serialized process on the rows of one Spark partition and hands back its results.
 * Subclasses supply run and the row conversion; workOnPartition wraps the rows as an example set
 * and calls runProcess, which executes the process and returns its outputs and macros.
 * workOnPartition then splits those outputs into the returned example set and a list of extra IO
 * objects. The first call in a JVM sets up the engine under a shared lock: it copies extension
 * files, installs a license manager and applies configuration parameters. Each call attaches its
 * partition's log handler only for the duration of runProcess.
 */
package eu.obsavo.spark.processrunner;

import com.solrevex.BreakpointListener;
import com.solrevex.MacroHandler;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.TableViewCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.ListDataRowReader;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.internal.DefaultLicenseManager;
import com.solrevex.license.location.LicenseLoadingException;
import com.solrevex.license.location.LicenseLocation;
import com.solrevex.license.location.LicenseStoringException;
import com.solrevex.license.product.Constraint;
import com.solrevex.license.product.DefaultProduct;
import com.solrevex.license.product.Product;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.plugin.Plugin;

import eu.obsavo.spark.ExampleSetMetaData;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.PartitionLogHandler;
import eu.obsavo.spark.PushdownRunner;
import eu.obsavo.spark.SerializableOperator;
import eu.obsavo.spark.Tuple2;
import eu.obsavo.tools.CommonUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

public abstract class ProcessRunner<T> implements Serializable {
	
	private static final long serialVersionUID = 4260040076710378465L;

	private static final String LICENSE = "H4sIAAAAAAAAAF2RXXOiMBSG/0qHW2pVRIHOdGYMU4WFUzXwhzsNCSHVKXnS8I7/zDg7v4N4+5te4Q2B9NNMoMjqiTe4NTUK9QdYv/QRF8508U3r92RMQYB6heaFV7KS5gpmd8QBI8nwDf+RhvEw3PTZuxAQVey9SjtT+/IsUiaJfzp8kfIREqwb097KBRWk3gPkiGzViF+oQUkA5TXPQcQoyWKpSEjnuSfVClz50F2+M76ISK3hO6OOOU9eX/ILSNmpLw7s1owEe4zX2CCptEiIByAe9qBWikyBm1gfa6a/n6jLB2OUaBW3GQ692IbzNjGgW6gg1qd0D8QI7Q4tuP78XIFNZlDt+DS96WGP4+gK7FR4ssmRHRP7NTq82iiFlguf4+JfkgZqhTGUURRnA43koGZDUT/rDEd8tkSdu3rMC2AJw8bQ9FFaEJdI0KgvB6UgQRKr0mDqdw/2KO5VspkJ93bIeRXVD5a9U1FZ1A145o98KQkALwTKZnVkXyV9U0+a+jvv8T5vsuJdsNaxzVMxk4HwhP8YHHtFj/CqAgr67bugBlaJSFu6DRK5h9gJf1lC9OPMAzuw8WGooirNky3cq3qyLxYjxuaBdTkL5mfclqX0ZGFGO9yKlWkDze9Iu4tlNy5LkIlCP9jpuaIKNr5pYZtuNdP89HgAT64khmyvbcgvyzlHZI6ZWYvPd9hkdSQb2OJ38xRAathEc2Q91H9EeWdTntf1aU/lLMB+XlLFBU8CX77I5j8KQwBKC9u4QS7TaWNtGlFQ";

	private static final String PRODUCT_SIGNATURE =
			"xShcKqhWGDdeTdmNc89hwaSi9aALtF2CPl09GKR4KsMSeIpqu6k+Ng5qptZzPIwZf2gq85P" +
			"FtnZqDCst2RwoaOO7KL06t3514gMM63fb8C4u4TgT/X5iIDLb4IxpmI7k8oknf++T2W4uQEL" +
			"PL5G0gX0I+YpRe99sTQ/wfgo3KO8bIMPuF6RoI41ps8F4De90bzrKMTLHXG1LzfBDFHbiBtC" +
			"TOZLAOIxnhBV2QH8zxY+mVnMJGtIgsdNK0GLCazsWGbryNohlAz3FPJq+QArRSGljiDqtzCG" +
			"+1H9FLMa5Duz2/at14TWmD4UawdbEQK6dRru+fVYbJsJ5HxXPC8Rq7Q==";

	/**
	 * Product descriptor passed to SolreVex.init together with a license location that serves
	 * LICENSE.
	 */
	private static final Product PRODUCT =
	new DefaultProduct("solrevex-sparkpushdown", "7.2+", false,
		PRODUCT_SIGNATURE,
		new Constraint[]{
				LicenseConstants.DATA_ROW_CONSTRAINT,
				LicenseConstants.LOGICAL_PROCESSOR_CONSTRAINT,
				LicenseConstants.MEMORY_LIMIT_CONSTRAINT,
				LicenseConstants.WEB_SERVICE_LIMIT_CONSTRAINT
		});

	public final InputParams inputParams;

	public final boolean hasEmptyInput;

	public ProcessRunner(InputParams inputParams, boolean hasEmptyInput) {
    this.inputParams = inputParams;
    this.hasEmptyInput = hasEmptyInput;
  }

	/**
	 * Implemented per input source; SingleParquetProcessRunner loads Parquet data and delegates to
	 * a single-partition helper.
	 */
	public abstract JavaRDD<?> run(JavaSparkContext sc) throws SparkException, UserError;
	
	/**
	 * Filled by runProcess with the inner sink outputs and every macro defined once execution has
	 * finished.
	 */
	protected static class ProcessResult {
		public IOContainer outputs = null;
		public HashMap<String, String> macros = new HashMap<>();
	}
	
  /**
   * Output order matters here. When exaOutputConnected is set, output element 0 must convert to an
   * example set and becomes the returned rows, and every later element goes to outputIOObjectList.
   * Otherwise all outputs go to that list and an empty example set is returned. Macros left after
   * execution are written into meta.macros.
   */
  protected java.lang.Iterable<Example> workOnPartition(boolean hasEmptyInputFinal, PushdownRunner.Meta meta, String xmlString,
      String connectionsXML, ArrayList<Tuple2<String, String>> processConfigParameters, Map<String, String> macros,
      List<String> extensionsUsed, java.util.Iterator<DataRow> it, java.util.List<Attribute> attributes, java.util.Map<Attribute, String> roleMap,
      List<IOObject> inputIOObjectList, List<IOObject> outputIOObjectList, PartitionLogHandler partitionLogHandler,
      boolean exaOutputConnected, boolean addPartitionIndex, String index, boolean unconnectedExaSource) throws Exception {
		
		// Setup example set that will be fed to the process
		ExampleSet exa = null;
		// With empty input exa stays null, so runProcess feeds ioObjectList to every connected
		// source port, including the first one.
		if(!hasEmptyInputFinal) {
	    exa = ExampleSets.from(attributes)
	    		.withDataRowReader(new ListDataRowReader(it))
	    		.withRoles(roleMap)
	    		.build();
		}
		
    // Run process
    ProcessResult result = runProcess(xmlString, connectionsXML, exa, inputIOObjectList, partitionLogHandler, 
    		processConfigParameters, macros, extensionsUsed, index, unconnectedExaSource);

    meta.macros = result.macros;
    
    IOContainer outputRes = result.outputs;
    
	  ExampleSet exaOut = null;
	  if(outputRes.size() > 0) {
	    
	  	int ioObjectIndex = 0;
	  	
	  	IOObject firstIOObject = outputRes.getElementAt(0);
	  	
	  	if(exaOutputConnected) {
		  	
		  	// Accepts an ExampleSet or an IOTable; any other type on this port fails with the
		  	// exception below.
		  	exaOut = asExampleSetOrNull(firstIOObject);
		  	if(exaOut == null)
		  		throw new OperatorException("Wrong output type found on the ExampleSet output port: " + 
		  				firstIOObject.getClass().getSimpleName());
	  		Attributes exaAttributes = exaOut.getAttributes();
	  		meta.outputExampleSchema = exaAttributes;
		  	ioObjectIndex++;
	  	}

	  	// Takes the remaining outputs in port order: from index 1 when the example set was taken
	  	// above, otherwise from index 0.
	  	for(;ioObjectIndex < outputRes.size(); ioObjectIndex++) {
	  		IOObject ioObj = outputRes.getElementAt(ioObjectIndex);
	  		outputIOObjectList.add(ioObj);
	  	}
	  } else {
	  	// A connected example set output with no result at all is an error rather than an empty
	  	// partition.
	  	if(exaOutputConnected)
	  		throw new OperatorException("The example set output is connected but the process " +
	  				"produced no result!");
	  }
	  
	  // If no example set output is available, there is no point in actually
	  // doing anything with the input, we can just return an empty set of rows.
	  if(exaOut == null) {
	  	return ExampleSets.from(new Attribute[0]).build();
	  } else {
	  	// Adds a special polynominal column holding this partition's index to every row. The
	  	// column name comes from newUniqueAlias applied to the current attribute names.
	  	if( addPartitionIndex ) {
	  		List<String> attributeList = new ArrayList<>();
	  		exaOut.getAttributes().allAttributes().forEachRemaining(attribute -> attributeList.add(attribute.getName()));
	  		// value type 7: polynominal
	  		Attribute indexAttribute = Tools.createSpecialAttribute(exaOut, "partition_id", 7);
				indexAttribute.setName(CommonUtils.newUniqueAlias("partition_id", attributeList));

				Iterator<Example> exampleIterator = exaOut.iterator();
				while (exampleIterator.hasNext()) {
					Example example = exampleIterator.next();
					example.setValue(indexAttribute, index);
				}
	  	}
	  	return exaOut;
	  }
	}

	/**
	 * Guards the one-time SolreVex initialization shared by all partitions running in this JVM.
	 */
	private static final Object initLock = new Object();

	/**
	 * Inheritable, so threads started during the run see the index set in runProcess; it is not
	 * cleared afterwards.
	 */
	public static final ThreadLocal<String> partitionID = new InheritableThreadLocal<>();

	/**
	 * Create and run the process
	 */
	protected ProcessResult runProcess(String xmlString, String connectionsXML, ExampleSet exa, List<IOObject> ioObjectList, PartitionLogHandler partitionLogHandler, 
			ArrayList<Tuple2<String, String>> processConfigParameters, Map<String, String> macros, List<String> extensionsUsed, String index, boolean unconnectedExaSource) throws Exception {
		
		Settings.setSetting("solrevex.logging.resource-file-jar-path", "com.solrevex.resources.i18n.LogMessages");
		
		// Setup log streaming
    Logger logger = LogService.getRoot();
    Level defaultLevel = Level.INFO;

    partitionID.set(index);
    // Attached before any other step and removed in the finally block, so records logged during
    // this run reach this partition's handler.
    logger.addHandler(partitionLogHandler);
    try {
    partitionLogHandler.setLevel(defaultLevel);
    
    // Do initialization only once
		synchronized(initLock) {
			// The engine is global per JVM, so only the first partition on an executor runs this
			// block. Later partitions reuse its extension directory, license manager and
			// configuration parameters, which means their processConfigParameters and
			// extensionsUsed are not applied.
			if (!SolreVex.isInitialized()) {
		    SolreVex.setExecutionMode(SolreVex.ExecutionMode.COMMAND_LINE);
		    
		    String extensionDirName = setupExtensionDir(extensionsUsed);
		    Plugin.addAdditionalExtensionDir(extensionDirName);
		    Plugin.setInitPlugins(true);

				// The license manager may already be set and refuse to be replaced
		    try {
		    	// An IllegalStateException is swallowed, so an already installed manager stays in
		    	// use.
		    	LicenseManagerRegistry.INSTANCE.set(new DefaultLicenseManager());
		    } catch (IllegalStateException e) {
			    //intentional
		    }

		    // Use a direct connection without proxy
		    ParameterService.setParameterValue(
		    		"solrevex.proxy.mode", 
		    		"Direct (no proxy)");
		    
		    // This license location stores nothing and returns the single embedded LICENSE for any
		    // product id.
		    SolreVex.init(PRODUCT, new LicenseLocation() {
					@Override
					public void storeLicense(String productId, String productVersion, String edition, LocalDate start,
							LocalDate end, String licenseString) throws LicenseStoringException {}
					
					@Override
					public List<String> loadLicenses(String productId) throws LicenseLoadingException {
						return Collections.singletonList(ProcessRunner.LICENSE);
					}
				});
		    for(Tuple2<String, String> confItem : processConfigParameters) {
		    	ParameterService.setParameterValue(confItem._1, confItem._2);
		    }
		    // The level comes from the solrevex.gui.log_level parameter, which may have been set
		    // by the configuration loop above, and falls back to INFO.
		    logger.setLevel(parseCustomLogLevel(ParameterService.getParameterValue("solrevex.gui.log_level"), defaultLevel));
				logger.setUseParentHandlers(false);
				// remove all but partition log handlers
				for(Handler toRemove : logger.getHandlers()) {
					if(!(toRemove instanceof PartitionLogHandler)) {
						logger.removeHandler(toRemove);
					}
				}
			}
			// Runs on every call, because each partition brings its own handler that starts at
			// INFO.
			partitionLogHandler.setLevel(parseCustomLogLevel(ParameterService.getParameterValue("solrevex.gui.log_level"), defaultLevel));
		}

		ProcessRootOperator op = (ProcessRootOperator) new SerializableOperator(xmlString).restore();
    
    // Clears both breakpoint kinds on all inner operators, so breakpoints saved in the process XML
    // are not honored during the run.
    for (Operator o : op.getAllInnerOperators()) {
    	o.setBreakpoint(BreakpointListener.BREAKPOINT_BEFORE, false);
    	o.setBreakpoint(BreakpointListener.BREAKPOINT_AFTER, false);
    }

    ExecutionUnit subproc = op.getSubprocess(0);
    
    int portIndex = 0;
    int ioObjectIndex = 0;
    // Connected inner source ports are fed in order. Port 0 gets exa when an input set exists and
    // unconnectedExaSource is false; every other connected port takes the next element of
    // ioObjectList. Example: ports 0 and 2 are connected and exa is present, so port 0 gets exa
    // and port 2 gets ioObjectList[0]. Unconnected ports consume nothing.
    for( OutputPort oop : subproc.getInnerSources().getAllPorts() ) {
    	if(oop.isConnected()) {
    		if(portIndex == 0 && exa != null && !unconnectedExaSource) {
    			oop.deliver(exa);
    		} else {
    			oop.deliver(ioObjectList.get(ioObjectIndex++));
    		}
    	}
    	portIndex++;
    }
    
    MacroHandler mh = op.getProcess().getMacroHandler();
    for(Map.Entry<String, String> macro : macros.entrySet()) {
    	// Printed to standard output, not through the partition logger.
    	System.out.println("Adding macro: " + macro.getKey() + ", " + macro.getValue());
    	mh.addMacro(macro.getKey(), macro.getValue());
    }
    
    subproc.execute();
    ProcessResult res = new ProcessResult();
    res.outputs = subproc.getInnerSinks().createIOContainer(true);
    MacroHandler mhAfterExec = op.getProcess().getMacroHandler();
    
    // Copies every macro defined after execution into the result, including the ones added above.
    Iterator<String> it = mhAfterExec.getDefinedMacroNames();
    while(it.hasNext()) {
    	String macroName = it.next();
    	String macroValues = mhAfterExec.getMacro(macroName);
    	res.macros.put(macroName, macroValues);
    }

	  return res;
    } finally {
      logger.removeHandler(partitionLogHandler);
    }
	}

	/**
	 * Returns defaultLevel when levelName is null, or when it is not a valid level name, in which
	 * case a warning is also logged.
	 */
	private Level parseCustomLogLevel(String levelName, Level defaultLevel) {
		Level logLevel = defaultLevel; 
		try {
			if(levelName != null) {
				logLevel = Level.parse(levelName);
			}
		} catch(IllegalArgumentException illegalArgumentException ) {
			LogService.getRoot().warning("Could not set log level to: " + levelName);
		}
		return logLevel;
	}

	/**
	 * Copies files from the working directory whose names appear in extensionsUsed into
	 * user.dir/tmp/extensions. Copying happens only when that directory does not exist yet, so a
	 * directory left by an earlier call is reused as is. The path is returned in both cases.
	 */
	public static String setupExtensionDir(List<String> extensionsUsed) throws IOException {
	  // Setup extensions required by the process
    File cd = new File(".");
    
    String extensionDirName = System.getProperty("user.dir") + "/tmp/extensions";
    File extensionDir = new File(extensionDirName);
    if(!extensionDir.exists())
    {
	    // A failed mkdirs is accepted when the directory exists anyway, for example if it was
	    // created concurrently.
	    if(!extensionDir.mkdirs() && !extensionDir.exists())
	    	throw new IOException("Could not setup extensions, could not create directory: " + extensionDirName);

	    Set<String> extensions = new HashSet<>(extensionsUsed);
	    File[] files = cd.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					return extensions.contains(name);
				}
			});
	    
	    if(files == null)
	    	throw new IOException("Could not setup extensions, failed to list directory: " + extensionDirName);
	    
	    for(File f : files) {
	    	String dstFile = extensionDirName + "/" + f.getName();
	    	FileUtils.copyFile(f, new File(dstFile));
	    }
    }
    
    return extensionDirName;
	}

	/**
	 * Returns a copy limited to the last logLimit records, with a zero limit giving an empty list.
	 * Example: with 10 records and a limit of 4, fromIndex is 6 and records 6 to 9 are kept.
	 * Record 6 is then replaced by a warning that says the first 7 messages are lost, timestamped
	 * one millisecond before the first record. The replacement goes through subList, so the
	 * caller's list is changed at that index too.
	 */
	public static ArrayList<LogRecord> limitAndCopyLogRecords(List<LogRecord> logRecords, int logLimit) {
		
		if(logLimit == 0)
			return new ArrayList<>();
		
		ArrayList list;
		// Locks the list itself, so the size check, the replacement and the copy see one
		// consistent state with respect to other code that synchronizes on it.
		synchronized(logRecords) {
			// Cut logs down to the most recent messages
			if(logRecords.size() > logLimit) {
				int fromIndex = logRecords.size() - logLimit;
				LogRecord lr = new LogRecord(Level.WARNING, "Log messages are truncated, the first " + (fromIndex + 1) + " messages are lost.");
				lr.setMillis(logRecords.get(0).getMillis() - 1);
				logRecords = logRecords.subList(fromIndex, logRecords.size());
				logRecords.set(0, lr);
			}
			list = new ArrayList<>(logRecords);
		}
		return list;
	}

	/**
	 * Converts one input row of type T into a data row according to the example set metadata.
	 */
	public abstract DoubleArrayDataRow createDataRow(T row, ExampleSetMetaData exaMeta);

	public abstract String extractPartitioningAttributeValue(T row, int partitioningIndex);

	/**
	 * An IOTable is wrapped as an example set view through TableViewCreator; any other
	 * non-ExampleSet type gives null.
	 */
	public static ExampleSet asExampleSetOrNull(IOObject ioObject) {
		if(ioObject instanceof ExampleSet)
			return (ExampleSet) ioObject;
		if(ioObject instanceof IOTable)
			return TableViewCreator.INSTANCE.convertOnWriteView((IOTable) ioObject, false);
		return null;
	}

}
