/*
 * Merges two or more prediction models, or a collection of them, into one BaggingModel whose
 * training header covers every input model's attributes. The metadata rule delivers nothing until
 * there are at least two inputs or the first input is a collection. It takes the training set
 * metadata from the first model or from the collection's element type. At run time the first
 * model's training header becomes the base. Every other model's attributes are added to it by
 * name, and nominal value mappings are merged. All models are then wrapped in input order.
 */
package eu.obsavo.operator.meta;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.meta.BaggingModel;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PredictionModelMetaData;

import eu.obsavo.ObsavoNominalTools;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoOperatorOutsideTheNest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Operator for combining models. Works as a bagging model but it accepts collection of models too.
 */
@ObsavoOperatorOutsideTheNest
public class CombineModels extends ObsavoOperator {

    private final InputPortExtender inputExtender = new InputPortExtender("model input", getInputPorts(),
            new PredictionModelMetaData(PredictionModel.class, new ExampleSetMetaData()), 2);
    private final OutputPort outputPort = getOutputPorts().createPort("model output");


    public CombineModels(OperatorDescription description) {
        super(description);
        inputExtender.start();


        // Gives the output port BaggingModel metadata built from the inputs.
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                List<MetaData> input = inputExtender.getMetaData(true);
                List<MetaData> inputUnfold = inputExtender.getMetaData(false);
                PredictionModelMetaData inputPMMD = null;
                // No output metadata is given with fewer than two inputs, unless the first entry
                // of inputUnfold is collection metadata.
                if (input == null
                        || (input.size() < 2
                        && (inputUnfold == null || inputUnfold.size() < 1 || !(inputUnfold.get(0) instanceof CollectionMetaData)))) {
                    outputPort.deliverMD(null);
                } else {
                    // With two or more inputs and a prediction model first, that first model's
                    // training set metadata is used.
                    if (input.size() > 1 && input.get(0) instanceof PredictionModelMetaData) {
                        inputPMMD = (PredictionModelMetaData) input.get(0);
                    } else {
                        MetaData md = inputUnfold.get(0);
                        if (!(md instanceof CollectionMetaData)) {
                            // Non-collection metadata in this branch is forwarded as it is instead
                            // of being wrapped as a bagging model.
                            outputPort.deliverMD(md);
                            return;
                        }
                        MetaData cmd = ((CollectionMetaData) inputUnfold.get(0)).getElementMetaData();
                        if (cmd instanceof PredictionModelMetaData) {
                            inputPMMD = (PredictionModelMetaData) cmd;
                        }

                    }
                    // The training set metadata stays null when the collection's elements are not
                    // prediction model metadata.
                    PredictionModelMetaData mmd = new PredictionModelMetaData(BaggingModel.class, inputPMMD == null ? null : inputPMMD.getTrainingSetMetaData());
                    mmd.addToHistory(outputPort);
                    outputPort.deliverMD(mmd);
                }
            }
        });
    }

    @Override
    public int getCost() {
        // The operator reports zero cost.
        return 0;
    }

    @Override
    public void doWork() throws OperatorException {
        List<PredictionModel> inputModel = inputExtender.getData(PredictionModel.class, true);
        List<Model> outputModel = new ArrayList<>();
        // With no input models nothing is delivered on the output port.
        if (!inputModel.isEmpty()) {

            // The first model's training header is copied into the base header, and that model is
            // added without any merge step.
            HeaderExampleSet trainingHeader = new HeaderExampleSet(inputModel.get(0).getTrainingHeader());
            outputModel.add(inputModel.get(0));
            for (int i = 1; i < inputModel.size(); ++i) {
                ExampleSet t = inputModel.get(i).getTrainingHeader();
                Iterator<Attribute> attrIter = t.getAttributes().allAttributes();
                while (attrIter.hasNext()) {
                    Attribute attr = attrIter.next();
                    Attribute trainingAttr = trainingHeader.getAttributes().get(attr.getName());
                    // An attribute the base header lacks is added as regular and looked up again,
                    // so trainingAttr refers to the header's own attribute.
                    if (trainingAttr == null) {
                        trainingHeader.getAttributes().addRegular(attr);
                        trainingAttr = trainingHeader.getAttributes().get(attr.getName());
                    }
                    if (attr.isNominal()) {

                            /* merge nominal values */
                        NominalMapping nm = attr.getMapping();
                        // A nominal attribute whose base counterpart is not nominal or has no
                        // mapping fails with user error 1220, naming the model and attribute.
                        if (!trainingAttr.isNominal() || trainingAttr.getMapping() == null) {
                            throw new UserError(this, 1220, inputModel.get(i).getName(), attr.getName());
                        }
                        // Runs before trainingNm is read, so new values go into whatever mapping
                        // the attribute holds after this call.
                        ObsavoNominalTools.cloneNominalMapping(trainingAttr);
                        NominalMapping trainingNm = trainingAttr.getMapping();
                        // mapString adds only values the mapping lacks. For example, a base
                        // {yes,no} merged with {no,maybe} becomes {yes,no,maybe}.
                        for (String nominalValue : nm.getValues()) {
                            trainingNm.mapString(nominalValue);
                        }
                    }
                }
                outputModel.add(inputModel.get(i));
            }

            // The merged header is shared by all combined models in the bagging model.
            BaggingModel baggingModel = new BaggingModel(trainingHeader, outputModel);
            outputPort.deliver(baggingModel);
        }
    }
}
