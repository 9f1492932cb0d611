// Stand-in for the host application: counts user actions and times long ones (kept in memory, logged at FINE;
// nothing leaves the machine).
package com.solrevex.tools.usagestats;

import com.solrevex.tools.LogService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public final class ActionStatisticsCollector {

	public static final ActionStatisticsCollector INSTANCE = new ActionStatisticsCollector();

	private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();
	private final Map<String, Long> timerStarts = new ConcurrentHashMap<>();

	private ActionStatisticsCollector() {}

	public static ActionStatisticsCollector getInstance() {
		return INSTANCE;
	}

	private static String key(String type, String value, String arg) {
		return type + "|" + value + "|" + arg;
	}

	public void log(String type, String value, String arg) {
		String key = key(type, value, arg);
		long count = counts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
		LogService.getRoot().log(Level.FINE, () -> "action " + key + " #" + count);
	}

	public void startTimer(String type, String value, String arg) {
		timerStarts.put(key(type, value, arg), System.currentTimeMillis());
	}

	public void stopTimer(String type, String value, String arg) {
		String key = key(type, value, arg);
		Long start = timerStarts.remove(key);
		if (start != null) {
			long millis = System.currentTimeMillis() - start;
			LogService.getRoot().log(Level.FINE, () -> "action " + key + " took " + millis + " ms");
		}
		log(type, value, arg);
	}

	/** How often the action was logged (stopped timers count as one). */
	public long getCount(String type, String value, String arg) {
		AtomicLong count = counts.get(key(type, value, arg));
		return count == null ? 0 : count.get();
	}
}
