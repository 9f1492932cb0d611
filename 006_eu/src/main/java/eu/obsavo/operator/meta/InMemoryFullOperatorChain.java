/*
 * Runs its subprocess once per partition of a single Hive-backed example set, loading each
 * partition into memory as a regular ExampleSet. Other inputs may not be example sets; they are
 * checked and delivered into the subprocess once before the loop. The partition count is either a
 * fixed parameter or the table's row count divided by the chunk size, rounded up. Each iteration
 * optionally sets an iteration macro, fetches its partition with a query from HiveSplitData,
 * restores special roles and delivers the sample. It then runs the subprocess and collects the
 * outputs. A process listener advances progress for each finished inner operator.
 */
package eu.obsavo.operator.meta;

import com.solrevex.ProcessListener;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoOperatorChain;
import eu.obsavo.ObsavoTools;
import eu.obsavo.SolreVexSubprocessInsideTheNest;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.manipulation.HiveSplitData;
import eu.obsavo.operator.ports.ObsavoPortPairExtender;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This operator implements Obsavo's In-Memory Subprocess. It partitions the input data in Hive into chunks small
 * enough to work with in-memory SolreVex, and executes the subprocess on each of the partitions.
 */
@SolreVexSubprocessInsideTheNest
@LicenseLevel(productId="obsavo", precedence=2000000, i18nKey="obsavo_op")
public class InMemoryFullOperatorChain extends ObsavoOperatorChain {

	/**
	 * Receives the Hive example set that is split into partitions.
	 */
	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	/**
	 * Inner source through which each in-memory partition is handed to the subprocess.
	 */
	private final OutputPort exampleSetInnerSink = getSubprocess(0).getInnerSources().createPort("example set input");

