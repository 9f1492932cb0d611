/*
 * Writes an example set as CSV through the inherited writer after converting it into a Hadoop
 * example set prepared for Hive. The input port carries an Obsavo write precondition, and the nest
 * is checked when the process starts and again before writing. The converted set's iteration is
 * tied to this operator so a kill can end writing early. The returned set's nominal mappings pass
 * through keepOnlyBinominalMappings.
 */
package eu.obsavo.io.exporters;

import com.solrevex.example.ExampleSet;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.CSVExampleSetWriter;
import com.solrevex.operator.ports.InputPort;

import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoNominalTools;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.exception.RuntimeOperatorExceptionWrapper;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.ports.metadata.ObsavoWritePrecondition;

/**
 * The HiveCSVWriter writes a Hadoop ExampleSet to a CSV file, converting other ExampleSets to Hadoop ExampleSets first.
 *
 */
@LicenseLevel(productId="obsavo", precedence=2000000, i18nKey="obsavo_op")
public class HiveCSVWriter extends CSVExampleSetWriter {

    /**
     * Constructor setting up the input port and its precondition.
     * @param description   The operator description.
     */
    public HiveCSVWriter(final OperatorDescription description) {
        super(description);
        InputPort inputPort = getInputPorts().getPortByName("input");
        inputPort.addPrecondition(new ObsavoWritePrecondition(inputPort));
    }

    /**
     * Checks the Obsavo nest when the process starts.
     */
    @Override
    public void processStarts() throws OperatorException {
        super.processStarts();
        // Disabled operators skip the nest check at process start.
        if (isEnabled()) {
            ObsavoOperator.checkObsavoNest(this);
        }
    }

    @Override
    public boolean producesOutput(Class<? extends IOObject> outputClass) {
        return ObsavoOperator.isHadoopExampleSet(outputClass);
    }

    @Override
    public void performAdditionalChecks() {
        ObsavoOperator.checkNestUsage(this);
        super.performAdditionalChecks();
    }

    @Override
    public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
        // Conversion comes first; the Hive attributes are then converted with the handler of the
        // nest returned by checkObsavoNest before the superclass writes.
        HadoopExampleSet hes = HiveImport.convert(exampleSet, this);
        hes.reloadViewStateOperators();
        ObsavoNest obsavoNest = ObsavoOperator.checkObsavoNest(this);
        hes.convertHiveAttributes(obsavoNest.getHiveHandler());
        hes.setIteratorParent(KillableOperationWrapper.create(this));
        getProgress().setIndeterminate(true);
        ExampleSet es = null;
        try {
            es = super.write(hes);
        } catch (RuntimeOperatorExceptionWrapper w) {
            // Unwraps the OperatorException carried through the unchecked wrapper so callers see
            // the underlying error.
            throw w.getOperatorException();

        } catch (OperationKilledException e) {
            // A kill is not treated as an error here: the converted set is returned as the result.
            es = hes;
        } finally {
            // Runs on success, kill and error alike; es is still null when the wrapped exception
            // is rethrown.
            ObsavoNominalTools.keepOnlyBinominalMappings(es);
        }
        return es;
    }
}
