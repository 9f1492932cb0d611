package eu.obsavo.datahandler.hive;

/**
 * Told which statement of a list the Hive handler runs, as it moves to the next one.
 */
public abstract class HiveProgressListener {

    /**
     * @param index the index of the statement now running in the list given to the handler
     */
    public abstract void fireCurrentStatementChanged(int index);
}
