/*
 * Keeps at most a chosen number of rows from a Hive-backed example set. It creates a view with a
 * LIMIT clause and wraps that view as the output. The metadata step caps the known row count at
 * the same limit.
 */
package eu.obsavo.manipulation;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.List;

/**
 * This operator selects a subset of rows of a Hive Example Set by pushing a
 * row limitation into a Hive query.
 *
 */
public class HiveExampleFilterRange extends ObsavoAbstractManipulation {
    
    /**
     * The parameter key contains a space.
     */
    public static final String PARAMETER_ROWLIMIT = "row limit";

    
    /**
     * Creates a new instance of this {@link HiveExampleFilterRange} Operator.
     */
    public HiveExampleFilterRange(OperatorDescription description) {
        super(description);
    }


    // *************************************************************************
    // *         Metadata
    // *************************************************************************

    @Override
    public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData esmd) {
        try {
            // For a known count, the output is the smaller of count and limit: 5000 rows with
            // limit 1000 give 1000, and 200 rows give 200. An unknown count is left as it is.
            if (esmd.getNumberOfExamples().isKnown()) {
                esmd.setNumberOfExamples(
                        Math.min(
                                ((Integer) esmd.getNumberOfExamples().getValue()),
                        getParameterAsInt(PARAMETER_ROWLIMIT)));
            }
        } catch (UndefinedParameterError e) {
            // If the limit is undefined, the count is reset to an unknown MDInteger, because the
            // output size can no longer be bounded.
            esmd.setNumberOfExamples(new MDInteger());
        }
        return esmd;
    }


    @Override
    public List<ParameterType> getParameterTypes()
    {
        List<ParameterType> types = super.getParameterTypes();
        
        // The limit ranges from 1 to Integer.MAX_VALUE with a default of 1000, so a LIMIT of zero
        // cannot be configured.
        ParameterType type = new ParameterTypeInt(
                PARAMETER_ROWLIMIT,
                "Row limit",
                1,
                Integer.MAX_VALUE,
                1000,
                false);
        
        types.add(type);
        return types;
    }

    
    @Override
    public void doWork() throws OperatorException {
        HadoopExampleSet inputHes = getInputHes();
        // There is no ORDER BY, so which rows Hive returns under LIMIT is not fixed by the query.
        String script = "CREATE VIEW ? AS SELECT * FROM ? LIMIT ?";
        String newTableName = getTempTableName();
        getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false,
                script, newTableName, HadoopExampleSet.getTableName(inputHes), getParameterAsInt(PARAMETER_ROWLIMIT));
        createExampleSet(newTableName, inputHes, false, null, null);
    }


    @Override
    public int getCost()
    {
        // Reports a fixed cost of 1 regardless of the limit.
        return 1;
    }
    
}
