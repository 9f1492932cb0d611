// Stand-in for the host application: one log record as the host's log view shows it.
package com.solrevex.gui.tools.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class LogRecordEntry {

	private final LogRecord record;

	public LogRecordEntry(LogRecord record) {
		this.record = record;
	}

	/** "yyyy-MM-dd HH:mm:ss LEVEL: message" with the stack trace of a thrown exception, ending with a newline. */
	public String getFormattedString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis()))).append(' ')
				.append(record.getLevel().getName()).append(": ").append(new SimpleFormatter().formatMessage(record))
				.append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			sb.append(trace);
		}
		return sb.toString();
	}
}
