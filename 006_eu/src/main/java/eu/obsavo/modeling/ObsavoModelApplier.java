/*
 * Applies an incoming model to a Hadoop example set by choosing an applier from a static, ordered
 * registry, with one general applier that can be forced to go first through a boolean parameter.
 * At design time, a pass-through rule asks the matching applier to derive the output meta data, or
 * reports an unsupported model when none matches. At run time, doWork picks the applier, stores
 * its cost, and collects the application parameters as keys of the form modelType_parameterName.
 * It then runs the apply step and builds the output example set from the new table, with the
 * generated roles and a copied binominal label mapping. Extra checks warn about parameters that
 * the forced general applier ignores.
 */
package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.modeling.prediction.HiveBaggingModelApplier;
import eu.obsavo.modeling.prediction.HiveDefaultModelApplier;
import eu.obsavo.modeling.prediction.HiveDistributionModelApplier;
import eu.obsavo.modeling.prediction.HiveImprovedNeuralNetModelApplier;
import eu.obsavo.modeling.prediction.HiveLinearRegressionModelApplier;
import eu.obsavo.modeling.prediction.HiveLogisticRegressionModelApplier;
import eu.obsavo.modeling.prediction.HiveMyKLRModelApplier;
import eu.obsavo.modeling.prediction.HiveRuleModelApplier;
import eu.obsavo.modeling.prediction.HiveTreeModelApplier;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;
import eu.obsavo.operator.discretization.common.preprocessing.DiscretizationRangeModelApplier;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Obsavo model apply operator which applies the incoming model on the dataset on the input port.
 * In practice, it can choose among all available in-Hadoop appliers based on the incoming model type.
 *
 */
public class ObsavoModelApplier extends ObsavoOperator {

    public static final String PARAMETER_KEY = "key";
    /**
     * List parameter whose pairs getParamValues turns into a map from modelType_parameterName to a
     * value.
     */
    public static final String PARAMETER_APPLICATION_PARAMETERS = "application_parameters";
    /**
     * When true, both lookups try the general applier before scanning the registry.
     */
    public static final String PARAMETER_USE_GENERAL_MODEL_APPLIER = "use_general_applier";

    /**
     * Order matters: every lookup returns the first entry that accepts the model, so specific
     * appliers registered earlier win over the general applier registered last.
     */
    private static final List<ModelApplier> modelApplierRegistry;
    /**
     * Keys in the same modelType_parameterName form that getParamValues produces;
     * performAdditionalChecks compares against them.
     */
    private static final List<String> parametersIgnoredByGeneralApplier;
    private static final ModelApplier generalModelApplier = new HiveGeneralModelApplier();

    static {
        modelApplierRegistry = new ArrayList<>();
        parametersIgnoredByGeneralApplier = new ArrayList<>();

        registerModelApplier(new HiveLinearRegressionModelApplier());
        registerModelApplier(new HiveDistributionModelApplier());
        registerModelApplier(new HiveTreeModelApplier());
        registerModelApplier(new HiveRuleModelApplier());
        registerModelApplier(new HiveLogisticRegressionModelApplier());
        registerModelApplier(new HiveMyKLRModelApplier());
        registerModelApplier(new HiveImprovedNeuralNetModelApplier());
        registerModelApplier(new HiveBaggingModelApplier());
        registerModelApplier(new HiveDefaultModelApplier());
        registerModelApplier(new HivePCAModelApplier());
        registerModelApplier(new HiveNoiseModelApplier());
        registerModelApplier(new HiveNormalizationModelApplier());
        registerModelApplier(new HiveNominalToNumericalModelApplier());
        registerModelApplier(new DiscretizationRangeModelApplier());

        // Registered last so that, without the preference, it only handles models that no specific
        // applier above accepts.
        registerModelApplier(generalModelApplier);

        parametersIgnoredByGeneralApplier.add("BaggingModel_materialization_limit");
        parametersIgnoredByGeneralApplier.add("DistributionModel_use_udf");
        parametersIgnoredByGeneralApplier.add("DistributionModel_split_statements");
    }

    /**
     * Appends to the end, so an applier added later is reached only for models that no earlier
     * entry, including the general applier, accepts.
     */
    public static void registerModelApplier(ModelApplier hiveModel) {
        modelApplierRegistry.add(hiveModel);
    }

