/*
 * Writes an example set to a database through the inherited JDBC writer after converting it into a
 * Hadoop example set prepared for Hive. Before writing, each nominal attribute's mapping is cloned
 * and given one extra value of underscores. The length of that value is the varchar size
 * parameter, declared with range 1 to 255 and default 100. Errors carried in
 * RuntimeOperatorExceptionWrapper are rethrown unwrapped, a kill returns the converted set, and
 * the result's mappings pass through keepOnlyBinominalMappings.
 */
package eu.obsavo.io.exporters;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.jdbc.operator.io.DatabaseExampleSetWriter;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoNominalTools;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveExample;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.exception.RuntimeOperatorExceptionWrapper;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.ports.metadata.ObsavoWritePrecondition;

import java.util.Iterator;
import java.util.List;

/**
 * The HiveDBWriter writes a Hadoop ExampleSet to a database, converting other ExampleSets to Hadoop ExampleSets first.
 *
 */
@LicenseLevel(productId="obsavo", precedence=2000000, i18nKey="obsavo_op")
public class HiveDBWriter extends DatabaseExampleSetWriter  {

    /* Parameter key */
    public static final String PARAMETER_VARCHAR_SIZE = "Varchar size";

    public HiveDBWriter(final OperatorDescription description) {
        super(description);
        InputPort inputPort = getInputPorts().getPortByName("input");
        inputPort.addPrecondition(new ObsavoWritePrecondition(inputPort));
    }

    @Override
    public void processStarts() throws OperatorException {
        super.processStarts();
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
        // Only the nest usage check runs here; the superclass's additional checks are not called.
        ObsavoOperator.checkNestUsage(this);
    }

    @Override
    public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
        // The mapping size for Hive examples is set from the batch_size parameter before
        // conversion, so it is already in place when the set is built next.
        HiveExample.setNominalMappingSize(getParameterAsInt("batch_size"));
        HadoopExampleSet hes = HiveImport.convert(exampleSet, this);
        hes.reloadViewStateOperators();
        hes.setExplored(false);
        ObsavoNest obsavoNest = ObsavoOperator.checkObsavoNest(this);
        hes.convertHiveAttributes(obsavoNest.getHiveHandler());
        hes.setIteratorParent(KillableOperationWrapper.create(this));
        // Add a placeholder value of the varchar size to each nominal mapping
        Iterator<Attribute> iterator = hes.attributes.allAttributes();
        while (iterator.hasNext()) {
            Attribute attr = iterator.next();
            if (attr.isNominal()) {
                StringBuilder longStringBuilder = new StringBuilder();
                // The parameter is read on every pass of the loop; with the default of 100 the
                // placeholder is 100 underscores, and with 3 it is "___".
                for (int i = 0; i < getParameterAsInt(PARAMETER_VARCHAR_SIZE); i++) {
                    longStringBuilder.append("_");
                }
                String longString = longStringBuilder.toString();
                // The clone is made before mapString, so the placeholder is added to the mapping
                // the attribute holds after cloning.
                ObsavoNominalTools.cloneNominalMapping(attr);
                attr.getMapping().mapString(longString);
            }
        }
        getProgress().setIndeterminate(true);
        ExampleSet es = null;
        try {
            es = super.write(hes);
        } catch (RuntimeOperatorExceptionWrapper w) {
            throw w.getOperatorException();

        } catch (OperationKilledException e) {
            // An OperationKilledException means writing stopped early; the converted set is
            // returned instead of failing.
            es = hes;
        } finally {
            // Runs on success, kill and error alike; es is still null when the wrapped exception
            // is rethrown.
            ObsavoNominalTools.keepOnlyBinominalMappings(es);
        }
        return es;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> list = super.getParameterTypes();
        list.add(new ParameterTypeInt(PARAMETER_VARCHAR_SIZE, "Varchar length", 1, 255, 100));
        return list;
    }
}
