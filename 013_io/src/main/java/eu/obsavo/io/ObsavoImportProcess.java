package eu.obsavo.io;

/**
 * An object that contains information about the running state of the CSV parsing.
 *
 */
public interface ObsavoImportProcess {

    /**
     * @return true if the state of the process is RUNNING, CONVERTING
     */
    boolean isRunning();

    /**
     * @return true if the state of the process is FINISHED
     */
    boolean isFinished();


    /**
     * @param amount the amount to increment the progress by.
     */
    void incrementProgress(long amount);

    /**
     * Sets the current progress to the given value.
     *
     * @param progress the progress
     */
    void setProgress(long progress);

    /**
     * Sets the state for the process
     *
     * @param state the state to set
     */
    void setState(ProcessState state);

    /**
     * Set the size of the file in bytes.
     *
     * @param maxProgress the absolute size of the file.
     */
    void setMaxProgress(long maxProgress);

    /**
     * Enum to represent the states of this long running process
     */
    enum ProcessState {
        /**
         * The data import is initializing
         */
        INITIALIZATION,

        /**
         * The data import is in progress
         */
        RUNNING,

        /**
         * This phase happens if everything is already imported but the
         * file is being processed (parsing, conversion etc)
         */
        CONVERTING,

        /**
         * This phase means the data import has finished.
         */
        FINISHED
    }
}
