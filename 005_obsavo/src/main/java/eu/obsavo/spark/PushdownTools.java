/*
 * Carries executor failures to the driver inside an exception message. createExecutorException
 * wraps a throwable and optional log records in a ProcessExceptionWithLogs, serializes it with
 * BlobTO, and puts the result after the PROCESS_EXCEPTION prefix in a RuntimeException message. On
 * the driver, extractOriginalProcessExceptionWithLogs walks the cause chain for a RuntimeException
 * with that prefix and deserializes the rest.
 */
package eu.obsavo.spark;

import com.solrevex.operator.OperatorException;

import eu.obsavo.transfer.BlobTO;
import eu.obsavo.transfer.ProcessExceptionTO;

import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogRecord;

import org.apache.spark.SparkException;

public class PushdownTools {
	public static final String PROCESS_EXCEPTION = "PROCESS_EXCEPTION_";
	
	public static RuntimeException createExecutorException(Throwable t, Map<String, List<LogRecord>> logRecords) {
		// An exception already in the prefixed form is returned unchanged, so rewrapping it in
		// nested calls does not serialize it twice.
		if (isProcessException(t)) {
			return (RuntimeException)t;
		} else {
			return formatProcessExceptionWithLogs(t, logRecords);
		}
	}
	
	/**
	 * Format a checked exception thrown from an Spark executor in a way 
	 * that can be considered as a proper exception in Spark scheduler.
	 * 
	 * @param throwable the checked exception
	 * @param logRecords optionally the log records can be passed
	 * @return an unchecked exception
	 */
	public static RuntimeException formatProcessExceptionWithLogs(Throwable throwable, Map<String, List<LogRecord>> logRecords) {
		try {
			try {
				return new RuntimeException(
						PROCESS_EXCEPTION + BlobTO.serializeObject(
								new ProcessExceptionWithLogs(new ProcessExceptionTO(throwable), logRecords)));
			} catch (NotSerializableException e) {
				// If the throwable or something it references cannot be serialized, an
				// OperatorException with the same message and stack trace is sent instead, and the
				// cause chain is dropped.
				OperatorException ex = new OperatorException(throwable.getMessage());
				ex.setStackTrace(throwable.getStackTrace());
				return new RuntimeException(
						PROCESS_EXCEPTION + BlobTO.serializeObject(
								new ProcessExceptionWithLogs(new ProcessExceptionTO(ex), logRecords)));
			}
		} catch (IOException e) {
			// Any other serialization failure, including a second NotSerializableException,
			// becomes an exception without the prefix, which the driver's search does not find.
			throw new RuntimeException("Can not format process exception container: ", e);
		}
	}
	
	/**
	 * Follows getCause links until it finds a prefixed exception. The visited set stops a cyclic
	 * cause chain, and null is returned both for a cycle and for a chain with no prefixed
	 * exception.
	 */
	private static Throwable findProcessExceptionInExceptionChainRecursively(Throwable exception, Set<Throwable> visitedExceptions) {
		if (exception == null || visitedExceptions.contains(exception)) {
			return null;
		} else if (isProcessException(exception)) {
			return exception;
		} else {
			visitedExceptions.add(exception);
			return findProcessExceptionInExceptionChainRecursively(exception.getCause(), visitedExceptions);
		}
	}
	
	private static boolean isProcessException(Throwable exception) {
		return exception instanceof RuntimeException && 
				exception.getMessage() != null && 
				exception.getMessage().startsWith(PROCESS_EXCEPTION);
	}
	
	public static ProcessExceptionWithLogs extractOriginalProcessExceptionWithLogs(Throwable throwable) throws SparkException {
		Throwable processException = findProcessExceptionInExceptionChainRecursively(throwable, new HashSet<Throwable>());

		if (processException == null) {
			return null;
		}
		
		try {
			// Everything after the prefix is the BlobTO string, which is decoded and cast back to
			// ProcessExceptionWithLogs.
			return (ProcessExceptionWithLogs) BlobTO.deserializeObject(processException.getMessage().substring(PROCESS_EXCEPTION.length()));
		} catch (IOException | ClassNotFoundException e) {
			throw new SparkException("Can not parse process exception container: ", e);
		}
	}
	
}
