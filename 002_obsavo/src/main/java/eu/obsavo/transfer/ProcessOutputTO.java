package eu.obsavo.transfer;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;

import eu.obsavo.spark.JobStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

/**
 * Holds the outputs of a push-down Spark process.
 */
public class ProcessOutputTO extends BlobTransferObject {

    /**
     * Not wrapped in a BlobTO like the other outputs. The exception-only constructor leaves it
     * null, so getAMDForPartition needs an instance built with a partition map.
     */
    private Map<String, ArrayList<PushdownOutputAttributeMetaData>> partitionToAMD;
    private BlobTO<List<IOObject>> iOObjectsBlobTO = new BlobTO<>(null);
    private BlobTO<Map<String, List<LogRecord>>> logRecordsBlobTO = new BlobTO<>(null);
    private BlobTO<ProcessExceptionTO> processExceptionTOBlobTO = new BlobTO<>(null);
    private BlobTO<Map<String, String>> macros = new BlobTO<>(null);
    /**
     * Only this payload starts non-null, so getPartitionErrors gives an empty map until a setter
     * replaces it. The other payloads start as null.
     */
    private BlobTO<Map<String, String>> partitionErrors = new BlobTO<>(new HashMap<>());
    private BlobTO<JobStats> jobStats = new BlobTO<>(null);

    public ProcessOutputTO(Map<String, ArrayList<PushdownOutputAttributeMetaData>> partitionToAMD, List<IOObject> ioObjects, Map<String, List<LogRecord>> logRecords,
                           Map<String, String> macros) {
        // Success path: no exception payload is attached.
        this(partitionToAMD, ioObjects, logRecords, macros, null);
    }

    /**
     * Failure path: only logs and the exception are kept. The partition map, IOObjects and macros
     * stay null.
     */
    public ProcessOutputTO(Map<String, List<LogRecord>> logRecords, ProcessExceptionTO processExceptionContainer) {
        this(null, null, logRecords, null, processExceptionContainer);
    }

    public ProcessOutputTO(Map<String, ArrayList<PushdownOutputAttributeMetaData>> partitionToAMD, List<IOObject> ioObjects, Map<String, List<LogRecord>> logRecords,
                           Map<String, String> macros, ProcessExceptionTO processExceptionContainer) {
        this.partitionToAMD = partitionToAMD;
        setIOObjects(ioObjects);
        setLogRecords(logRecords);
        setProcessExceptionTO(processExceptionContainer);
        // Macros have no setter, so the constructor is the only place the payload is set.
        this.macros.setPayload(macros);
    }

    /**
     * @return the partitionToAMD.
     */
    public Map<String, ArrayList<PushdownOutputAttributeMetaData>> getPartitionToAMD() {
        return partitionToAMD;
    }

    /**
     * @param partitionId of the requested partition
     * @return {@link PushdownOutputAttributeMetaData} of the passed partition
     * @throws OperatorException thrown if the passed partition doesn't exist
     */
    public ArrayList<PushdownOutputAttributeMetaData> getAMDForPartition(String partitionId) throws OperatorException {
        // A missing partition and a partition mapped to null both end in the exception below.
        ArrayList<PushdownOutputAttributeMetaData> amdList = partitionToAMD.get(partitionId);
        if (amdList == null) {
            throw new OperatorException("No output meta data for partitionId:  " + partitionId);
        }
        return amdList;
    }

    /**
     * @return The {@link IOObject}s produced by the Spark process.
     */
    public List<IOObject> getIOObjects() {
        return iOObjectsBlobTO.getPayload();
    }

    /**
     * Sets the {@link IOObject}s produced by the Spark process.
     *
     * @param outputIOObjects the output objects
     */
    public void setIOObjects(List<IOObject> outputIOObjects) {
        iOObjectsBlobTO.setPayload(outputIOObjects);
    }

    /**
     * @return lists of log records produced by the Spark process.
     */
    public Map<String, List<LogRecord>> getLogRecords() {
        return logRecordsBlobTO.getPayload();
    }

    /**
     * @return Macros produced by the Spark process.
     */
    public Map<String, String> getMacros() {
        return macros.getPayload();
    }

    /**
     * @param logRecords Records produced by the push-down Spark process.
     */
    public void setLogRecords(Map<String, List<LogRecord>> logRecords) {
        this.logRecordsBlobTO.setPayload(logRecords);
    }

    /**
     * @return the exception coming from the push-down Spark process.
     */
    public ProcessExceptionTO getProcessExceptionTO() {
        return processExceptionTOBlobTO.getPayload();
    }

    /**
     * @param processExceptionTO the exception produced by the push-down Spark process.
     */
    public void setProcessExceptionTO(ProcessExceptionTO processExceptionTO) {
        this.processExceptionTOBlobTO.setPayload(processExceptionTO);
    }

    /**
     * @return errors that occurred during partition processing
     */
    public Map<String, String> getPartitionErrors() {
        return partitionErrors.getPayload();
    }

    /**
     * Replaces the payload inside the existing wrapper. Passing null drops the empty-map default.
     */
    public void setPartitionErrors(Map<String, String> partitionErrors) {
        this.partitionErrors.setPayload(partitionErrors);
    }

    /**
     * @return The statistics for executing the spark job.
     */
    public JobStats getJobStats() {
        return jobStats.getPayload();
    }

    /**
     * @param jobStats The statistics for executing the spark job.
     */
    public void setJobStats(JobStats jobStats) {
        this.jobStats.setPayload(jobStats);
    }
}