	/**
	 * Extra inputs are passed through to the subprocess, but ExampleSet metadata on them raises a
	 * setup error, because only one example set is allowed.
	 */
	protected ObsavoPortPairExtender inputExtender = new ObsavoPortPairExtender(this, "input", getInputPorts(), getSubprocess(0).getInnerSources(), true) {

		@Override
		protected MetaData transformMetaData(MetaData md) {
			if (md instanceof ExampleSetMetaData) {
				InMemoryFullOperatorChain.this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, InMemoryFullOperatorChain.this.getPortOwner(), "input_type_max", new Object[]{ "ExampleSet", "one" }));
			}
			return super.transformMetaData(md);
		}

	};
	protected ObsavoPortPairExtender outputExtender = new ObsavoPortPairExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts(), false, true);

	public static final String PARAMETER_PARTITION_METHOD = "partitioning_method";
	/**
	 * Array positions match PARTITION_FIXED_ITERATION (0) and PARTITION_FIXED_SIZE (1), which are
	 * used as category indexes.
	 */
	public static final String[] PARTITION_METHODS = new String[]{ "fixed_number_of_iteration", "fixed_chunk_size"};
	public static final int PARTITION_FIXED_ITERATION = 0;
	public static final int PARTITION_FIXED_SIZE = 1;
	public static final String PARAMETER_ITERATION = "number_of_iterations";
	public static final String PARAMETER_CHUNK_SIZE = "chunk_size";

	public InMemoryFullOperatorChain(OperatorDescription description) {
		super(description, "In-Memory Subprocess");

		inputExtender.start();
		outputExtender.start();
		// Rule order follows the data flow: inner sources get metadata first, then the subprocess
		// is transformed, then outputs take metadata from the inner sinks.
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetInnerSink, true, true));
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}


    @Override
    public boolean producesOutput(Class<? extends IOObject> outputClass) {
        // Reports output only for Hadoop example set classes.
        return ObsavoOperator.isHadoopExampleSet(outputClass);
    }

	@Override
	public void doWork() throws OperatorException {
		// book-keeping for progress and stopping the process externally
		int numOperators = getSubprocess(0).getEnabledOperators().size();
		// Stay null and 0 unless the iteration macro parameter is enabled.
		String iterationMacroName = null;
		int macroIterationOffset = 0;

		boolean setIterationMacro = getParameterAsBoolean("set_iteration_macro");
		if (setIterationMacro) {
			iterationMacroName = getParameterAsString("macro_name");
			macroIterationOffset =  getParameterAsInt("macro_start_value");
		}

		// pass through everything from the in-memory inputs
		for (PortPairExtender.PortPair portPair : inputExtender.getManagedPairs()) {
			// Each extra input is delivered once, before the loop, so every iteration sees the
			// same objects.
			IOObject input = portPair.getInputPort().getAnyDataOrNull();
			if (input != null && input instanceof ExampleSet) {
				throw new UserError(this, 124, new Object[]{"ExampleSet", "one"});
			}
			portPair.getOutputPort().deliver(input);
		}

		HadoopExampleSet inputHes = getHesFromInputPort(exampleSetInput);

		// find out number of iterations
		int partitioningMethod = getParameterAsInt(PARAMETER_PARTITION_METHOD);
		boolean absoluteSizePartitioning = partitioningMethod == PARTITION_FIXED_SIZE;
		int numIterations;
		if (absoluteSizePartitioning) {
			logNote("Counting rows for absolute size partitioning...");
			// The ? is filled with the table name passed as the last argument of runQueryKillable.
			String query = "SELECT COUNT(*) cnt FROM ?";
			long cntAll = 0;
			ResultSet rs = null;
			try {
				rs = getHiveHandler().runQueryKillable(inputHes.getUdfDependencies(), null, this, query, HadoopExampleSet.getTableName(inputHes));
				// Sums the counts over every returned row.
				while (rs.next()) {
					cntAll += rs.getLong(1);
				}
			} catch (SQLException e) {
				// On failure the result and its connection are force-closed before the error is
				// wrapped; the finally block then closes the result again.
				JdbcConnectionTools.forceCloseResAndConnection(rs);
				throw new OperatorException("Error during calculating data set statistics: ", e);
			} finally {
				JdbcConnectionTools.closeRes(rs);
			}
			long absoluteSize = getParameterAsLong(PARAMETER_CHUNK_SIZE);
			// For example, 120000 rows with a chunk size of 50000 give ceil(2.4) = 3 iterations. A
			// chunk larger than the row count, including an empty table, gives 1. The parameter's
			// minimum of 1 keeps the divisor positive.
			if (absoluteSize <= cntAll) {
				numIterations = (int) Math.ceil(((double) cntAll) / absoluteSize);
			} else {
				numIterations = 1;
			}
		} else {
			numIterations = getParameterAsInt(PARAMETER_ITERATION);
		}

		// listener for tracking the progress of subprocess operators
		final int numIterationsF = numIterations;
		// Counts operators that finish directly inside this chain, so progress moves during each
		// subprocess run.
		getProcess().getRootOperator().addProcessListener(new ProcessListener() {
			int counter = 0;

			@Override
			public void processStarts(com.solrevex.Process process) {}

			@Override
			public void processStartedOperator(com.solrevex.Process process, Operator op) {}

			@Override
			public void processFinishedOperator(com.solrevex.Process process, Operator op) {
				try {
					// Only direct children of this chain are counted; operators nested deeper are
					// ignored.
					if (op.getParent() != null && op.getParent().equals(InMemoryFullOperatorChain.this)) {
						getProgress().step();   // track each operator finishing in the subprocess
						counter++;
					}
				} catch (ProcessStoppedException e) {
					getProcess().getRootOperator().removeProcessListener(this);
				}
				// After every enabled operator has finished in every iteration, the listener
				// removes itself.
				if (counter == numOperators * numIterationsF) {
					getProcess().getRootOperator().removeProcessListener(this);
				}
			}

			@Override
			public void processEnded(com.solrevex.Process process) {
				// Also detaches when the process ends, covering runs that stop early.
				getProcess().getRootOperator().removeProcessListener(this);
			}
		});

		// Each iteration counts one fetch step plus one step per enabled inner operator, plus 2
		// more. For example, 3 operators and 4 iterations give 18, with 1 already marked done.
		getProgress().setTotal((numOperators + 1) * numIterations + 2);
		getProgress().setCompleted(1);

		// generate the data fetching queries
		String rndColumnAlias = ObsavoTools.newUniqueAlias("rndp", inputHes.attributes);
		// The random column alias is made unique against the input's attribute names and used by
		// HiveSplitData to build numIterations partition queries.
		List<String> partitionQueries = HiveSplitData.buildPartitionQueries(this, inputHes, numIterations, null, rndColumnAlias);

		// When there are several queries, runQuery receives no UDF dependencies; with one query
		// the input's dependencies are passed.
		boolean newOutputs = partitionQueries.size() > 1;

		// -------------
		// MAIN ITERATION
		// -------------
		for (int iteration = 0; iteration < numIterations; iteration++) {
			if (setIterationMacro) {
				// The macro value is the zero-based iteration plus the start value. For example, a
				// start of 1 gives 1, 2, 3.
				String iterationString = Integer.toString(iteration + macroIterationOffset);
				getProcess().getMacroHandler().addMacro(iterationMacroName, iterationString);
			}

			logNote("Retrieving data sample for iteration " + (iteration + 1) + "/" + numIterations + "...");
			// fetch sample from Hive
			HadoopExampleSet sampleHes;
			try {
				sampleHes = HadoopExampleSet.runQuery(this, getHiveHandler(), partitionQueries.get(iteration), 0, false, newOutputs ? null : inputHes.getUdfDependencies(), new HashSet<String>(Arrays.asList(rndColumnAlias)), null, null, HiveHandler.NO_PARAMS);
			} catch (HiveTableException e) {
				throw new OperatorException("Error during fetching sample from table " + e.getTableName(), e);
			}

			// create in-memory example set from the retrieved data
			ExampleSet sampleExampleSet = sampleHes.getExampleTable().createExampleSet();

			// re-set special roles from metadata
			Iterator<AttributeRole> specIter = inputHes.getAttributes().specialAttributes();
			// Special roles are copied from the input onto the sample by attribute name, since the
			// fetched data carries no roles of its own.
			while (specIter.hasNext()) {
				AttributeRole s = specIter.next();
				sampleExampleSet.getAttributes().findRoleByName(s.getAttribute().getName(), true).setSpecial(s.getSpecialName());
			}

			logNote("Sample example set size: " + ObsavoTools.formatOutputInteger((int) sampleExampleSet.size()));

			// deliver sample into the subprocess
			exampleSetInnerSink.deliver(sampleExampleSet);

			// This step accounts for fetching the partition; operator steps come from the
			// listener.
			getProgress().step();

			// run the inner subprocess steps (includes progress tracking through the ProcessListener)
			getSubprocess(0).execute();

			// collect outputs into results
			outputExtender.collect();

			// Called after each iteration's outputs are collected.
			inApplyLoop();
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Parameters are added after the inherited ones, and the macro settings depend on
		// set_iteration_macro.
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeBoolean("set_iteration_macro", "Selects if in each iteration a macro with the current iteration number is set.", false, true);
		types.add(type);

		type = new ParameterTypeString("macro_name", "The name of the iteration macro.", "iteration", true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, "set_iteration_macro", true, true));
		types.add(type);

		type = new ParameterTypeInt("macro_start_value", "The number which is set for the macro in the first iteration.", Integer.MIN_VALUE, Integer.MAX_VALUE, 1, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, "set_iteration_macro", true, true));
		types.add(type);

		// Fixed chunk size is the default partitioning method.
		type = new ParameterTypeCategory(PARAMETER_PARTITION_METHOD, "Select a method for partitioning the data set to chunks that fit into the memory.", PARTITION_METHODS, PARTITION_FIXED_SIZE);
		types.add(type);

		// Visible only for fixed-iteration partitioning; at least 1, default 30.
		type = new ParameterTypeInt(PARAMETER_ITERATION, "The data will be partitioned into the specified number of roughly equal sized partitions. Each iteration processes one partition that should fit into the memory.", 1, Integer.MAX_VALUE, 30, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PARTITION_METHOD, PARTITION_METHODS, true, PARTITION_FIXED_ITERATION));
		types.add(type);

		// Visible only for fixed-size partitioning; at least 1 row, default 50000.
		type = new ParameterTypeLong(PARAMETER_CHUNK_SIZE, "The data will be partitioned into chunks with roughly the specified number of rows.Each iteration processes one partition that should fit into the memory.", 1, Long.MAX_VALUE, 50000, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PARTITION_METHOD, PARTITION_METHODS, true, PARTITION_FIXED_SIZE));
		types.add(type);

		return types;
	}
}
