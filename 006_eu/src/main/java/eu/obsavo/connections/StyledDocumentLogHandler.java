package eu.obsavo.connections;

import java.awt.Color;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Writes log records into a styled document (the log pane of a dialog), one line per record,
 * warnings in orange and errors in red. The document is changed on the event dispatch thread.
 */
public class StyledDocumentLogHandler extends Handler {

	private final StyledDocument document;

	public StyledDocumentLogHandler(StyledDocument document) {
		this.document = document;
		setFormatter(new SimpleFormatter());
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String message = getFormatter().formatMessage(record);
		if (record.getThrown() != null) {
			message += " (" + record.getThrown() + ")";
		}
		SimpleAttributeSet style = new SimpleAttributeSet();
		if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
			StyleConstants.setForeground(style, Color.RED);
		} else if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
			StyleConstants.setForeground(style, Color.ORANGE.darker());
		}
		String line = message + "\n";
		runOnEdt(() -> {
			try {
				document.insertString(document.getLength(), line, style);
			} catch (BadLocationException e) {
				// the end of the document is always a valid location
			}
		});
	}

	/** Removes the text written so far. */
	public void clear() {
		runOnEdt(() -> {
			try {
				document.remove(0, document.getLength());
			} catch (BadLocationException e) {
				// the whole document is always a valid range
			}
		});
	}

	/**
	 * The whole text of the document, or null if it cannot be read.
	 */
	public static String getText(StyledDocument document) {
		try {
			return document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			return null;
		}
	}

	private static void runOnEdt(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
