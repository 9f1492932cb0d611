/*
 * Runs a holdout validation on a Hive example set. doWork splits the input into two partition
 * queries weighted ratio and 1 − ratio, and turns each query into a temporary Hive view wrapped as
 * a HadoopExampleSet. The first view goes to the Training subprocess. The model Training returns
 * goes, with the second view, to the Testing subprocess. The transformer rules follow the same
 * order at design time, so each inner port has meta data before the subprocess that reads it is
 * checked. The model, the input set itself and the Testing result leave through the outer ports.
 */
package eu.obsavo.operator.meta;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.manipulation.HiveSplitData;

import java.util.List;

/**
 * Validates a learner on one random split of a Hive example set: the "Training" subprocess learns a
 * model from the training share, the "Testing" subprocess applies it to the rest and measures its
 * performance. The two shares are views over a randomly partitioned table, as Split Data makes
 * them.
 */
public class SplitValidationChain extends OperatorChain {

	/**
	 * Key of the training share; with 0.7 the partition weights become {0.7, 0.3}, the first for
	 * training and the second for testing.
	 */
	public static final String PARAMETER_SPLIT_RATIO = "split_ratio";

	private final InputPort trainingInput = getInputPorts().createPort("training");
	private final OutputPort modelOutput = getOutputPorts().createPort("model");
	private final OutputPort trainingOutput = getOutputPorts().createPort("training");
	private final OutputPort averagableOutput = getOutputPorts().createPort("averagable 1");

	/**
	 * Subprocess 0 (Training) gets the training share and must return a model; subprocess 1
	 * (Testing) gets that model and the test share, and returns what leaves as averagable 1.
	 */
	private final OutputPort trainingInner = getSubprocess(0).getInnerSources().createPort("training");
	private final InputPort modelInnerSink = getSubprocess(0).getInnerSinks().createPort("model");
	private final OutputPort modelInner = getSubprocess(1).getInnerSources().createPort("model");
	private final OutputPort testInner = getSubprocess(1).getInnerSources().createPort("test set");
	private final InputPort averagableInnerSink = getSubprocess(1).getInnerSinks().createPort("averagable 1");

	public SplitValidationChain(OperatorDescription description) {
		super(description, "Training", "Testing");
		// The rules are ordered as the data flows. Training's inner source gets the input meta
		// data before Training is transformed, and the model meta data reaches Testing before
		// Testing is transformed.
		getTransformer().addRule(new PassThroughRule(trainingInput, trainingInner, false));
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(new PassThroughRule(modelInnerSink, modelInner, false));
		// The test set is given the input's meta data, as createShare gives both views the input's
		// roles and mappings.
		getTransformer().addRule(new PassThroughRule(trainingInput, testInner, false));
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(1)));
		getTransformer().addRule(new PassThroughRule(modelInnerSink, modelOutput, false));
		getTransformer().addRule(new PassThroughRule(trainingInput, trainingOutput, false));
		getTransformer().addRule(new PassThroughRule(averagableInnerSink, averagableOutput, false));
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = trainingInput.getData(HadoopExampleSet.class);
		double ratio = getParameterAsDouble(PARAMETER_SPLIT_RATIO);
		// queries.get(0) is the training share and queries.get(1) the test share; the order of the
		// weights in the array decides which is which.
		List<String> queries = HiveSplitData.buildPartitionQueries(this, inputHes, 2, new double[]{ratio, 1 - ratio}, null);

		trainingInner.deliver(createShare(inputHes, queries.get(0)));
		getSubprocess(0).execute();
		// Read only after Training has executed, since the inner sink is filled by that run.
		IOObject model = modelInnerSink.getData(IOObject.class);

		modelInner.deliver(model);
		testInner.deliver(createShare(inputHes, queries.get(1)));
		getSubprocess(1).execute();

		modelOutput.deliver(model);
		trainingOutput.deliver(inputHes);
		// Read after Testing has executed, for the same reason as the model.
		averagableOutput.deliver(averagableInnerSink.getData(IOObject.class));
	}

	/** The example set of a view of the query, with the roles and mappings of the input. */
	private HadoopExampleSet createShare(HadoopExampleSet inputHes, String query) throws OperatorException {
		HadoopContext context = ObsavoOperator.getHadoopContext(this);
		HiveHandler hiveHandler = context.getHiveHandler();
		String viewName = ObsavoTools.getTempTableName(context);
		// The view name goes into the nest's temporary table list before the view is created.
		ObsavoOperator.checkObsavoNest(this).addTemporaryTableToList(viewName);
		// The query is appended to a CREATE VIEW statement; the view name is passed to the script
		// separately as viewName.
		hiveHandler.runFastScript(null, false, "CREATE VIEW ? AS " + query, viewName);
		try {
			return HadoopExampleSetFactory.getHiveTable(hiveHandler, viewName, false,
					inputHes.buildSpecialMap(), inputHes.buildNewMappings());
		} catch (HiveTableException e) {
			// A view that cannot be read as a Hive table becomes user error 1006 naming the view.
			throw new UserError(this, 1006, viewName);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Both ends of 0 to 1 are allowed, so one of the two weights may be 0.
		types.add(new ParameterTypeDouble(PARAMETER_SPLIT_RATIO, "The share of the examples the model learns from.", 0, 1, 0.7));
		return types;
	}
}
