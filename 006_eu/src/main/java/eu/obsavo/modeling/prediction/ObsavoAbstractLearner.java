package eu.obsavo.modeling.prediction;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.ports.metadata.ObsavoLearnerPrecondition;

import java.util.Iterator;

/**
 * An abstract learner for Obsavo operators.
 *
 *         Inherit the outputs and precondition checks from this class, you only need to implement the main method irrespectively to other learners.
 * 
 */
public abstract class ObsavoAbstractLearner<M extends AbstractModel> extends ObsavoOperator implements CapabilityProvider {

	protected final InputPort exampleSetInput = (InputPort) getInputPorts().createPort("training set");

	/**
	 * These field initialisers call overridable methods before the subclass's own fields are set.
	 * producesModelOutput, canCalculateWeights, keepOriginalExampleSet and getModelOutputPortName
	 * must therefore not depend on subclass instance state.
	 */
	private final OutputPort modelOutput = this.getOutputPorts().createPort(getModelOutputPortName(),
			producesModelOutput());

	private final OutputPort weightsOutput = this.getOutputPorts().createPort("weights", canCalculateWeights());

	private final OutputPort exampleSetOutput = this.getOutputPorts().createPort("exampleSet", keepOriginalExampleSet());

	/**
	 * These flags are read when ports and metadata rules are set up and again in doWork, so each
	 * must give the same answer every time.
	 */
	public abstract boolean canCalculateWeights();

	protected abstract boolean keepOriginalExampleSet();

	protected abstract String getModelOutputPortName();

	protected abstract MDTransformationRule createModelOutputMetaRule(InputPort exampleSetInput,
			OutputPort modelOutput, Class<? extends M> cls);

	public abstract Class<M> getModelClass();

	public boolean producesModelOutput() {
		return true;
	}

	/**
	 * Creates a learner with the given description.
	 * 
	 * @param description
	 */
	public ObsavoAbstractLearner(OperatorDescription description) {
		super(description);

		exampleSetInput.addPrecondition(new ObsavoLearnerPrecondition(this, exampleSetInput));

		if (producesModelOutput()) {
			// getModelClass is also called while the subclass is still being constructed.
			getTransformer().addRule(createModelOutputMetaRule(exampleSetInput, modelOutput, getModelClass()));
		}
		if (keepOriginalExampleSet()) {
			getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false));
		}
		// The weights metadata rule is added whether or not weights can be calculated.
		getTransformer().addRule(new GenerateNewMDRule(weightsOutput, AttributeWeights.class));
	}

	/**
	 * This method creates the model using the given example set.
	 * 
	 * @throws OperatorException
	 *             in case there are problems with the learning process
	 */
	public abstract M learn(HadoopExampleSet exampleSet) throws OperatorException;

	/**
	 * The main method of this operator (namely a learner). It does the
	 * capability checks before the real work is dispatched to the
	 * {@link #learn} method. Subclass writers should generally overwrite the
	 * {@link #learn} method instead of this one.
	 */
	@Override
	public void doWork() throws OperatorException {

		HadoopExampleSet inputHes = getHesFromInputPort(exampleSetInput);

		// With onlyWarn false, any capability mismatch stops the operator with a UserError before
		// learn runs.
		ObsavoCapabilityCheck check = new ObsavoCapabilityCheck(this, false);
		check.checkLearnerCapabilities(this, inputHes);

		M model = learn(inputHes);

		// Deliver Model
		if (producesModelOutput()) {
			modelOutput.deliver(model);
		}

		// Keep Original ExampleSet
		if (keepOriginalExampleSet()) {
			// The training header is read from the learned model, so learn must return a non-null
			// model whenever the original example set is kept.
			exampleSetOutput.deliver(getHesWithUpdatedBinominalMappings(inputHes, model.getTrainingHeader()));
		}

	}

	/**
	 * Returns the input set itself unless some binominal attribute's training-header mapping has
	 * both a positive and a negative value. In that case the set is cloned once, and the clone
	 * gets copies of those mappings, so the input's attributes are left as they were. Every
	 * binominal attribute must exist by name in the header.
	 */
	public HadoopExampleSet getHesWithUpdatedBinominalMappings(HadoopExampleSet inputHes, HeaderExampleSet headerHes)
			throws OperatorException {
		boolean cloned = false;
		HadoopExampleSet ori = inputHes;
		Iterator<Attribute> it = inputHes.getAttributes().allAttributes();
		while (it.hasNext()) {
			Attribute attribute = it.next();
			if (attribute.getValueType() == Ontology.BINOMINAL) {
				BinominalMapping headerMapping = (BinominalMapping) headerHes.getAttributes().get(attribute.getName())
						.getMapping();
				if (headerMapping.getPositiveString() == null || headerMapping.getNegativeString() == null) {
					continue;
				}
				// Cloned lazily, so a set that needs no remapping is never copied.
				if (!cloned) {
					ori = (HadoopExampleSet) inputHes.clone();
					cloned = true;
				}
				Attribute oriAttribute = ori.getAttributes().get(attribute.getName());
				oriAttribute.setMapping((NominalMapping) headerMapping.clone());
			}
		}
		return ori;
	}

	@Override
	public int getCost() {
		return 1;
	}
}
