package eu.obsavo.operator.ports.metadata;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.InputMissingMetaDataError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Precondition for write operators. After the general checks it removes the errors on the input port that refer to
 * the expected ExampleSet class, together with the first input missing error.
 *
 */
public class ObsavoWritePrecondition extends ObsavoPrecondition {

    public ObsavoWritePrecondition(InputPort inputPort) {
        super(inputPort);
    }

    @Override
    public void check(MetaData metaData) {
        // Must run after super.check, since it filters the errors that check has just added.
        super.check(metaData);
        clearExampleSetMetaDataError();
    }

    /**
     * Removes the input missing errors that mention the expected ExampleSet class and the first input missing error
     * about the port, then adds the remaining errors back to the port.
     */
    private void clearExampleSetMetaDataError() {

        InputPort inputPort = getInputPort();

        // Errors are matched by substring of the localized message text. Changing these bundle
        // keys or their arguments stops the filter from matching.
        String inputMissingMessage = I18N.getMessage(I18N.getErrorBundle(), "metadata.error.input_missing", inputPort.getSpec());
        String expectedMessage = I18N.getMessage(I18N.getErrorBundle(), "metadata.error.expected", ExampleSet.class.getSimpleName(), inputPort.getMetaData());

        // drop every expected ExampleSet error and the first input missing error

        Iterator<MetaDataError> iterator = inputPort.getErrors().iterator();
        List<MetaDataError> metaDataErrors = new ArrayList<>();
        // Only the first input missing error for the port is dropped. Any later ones are kept.
        boolean first = true;
        while (iterator.hasNext()) {
            MetaDataError metaDataError = iterator.next();
            // Every input missing error that mentions the expected ExampleSet is dropped.
            if (metaDataError instanceof InputMissingMetaDataError && metaDataError.getMessage().contains(expectedMessage)) {
                continue; // skip
            }
            if (metaDataError instanceof InputMissingMetaDataError && metaDataError.getMessage().contains(inputMissingMessage)) {
                if (first) {
                    first = false;
                    continue; // skip
                }
            }
            metaDataErrors.add(metaDataError);
        }

        // clear the metadata errors of the port
        inputPort.clear(1);
        for (MetaDataError metaDataError : metaDataErrors) {
            inputPort.addError(metaDataError);
        }

    }

}
