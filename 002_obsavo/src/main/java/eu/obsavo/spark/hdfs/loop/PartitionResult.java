/*
 * Collects what one partition produced: output objects, macros and log records, tagged with the
 * partition id and the id of the executor that built it. The getters return the live collections,
 * so callers fill them in place.
 */
package eu.obsavo.spark.hdfs.loop;

import com.solrevex.operator.IOObject;

import eu.obsavo.spark.DebugLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

public class PartitionResult {
	private final String partitionId;
	private final String executorId;
	private final List<IOObject> outputs;
	private final Map<String, String> macros;
	private final List<LogRecord> logs;

	public PartitionResult(String partitionId) {
		super();
		this.outputs = new ArrayList<>();
		this.macros = new HashMap<>();
		this.logs = new ArrayList<>();
		this.partitionId = partitionId;
		// Read at construction, so it names the executor where the object was created, not where
		// it is later read.
		this.executorId = DebugLogger.getExecutorId();
	}

	public void addLogs(Collection<LogRecord> logs) {
		this.logs.addAll(logs);
	}
	
	public void addLog(LogRecord log) {
		this.logs.add(log);
	}

	public List<LogRecord> getLogs() {
		return logs;
	}

	public Map<String, String> getMacros() {
		return macros;
	}

	public String getPartitionId() {
		return partitionId;
	}

	public String getExecutorId() {
		return executorId;
	}

	public List<IOObject> getOutputs() {
		return outputs;
	}
}
