/*
 * Serializable holder that pairs a process exception transfer object with log records grouped by
 * string key, so both travel together; its public fields are set directly by the constructor.
 */
package eu.obsavo.spark;

import eu.obsavo.transfer.ProcessExceptionTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

public class ProcessExceptionWithLogs implements Serializable {

	private static final long serialVersionUID = 1L;

	public ProcessExceptionTO processExceptionTO;
	public Map<String, List<LogRecord>> logRecords;

	public ProcessExceptionWithLogs(ProcessExceptionTO processExceptionContainer,
								   Map<String, List<LogRecord>> logRecords) {
		this.processExceptionTO = processExceptionContainer;
		this.logRecords = logRecords;
	}
}
