/*
 * Runs a nested subprocess on an in-memory sample of a Hive-backed example set. The constructor
 * connects a dedicated example set port to an inner source and sets up port extenders for extra
 * inputs and for subprocess outputs. It then registers metadata rules in the order sample, extra
 * inputs, subprocess and outputs. At run time doWork forwards the extra inputs, builds and runs a
 * sample query for the main input, and rebuilds a plain example set that keeps the input's special
 * roles. It delivers that set to the subprocess, executes it and passes the inner results out,
 * while a process listener advances progress as inner operators finish.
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

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoOperatorChain;
import eu.obsavo.ObsavoTools;
import eu.obsavo.SolreVexSubprocessInsideTheNest;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.RuntimeOperatorExceptionWrapper;
import eu.obsavo.manipulation.HiveSample;
import eu.obsavo.operator.ports.ObsavoPortPairExtender;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;

import java.util.Iterator;
import java.util.List;

/**
 * Operator chain that runs its subprocess in memory on a sample of the input {@link HadoopExampleSet}.
 * The sample is retrieved via Hive.
 */
@SolreVexSubprocessInsideTheNest
@LicenseLevel(productId = "obsavo", precedence = 2000000, i18nKey = "obsavo_op")
public class InMemoryOperatorChain extends ObsavoOperatorChain {

	/**
	 * The main input port; it is the only port whose data is sampled.
	 */
	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	/**
	 * Inner source that receives the sampled example set just before the subprocess executes.
	 */
	private final OutputPort exampleSetInnerSink = getSubprocess(0).getInnerSources().createPort("example set input");

	/**
	 * Extra inputs, passed into the subprocess unchanged; they must not carry example sets,
	 * because only the main port takes one.
	 */
	protected ObsavoPortPairExtender inputExtender = new ObsavoPortPairExtender(this, "input", getInputPorts(),
			getSubprocess(0).getInnerSources(), true) {

		@Override
		protected MetaData transformMetaData(MetaData md) {
			if (md instanceof ExampleSetMetaData) {
				// Adds the setup error at metadata time, with arguments "ExampleSet" and "one";
				// doWork repeats the same check on the actual data.
				InMemoryOperatorChain.this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
						InMemoryOperatorChain.this.getPortOwner(), "input_type_max", new Object[] { "ExampleSet", "one" }));
			}
			return super.transformMetaData(md);
		}
	};
	/**
	 * Carries whatever the inner sinks hold to the outer output ports after the subprocess has
	 * run.
	 */
	protected ObsavoPortPairExtender outputExtender = new ObsavoPortPairExtender(this, "output",
			getSubprocess(0).getInnerSinks(), getOutputPorts(), false);

	public InMemoryOperatorChain(OperatorDescription description) {
		super(description, "In-Memory Subprocess");
		inputExtender.start();
		outputExtender.start();

		// The sample rule comes first, so the inner source has metadata before the subprocess rule
		// transforms it.
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetInnerSink, true, true));
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	@Override
	public boolean producesOutput(Class<? extends IOObject> outputClass) {
		// Answers true only for classes that isHadoopExampleSet accepts.
		return ObsavoOperator.isHadoopExampleSet(outputClass);
	}

	@Override
	public void doWork() throws OperatorException {
		final int numOperators = getSubprocess(0).getEnabledOperators().size();
		// The total is one step per enabled inner operator plus two of doWork's own steps: one
		// after the query is built and one before the subprocess runs. With 3 enabled inner
		// operators the total is 5.
		getProgress().setTotal(numOperators + 2);

		// Registered on the root operator, so it sees every operator in the process. It counts
		// only direct children of this chain and removes itself after numOperators of them, when
		// stepping reports a stop, or when the process ends.
		getProcess().getRootOperator().addProcessListener(new ProcessListener() {
			int counter = 0;

			@Override
			public void processStarts(com.solrevex.Process process) {
			}

			@Override
			public void processStartedOperator(com.solrevex.Process process, Operator op) {
			}

			@Override
			public void processFinishedOperator(com.solrevex.Process process, Operator op) {
				try {
					if (op.getParent() != null && op.getParent().equals(InMemoryOperatorChain.this)) {
						getProgress().step();
						counter++;
					}
				} catch (ProcessStoppedException e) {
					// the process was stopped, no more progress tracking
					getProcess().getRootOperator().removeProcessListener(this);
				}
				// With no enabled inner operators this is reached on the next finished operator,
				// otherwise once every inner operator has finished.
				if (counter == numOperators) {
					getProcess().getRootOperator().removeProcessListener(this);
				}

			}

			@Override
			public void processEnded(com.solrevex.Process process) {
				getProcess().getRootOperator().removeProcessListener(this);
			}
		});

		// Each extra input is checked at run time, because metadata alone may not show a plain
		// ExampleSet. A null input is still delivered, so the inner port is cleared.
		for (PortPairExtender.PortPair portPair : inputExtender.getManagedPairs()) {
			IOObject input = portPair.getInputPort().getAnyDataOrNull();
			if (input != null && input instanceof ExampleSet) {
				throw new UserError(this, 124, new Object[] { "ExampleSet", "one" });
			}
			portPair.getOutputPort().deliver(input);
		}

		HadoopExampleSet inputHes = getHesFromInputPort(exampleSetInput);

		HadoopExampleSet sampleHes;
		try {
			// we're obtaining a sample from the input
			String query = HiveSample.buildSampleQuery(this, inputHes);
			getProgress().step();

			logNote("Retrieving data sample...");
			// The input's UDF dependencies are passed on so that the sample query can use the same
			// functions as the input.
			sampleHes = HadoopExampleSet.runQuery(this, getHiveHandler(), query, 0, false, inputHes.getUdfDependencies(),
					null);
		} catch (HiveTableException e) {
			// A Hive failure is rethrown as an unchecked exception naming the source table, not as
			// an OperatorException.
			throw new RuntimeException("Error occured during fetching a sample from Hive object "
					+ HadoopExampleSet.getTableName(inputHes), e);
		}

		// The set built from the sample table lacks the input's special roles, so the loop below
		// copies them over by attribute name.
		ExampleSet sampleExampleSet = sampleHes.getExampleTable().createExampleSet();
		Iterator<AttributeRole> specIter = inputHes.getAttributes().specialAttributes();
		while (specIter.hasNext()) {
			AttributeRole s = specIter.next();
			sampleExampleSet.getAttributes().findRoleByName(s.getAttribute().getName(), true)
					.setSpecial(s.getSpecialName());
		}

		logNote("Sample example set size: " + ObsavoTools.formatOutputInteger(sampleExampleSet.size()));

		exampleSetInnerSink.deliver(sampleExampleSet);
		// Checked after delivery and before execution, so a stop requested during sampling keeps
		// the subprocess from running.
		checkForStop();
		getProgress().step();
		getSubprocess(0).execute();

		try {
			outputExtender.passDataThrough();
		} catch (RuntimeOperatorExceptionWrapper e) {
			// Unwraps the checked exception that passDataThrough carries inside a runtime wrapper,
			// so callers see the original OperatorException.
			throw e.getOperatorException();
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Sample parameters are appended after the inherited parameter types.
		types.addAll(HiveSample.getSampleParameterTypes(this));
		return types;
	}
}
