/*
 * Contract for a remote operation that exposes its Hive and MapReduce/HDFS handlers, can be
 * checked for stopping, and reports progress and notes.
 */
package eu.obsavo;

import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;

public interface KillableOperation {

    String getName();

    HiveHandler getHiveHandler();
    
    MapReduceHDFSHandler getMapReduceHDFSHandler();
    
    boolean isFinished();

    /**
     * Reports a timeout once the operation has either finished or been cancelled.
     */
    default boolean isTimeout() {
        return (isFinished() || isCancelled());
    }
    
    boolean isCancelled();
    
    void checkForOperationStop() throws OperationKilledException;

    void finishedRemote();

    boolean shouldPublishProgress();
    
    void publishProgress(double percentage);
    
    void logNote(String note);
    
}
