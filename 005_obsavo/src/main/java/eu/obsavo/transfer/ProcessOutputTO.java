/*
 * Carries what a process run hands back: per-partition output attribute metadata, the produced
 * IOObjects, log records, macros and an optional failure. Each part except the metadata map sits
 * in a BlobTO, so with the blob Gson it is written as one base64 string of gzipped Java
 * serialization; the map stays outside BlobTO. A success constructor and a failure constructor
 * both delegate to the full constructor.
 */
package eu.obsavo.transfer;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

public class ProcessOutputTO extends BlobTransferObject {

	private Map<String, ArrayList<PushdownOutputAttributeMetaData>> partitionToAMD;

	/**
	 * The holders start with a null payload and no code here replaces them, so the setters only
	 * swap payloads and never meet a null holder.
	 */
	private BlobTO<List<IOObject>> iOObjectsBlobTO = new BlobTO<List<IOObject>>(null);

	private BlobTO<Map<String, List<LogRecord>>> logRecordsBlobTO = new BlobTO<Map<String, List<LogRecord>>>(null);

	private BlobTO<ProcessExceptionTO> processExceptionTOBlobTO = new BlobTO<ProcessExceptionTO>(null);

	private BlobTO<Map<String, String>> macros = new BlobTO<Map<String, String>>(null);

	public ProcessOutputTO(Map<String, ArrayList<PushdownOutputAttributeMetaData>> partitionToAMD, List<IOObject> ioObjects,
			Map<String, List<LogRecord>> logRecords, Map<String, String> macros) {
		this(partitionToAMD, ioObjects, logRecords, macros, null);
	}

	/**
	 * Failure form: metadata, IOObjects and macros stay null, so getAMDForPartition must not be
	 * called on such an output.
	 */
	public ProcessOutputTO(Map<String, List<LogRecord>> logRecords, ProcessExceptionTO processExceptionContainer) {
		this(null, null, logRecords, null, processExceptionContainer);
	}

	public ProcessOutputTO(Map<String, ArrayList<PushdownOutputAttributeMetaData>> partitionToAMD, List<IOObject> ioObjects,
			Map<String, List<LogRecord>> logRecords, Map<String, String> macros, ProcessExceptionTO processExceptionContainer) {
		this.partitionToAMD = partitionToAMD;
		setIOObjects(ioObjects);
		setLogRecords(logRecords);
		setProcessExceptionTO(processExceptionContainer);
		// Macros have no setter, so the payload is set directly on the holder here.
		this.macros.setPayload(macros);
	}

	public Map<String, ArrayList<PushdownOutputAttributeMetaData>> getPartitionToAMD() {
		return partitionToAMD;
	}

	/**
	 * Looks up the id in the map. An unknown id, or one mapped to null, raises an
	 * OperatorException instead of returning null.
	 */
	public ArrayList<PushdownOutputAttributeMetaData> getAMDForPartition(final String partitionId) throws OperatorException {
		ArrayList<PushdownOutputAttributeMetaData> amdList = partitionToAMD.get(partitionId);
		if (amdList == null) {
			throw new OperatorException("No output meta data for partitionId:  " + partitionId);
		}
		return amdList;
	}

	public List<IOObject> getIOObjects() {
		return iOObjectsBlobTO.getPayload();
	}

	public void setIOObjects(final List<IOObject> outputIOObjects) {
		iOObjectsBlobTO.setPayload(outputIOObjects);
	}

	public Map<String, List<LogRecord>> getLogRecords() {
		return logRecordsBlobTO.getPayload();
	}

	public Map<String, String> getMacros() {
		return macros.getPayload();
	}

	public void setLogRecords(final Map<String, List<LogRecord>> logRecords) {
		logRecordsBlobTO.setPayload(logRecords);
	}

	public ProcessExceptionTO getProcessExceptionTO() {
		return processExceptionTOBlobTO.getPayload();
	}

	public void setProcessExceptionTO(ProcessExceptionTO processExceptionTO) {
		processExceptionTOBlobTO.setPayload(processExceptionTO);
	}

}
