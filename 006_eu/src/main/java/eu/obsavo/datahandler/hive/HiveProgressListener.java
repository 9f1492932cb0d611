package eu.obsavo.datahandler.hive;

import java.util.List;

/**
 * Told which statement of a list the Hive handler runs, as it moves to the next one.
 */
public abstract class HiveProgressListener {

    /**
     * The statements the handler runs, in order; set before the first is reported.
     */
    protected List<String> statements;

    public void setStatements(List<String> statements) {
        this.statements = statements;
    }

    /**
     * @param index the index of the statement now running in the list given to the handler
     */
    public abstract void fireCurrentStatementChanged(int index);
}
