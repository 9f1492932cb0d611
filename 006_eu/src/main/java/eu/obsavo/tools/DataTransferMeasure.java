package eu.obsavo.tools;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures data transfers (uploads, imports): the bytes moved so far, the rate and, when the total is known, the
 * share done. A transfer is measured under a key (the object doing it), so other parts of the program (e.g. the
 * progress dialog) record into the same measure. A notifier reports the progress at most once per interval.
 */
public enum DataTransferMeasure {

	INSTANCE;

	private static final long DEFAULT_NOTIFY_INTERVAL_MS = 10_000L;

	private final Map<Object, Measure> measures = new ConcurrentHashMap<>();

	/** Reports a transfer's progress. */
	public abstract static class ProgressNotifier {
		public abstract void doNotify();
	}

	/** One transfer. */
	public class Measure {

		private final Object key;
		private final long total;
		private final long start = System.currentTimeMillis();
		private long bytes = 0;
		private long lastNotify = start;
		private long interval = DEFAULT_NOTIFY_INTERVAL_MS;
		private ProgressNotifier notifier;

		private Measure(Object key, long total) {
			this.key = key;
			this.total = total;
		}

		public void setNotifier(ProgressNotifier notifier) {
			setNotifier(DEFAULT_NOTIFY_INTERVAL_MS, notifier);
		}

		/** The notifier is called at most once per interval (ms) by notifyProgress(). */
		public void setNotifier(long intervalMs, ProgressNotifier notifier) {
			this.interval = intervalMs;
			this.notifier = notifier;
		}

		public synchronized void record(long transferredBytes) {
			bytes += transferredBytes;
		}

		/** Calls the notifier if the interval passed since it was last called. */
		public void notifyProgress() {
			long now = System.currentTimeMillis();
			synchronized (this) {
				if (notifier == null || now - lastNotify < interval) {
					return;
				}
				lastNotify = now;
			}
			notifier.doNotify();
		}

		/** Ends the transfer: the notifier reports the final state and the measure is forgotten. */
		public void stop() {
			measures.remove(key, this);
			if (notifier != null) {
				notifier.doNotify();
			}
		}

		@Override
		public synchronized String toString() {
			double seconds = Math.max(1, System.currentTimeMillis() - start) / 1000.0;
			String done = total > 0 ? String.format(Locale.US, " of %s (%.0f%%)", megabytes(total), 100.0 * bytes / total) : "";
			return String.format(Locale.US, "%s%s transferred, %s/s", megabytes(bytes), done, megabytes((long) (bytes / seconds)));
		}
	}

	private static String megabytes(long bytes) {
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	public Measure initMeasure(Object key) {
		return initMeasure(key, -1);
	}

	/** Starts measuring a transfer of the given total size in bytes (not positive: unknown). */
	public Measure initMeasure(Object key, long total) {
		Measure measure = new Measure(key, total);
		measures.put(key, measure);
		return measure;
	}

	/** The running measure under the key, or null. */
	public Measure getMeasure(Object key) {
		return measures.get(key);
	}
}