    /**
     * Maps each applier's model class name to its parameter keys for the given usage type.
     * Appliers without parameters are left out, and a later applier reporting the same class name
     * overwrites an earlier one.
     */
    public static Map<String, List<String>> getModelParamsMap(ParameterTypeModelParam.ModelUsageType modelUsageType) {
        Map<String, List<String>> result = new HashMap<>();

        for (ModelApplier modelApplier : modelApplierRegistry) {
            if (modelApplier.hasParameters(modelUsageType)) {
                List<String> params = new ArrayList<>();
                for (ParameterType type : modelApplier.getParameterTypes(modelUsageType)) {
                    params.add(type.getKey());
                }
                result.put(modelApplier.getModelClassName(), params);
            }
        }

        return result;
    }

    /**
     * Checks only the class, not supportsSpecialSettingsOf, so it can return true for a model that
     * getModelApplier still rejects.
     */
    public static boolean supportsModel(Class<? extends Model> modelClass) {
        for (ModelApplier modelApplier : modelApplierRegistry) {
            if (modelApplier.supports(modelClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Design-time lookup on meta data. It returns null when nothing matches, which the rule in the
     * constructor treats as an unsupported model.
     */
    public static ModelApplier getModelMetaDataApplier(MetaData modelMetaData, boolean preferGeneralModelApplier) {
        if (preferGeneralModelApplier && generalModelApplier.supportsMetaData(modelMetaData)) {
            return generalModelApplier;
        }
        for (ModelApplier modelApplier : modelApplierRegistry) {
            if (modelApplier.supportsMetaData(modelMetaData)) {
                return modelApplier;
            }
        }
        return null;
    }

    public static ModelApplier getModelApplier(Model model) throws UserError {
        return getModelApplier(model, false);
    }

    /**
     * Both the class and the model's own settings must be accepted. If the preferred general
     * applier rejects the settings, the scan still runs and reaches the general applier again at
     * the end of the registry. If no entry matches, it throws UserError 1201 with the model class
     * name.
     */
    public static ModelApplier getModelApplier(Model model, boolean preferGeneralModelApplier) throws UserError {
        if (preferGeneralModelApplier && generalModelApplier.supports(model.getClass()) &&
                generalModelApplier.supportsSpecialSettingsOf(model)) {
            return generalModelApplier;
        }
        for (ModelApplier modelApplier : modelApplierRegistry) {
            if (modelApplier.supports(model.getClass()) && modelApplier.supportsSpecialSettingsOf(model)) {
                return modelApplier;
            }
        }
        throw new UserError(null, 1201, model.getClass().getName());
    }

    /**
     * The model port accepts only Model objects; the example set port gets its Obsavo precondition
     * in the constructor.
     */
    private final InputPort modelInput = getInputPorts().createPort("model", Model.class);
    private final InputPort exampleSetInput = getInputPorts().createPort("unlabelled data");
    private final OutputPort exampleSetOutput = getOutputPorts().createPort("labelled data");
    private final OutputPort modelOutput = getOutputPorts().createPort("model");

    /**
     * Stays 1 until doWork first runs, since only doWork updates it.
     */
    private int applyOperatorCost = 1;

    public ObsavoModelApplier(OperatorDescription description) {
        super(description);

        exampleSetInput.addPrecondition(new ObsavoPrecondition(exampleSetInput));

        // Derives the output example set meta data from the input set's meta data and the model's
        // meta data.
        getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false) {
            @Override
            protected HadoopExampleSetMetaData modifyHesMD(HadoopExampleSetMetaData unmodifiedMetaData) {
                MetaData modelMetaData = modelInput.getMetaData();
                // On an Impala connection an error is added, but the meta data is still processed
                // below.
                if (getObsavoNest() != null && getHiveHandler() != null && getHiveHandler().getConnectionEntry().getHiveVersion().isImpala()) {
                    ObsavoTools.addImpalaDoesNotSupportError(ObsavoModelApplier.this, "applying a prediction/cluster model");
                }
                if (modelMetaData != null) {
                    boolean preferGeneralModelApplier = getParameterAsBoolean(PARAMETER_USE_GENERAL_MODEL_APPLIER);
                    ModelApplier modelApplier = getModelMetaDataApplierForValidation(modelMetaData, preferGeneralModelApplier);
                    if (modelApplier != null) {
                        // The matched applier decides the output meta data, and the
                        // unsupported-model checks below are skipped.
                        return modelApplier.modifyMetaData(modelMetaData, unmodifiedMetaData);
                    }

                    Class<? extends IOObject> dataClass = modelMetaData.getObjectClass();
                    // Compared by class name, so only exact ModelMetaData or MetaData objects get
                    // here; any subclass falls to the else branch.
                    if (modelMetaData.getClass().getName().equals(ModelMetaData.class.getName())
                            || modelMetaData.getClass().getName().equals(MetaData.class.getName())) {

                        // only plain or prediction models that are not cluster models are accepted here
                        if ((!dataClass.getName().equals(Model.class.getName())
                                && !PredictionModel.class.isAssignableFrom(dataClass))
                                || ClusterModel.class.isAssignableFrom(dataClass)) {
                            // The error names the model class, for example a cluster model class
                            // or a class that is neither Model nor a PredictionModel.
                            addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "unsupported_model_apply", new Object[]{dataClass.getSimpleName()}));
                        }
                    } else {
                        // For any other meta data type, the error names the meta data class rather
                        // than the model class.
                        addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "unsupported_model_apply", new Object[]{modelMetaData.getClass().getSimpleName()}));
                    }

                }
                // Reached whenever no applier matched, whether or not an error was added, so the
                // output keeps the input meta data.
                return unmodifiedMetaData;
            }
        });
        // The model is passed to the model output without change.
        getTransformer().addRule(new PassThroughRule(modelInput, modelOutput, false));
    }

    @Override
    public void doWork() throws OperatorException {
        HadoopExampleSet hes = getHesFromInputPort(exampleSetInput);
        Model model = modelInput.getData(Model.class);
        boolean preferGeneralModelApplier = getParameterAsBoolean(PARAMETER_USE_GENERAL_MODEL_APPLIER);
        // Throws UserError when no applier accepts the model, before any cost is stored or work is
        // done.
        ModelApplier modelApplier = getModelApplierForDoWork(model, preferGeneralModelApplier);
        // Stored so that getCost reports the chosen applier's cost for the APPLYING usage.
        this.applyOperatorCost = modelApplier.getCost(ParameterTypeModelParam.ModelUsageType.APPLYING);
        Map<String, String> paramValues = getModelApplicationParamValues();

        log("Applying " + model.getClass().getSimpleName());
        // The applier writes the result to a new table and returns its name, which
        // createExampleSet below uses.
        String newTableName = modelApplier.apply(this, model, hes, paramValues);
        modelOutput.deliver(model);

        Map<String, NominalMapping> newMapping = new HashMap<>();
        // Maps each generated attribute name to its role name and is passed on to
        // createExampleSet.
        Map<String, String> roles = modelApplier.getGeneratedRoles(this, model);

        // Only prediction models whose training label is binominal with a mapping qualify. Each
        // attribute whose role equals the prediction role gets the label's mapping, so predicted
        // values decode the same way as the training label. Attributes with other roles get no
        // mapping entry.
        if (model instanceof PredictionModel) {
            ExampleSet header = model.getTrainingHeader();
            if (header != null) {
                Attribute label = header.getAttributes().getLabel();
                if (label != null && label.isNominal() && label.getMapping() != null && label.getValueType() == Ontology.BINOMINAL) {
                    for (Map.Entry<String, String> role : roles.entrySet()) {
                        if (role.getValue().equals(Attributes.PREDICTION_NAME)) {
                            newMapping.put(role.getKey(), label.getMapping());
                        }
                    }
                }
            }
        }

        // Builds the output set on the new table from the input set, with the generated roles and
        // any copied mappings.
        createExampleSet(exampleSetOutput, newTableName, hes, false, null, exampleSetInput, roles, null, newMapping);
    }

    /** The applier that checks the meta data of a model at design time. */
    protected ModelApplier getModelMetaDataApplierForValidation(MetaData modelMetaData, boolean preferGeneralModelApplier) {
        // Overridable hook; by default it is the static meta data lookup.
        return getModelMetaDataApplier(modelMetaData, preferGeneralModelApplier);
    }

    /** The applier that applies a model when the operator runs. */
    protected ModelApplier getModelApplierForDoWork(Model model, boolean preferGeneralModelApplier) throws UserError {
        // Overridable hook; by default it is the static lookup, which throws UserError when
        // nothing matches.
        return getModelApplier(model, preferGeneralModelApplier);
    }

    /** The application parameters, keyed "&lt;modelType&gt;_&lt;parameterName&gt;". */
    protected Map<String, String> getModelApplicationParamValues() throws UndefinedParameterError {
        // Reads the expert list parameter and rekeys it through getParamValues.
        return getParamValues(getParameterList(PARAMETER_APPLICATION_PARAMETERS));
    }

    /**
     * Each pair holds a model parameter selection string and a value. The key is the selection's
     * model type, an underscore, and its parameter name. For example, the DistributionModel
     * selection of use_udf with value true gives "DistributionModel_use_udf" -> "true". If a key
     * repeats, the later pair wins.
     */
    private Map<String, String> getParamValues(List<String[]> modelApplyParameters) {
        Map<String, String> paramValues = new HashMap<>();
        for (String[] pair : modelApplyParameters) {
            ParameterTypeModelParam.ModelParamSelection modelParamSelection =
                    ParameterTypeModelParam.transformString2ModelParamSelection(pair[0]);
            paramValues.put(modelParamSelection.getModelType() + "_" + modelParamSelection.getParameterName(), pair[1]);
        }
        return paramValues;
    }

    @Override
    public boolean shouldAutoConnect(OutputPort port) {
        // Only the model output follows the keep_model parameter; the other ports use the
        // superclass rule.
        if (port == modelOutput) {
            return getParameterAsBoolean("keep_model");
        } else {
            return super.shouldAutoConnect(port);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Each entry pairs a selection among the APPLYING parameters of registered appliers with a
        // free-text value.
        ParameterType type = new ParameterTypeList(PARAMETER_APPLICATION_PARAMETERS,
                "List of model type specific parameters for the application (usually not needed).",
                new ParameterTypeModelParam("model_parameter", "model.MODEL_TYPE.PARAMETER_NAME", ParameterTypeModelParam.ModelUsageType.APPLYING),
                new ParameterTypeString("parameter_value", "Value of the selected parameter."));
        type.setExpert(true);
        types.add(type);

        // Defaults to false, so specific appliers are used unless this is set.
        types.add(new ParameterTypeBoolean(PARAMETER_USE_GENERAL_MODEL_APPLIER,
                "Set it to true to force the usage of the general model applier implementation. " +
                        "In this case the model apply operation is preferred to be performed by the same code as when the model is " +
                        "applied in-memory. I.e. the core SolreVex code is used instead of translating the operation into custom " +
                        "Hadoop code. If the parameter is set to false, then custom Hadoop code may be used for several model types " +
                        "to achieve better performance.",
                false, true
        ));
        return types;
    }

    @Override
    public int getCost() {
        // Returns the cost of the applier chosen in the last doWork, or 1 before the first run.
        return this.applyOperatorCost;
    }

    @Override
    protected void performAdditionalChecks() {
        super.performAdditionalChecks();
        try {
            // Warns only when the general applier is forced. Each application parameter listed as
            // ignored gets a warning with a quick fix that changes this parameter.
            if (getParameterAsBoolean(PARAMETER_USE_GENERAL_MODEL_APPLIER)) {
                Map<String, String> paramValues = getModelApplicationParamValues();
                for (String s : paramValues.keySet()) {
                    if (parametersIgnoredByGeneralApplier.contains(s)) {
                        addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
                                Collections.singletonList(new ParameterSettingQuickFix(ObsavoModelApplier.this, PARAMETER_USE_GENERAL_MODEL_APPLIER,
                                        "change_parameter", PARAMETER_USE_GENERAL_MODEL_APPLIER)),
                                "parameter_no_effect", new Object[]{s.split("_", 2)[1]}));
                    }
                }
            }
        } catch (UndefinedParameterError e) {}

        ObsavoNest nest = getObsavoNest();
        // The Java version check only runs when a Obsavo nest is available.
        if(nest != null) {
            nest.checkMinimalJavaVersion(this);
        }
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Declares a behaviour change tied to canonical attribute names, so processes saved with
        // an older version can keep the old behaviour.
        return new OperatorVersion[]{ HiveModelApplier.VERSION_CANONICAL_ATTRIBUTE_NAMES };
    }

}
