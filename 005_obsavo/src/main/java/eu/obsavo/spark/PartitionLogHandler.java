/*
 * Keeps a bounded FIFO buffer of log records, accepting only records whose logging thread's
 * partition ID equals this handler's index (a null index matches only a null ID). publish filters
 * and stores records and counts those that are lost; getLogRecords returns a copy of the buffer,
 * with a truncation warning in place of the oldest record when any were lost.
 */
package eu.obsavo.spark;

import eu.obsavo.spark.processrunner.ProcessRunner;

import java.util.ArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class PartitionLogHandler extends Handler {
	
	final CircularFifoBuffer records;
	final String index;
	final int maxSize;
	final Supplier<String> partitionIdSupplier;
	int recordsLost = 0;
	
	public PartitionLogHandler(String index, int maxSize) {
		this(index, maxSize, ProcessRunner.partitionID::get);
	}

	/** The supplier gives the partition ID of the thread that logs. */
	public PartitionLogHandler(String index, int maxSize, Supplier<String> partitionIdSupplier) {
		this.partitionIdSupplier = partitionIdSupplier;
		// With a non-positive maxSize there is no buffer, so each matching record only counts as
		// lost and getLogRecords returns an empty list.
		records = maxSize > 0 ? new CircularFifoBuffer(maxSize) : null;
		this.index = index;
		this.maxSize = maxSize;
	}
	

	@Override
	public void publish(LogRecord record) {
		if(record!=null) {
			String partitionId = partitionIdSupplier.get();
			if ((index == null && partitionId == null) ||
					((index != null) && index.equals(partitionId))) {
				if (records != null) {
					synchronized (records) {
						// Adding to a full circular buffer evicts its oldest entry, so that loss
						// is counted first.
						if (records.size() == maxSize) {
							recordsLost++;
						}
						records.add(record);
					}
				}
				else {
					recordsLost++;
				}
			}
		}
	}

	@Override
	public void flush() { }

	@Override
	public void close() throws SecurityException { }

	public ArrayList<LogRecord> getLogRecords() {
		if (records != null) {
			synchronized(records) {
				ArrayList<LogRecord> logRecords = new ArrayList<>(records.size());
				logRecords.addAll(records);
				// The warning overwrites the oldest kept record, hence recordsLost+1: with maxSize
				// 3 and 5 matching records, 2 are evicted, and the list holds the warning (first 3
				// lost) plus the 2 newest.
				if (recordsLost > 0 && records.size() >= 1) {
					LogRecord lr = new LogRecord(Level.WARNING, "Log messages are truncated, the first " +
							(recordsLost+1) + " messages are lost.");
					lr.setMillis(logRecords.get(0).getMillis());
					logRecords.set(0, lr);
				}
				return logRecords;
			}
		}
		else {
			return new ArrayList<LogRecord>();
		}
	}
}
