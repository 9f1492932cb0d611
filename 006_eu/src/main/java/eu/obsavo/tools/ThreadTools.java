package eu.obsavo.tools;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.kohsuke.file_leak_detector.Listener;

/** Utility methods for handling threads. */
public class ThreadTools {

	public static final int DEFAULT_THREAD_WAIT_CHECK_INTERVAL_MS = 100;
	public static final int DEFAULT_THREAD_WAIT_TIMEOUT_MS = 2000;

	/** Polls all Threads periodically until they all finish or timeout occurs. */
	public static void pollAndWaitForThreads(Predicate<Thread> filter) {
		pollAndWaitForThreads(filter, DEFAULT_THREAD_WAIT_CHECK_INTERVAL_MS, DEFAULT_THREAD_WAIT_TIMEOUT_MS);
	}

	/** Polls all Threads periodically until they all finish or timeout occurs. */
	public static void pollAndWaitForThreads(Predicate<Thread> filter, long checkInterval, long timeout) {
		// A timeout of zero or less polls until no live thread matches. An interrupt does not end
		// the wait; the loop just polls again.
		long start = System.currentTimeMillis();
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(filter) &&
				(timeout <= 0 || timeout > 0 && System.currentTimeMillis() - start < timeout)) {
			try {
				Thread.sleep(checkInterval);
			} catch (InterruptedException e) {
				// ignored
			}
		}
	}

	/** This method can be used to wait for all threads to finish (e.g. on shutdown). */
	public static void waitForThreads(Predicate<Thread> filter) {
		// A join timeout of 0 waits for each matching thread without a time limit.
		waitForThreads(filter, 0);
	}

	/** This method can be used to wait for all threads to finish (e.g. on shutdown). */
	public static void waitForThreads(Predicate<Thread> filter, long timeout) {
		waitForThreads(getAllThreads(), filter, timeout);
	}

	/** This method can be used to wait for all threads to finish (e.g. on shutdown). */
	private static void waitForThreads(Collection<Thread> threads, Predicate<Thread> filter, long timeout) {
		// The timeout applies to each join in turn. Three matching threads with a 2000 ms timeout
		// can take up to 6000 ms in total.
		threads.stream()
				.filter(Objects::nonNull)
				.filter(t -> t != Thread.currentThread()) // if the thread waits for itself it deadlocks
				.filter(filter)
				.forEach(t -> {
					try {
						threadLog("WAITING FOR " + nameAndId(t));
						t.join(timeout);
						// This is also logged when the join timed out while the thread was still
						// alive.
						threadLog("JOINED " + nameAndId(t));
					} catch (InterruptedException e) {
						threadLog("INTERRUPTED " + nameAndId(t));
					}
				});
	}

	/** Interrupts all Threads that match the filter and waits for them to finish. */
	public static void interruptAndWaitForFinish(Predicate<Thread> filter) {
		getAllThreads()
				.stream()
				.filter(filter)
				.peek(t -> threadLog("INTERRUPTING " + nameAndId(t)))
				.forEach(Thread::interrupt);
		// This takes a fresh snapshot, so matching threads started after the interrupts are waited
		// for too, with no time limit.
		waitForThreads(filter);
	}

	private static Collection<Thread> getAllThreads() {
		// This is a snapshot of the threads alive at this moment.
		return Thread.getAllStackTraces().keySet();
	}

	/**
	 * This stays empty until getRuntimeShutdownHooks succeeds. It is also the lock used by
	 * dumpThreads.
	 */
	private static Collection<Thread> applicationShutdownHooks = new HashSet<>();

	/** NOT recommended. - cheat and grab direct access to ApplicationShutdownHooks.hooks */
	@SuppressWarnings("unchecked")
	public static void getRuntimeShutdownHooks() {
		try {
			Field fld = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
			fld.setAccessible(true);
			// Hooks are stored in an identity map as keys that map to themselves.
			IdentityHashMap<Thread, Thread> hooks = (IdentityHashMap<Thread, Thread>) fld.get(null);
			if (hooks != null) {
				// The key set is kept as a live view, so hooks registered later show up as well.
				applicationShutdownHooks = hooks.keySet();
			}
		} catch (Exception e) {
			// Any failure, including the JVM refusing access to its internal class, is only
			// printed, and the earlier set is kept.
			e.printStackTrace();
		}
	}

	public static void waitForShutdownHooks() {
		// Hooks that have not started are not alive, so their join returns at once. Called from
		// inside a running hook, the caller itself is skipped.
		waitForThreads(applicationShutdownHooks, t -> true, 2000);
	}

	/** This method dumps the state of the preserved {@link #applicationShutdownHooks} and all other threads.
	 * @param sync lock the applicationShutdownHooks? */
	@SuppressWarnings("SameParameterValue")
	public static void dumpThreads(String message, boolean sync) {
		// Without sync a fresh object is locked, which excludes no other thread.
		synchronized (sync ? applicationShutdownHooks : new Object()) {
			threadLog("THREAD DUMP: " + message);
			dump("ALL THREADS", getAllThreads());
			dump("SHUTDOWN HOOKS", applicationShutdownHooks);
			System.out.println();
		}
	}

	/** This method dumps the state of the specified Threads. */
	private static void dump(String name, Collection<Thread> threads) {
		// This prints the total and the live count, e.g. "SHUTDOWN HOOKS (1/0)" for a registered
		// hook that has not started.
		threadLog(name + " (" + threads.size() + "/" + threads.stream().filter(Thread::isAlive).count() + ")");
		threads
				.stream()
				.sorted(Comparator.comparing(t -> t.getName().toLowerCase()))
				.forEach(t -> threadLog(String.format("  %-4d %s %-16s %s ", t.getId(), t.isDaemon() ? "*" : " ", t.getState(), t.getName())));
	}

	/** This method logs a message with some info about the current thread.
	 * Prints a NULL for null parameter. */
	private static void threadLog(Object object) {
		if (object == null) {
			threadLog("NULL");
		} else {
			// toString() has static type String, so this calls the String overload rather than
			// recursing.
			threadLog(object.toString());
		}
	}

	/** This method logs a message with some info about the current thread. */
	private static void threadLog(String message) {
		Thread t = Thread.currentThread();
		// Holding the stream's lock keeps each line and its flush together against other writers
		// that lock System.out.
		synchronized (System.out) {
			System.out.println(String.format("[%s #%d] %s", t.getName(), t.getId(), message));
			System.out.flush();
		}
	}

	/** Returns thread name and id together. */
	private static String nameAndId(Thread t) {
		return t.getName() + " #" + t.getId();
	}

	/** Dumps open files for obsavo by calling into file-leak-detector. */
	public static void dumpOpenFiles() {
		dumpOpenFiles(false);
	}

	/** Dumps open files for obsavo with stack trace by calling into file-leak-detector. */
	public static void dumpOpenFilesWithStackTrace() {
		dumpOpenFiles(true);
	}

	private static void dumpOpenFiles(boolean withStackTrace) {
		if (Listener.isAgentInstalled()) {
			// Only file records whose path contains "obsavo_" are listed, ordered by thread name
			// and then by path.
			List<Listener.FileRecord> files =
					Listener.getCurrentOpenFiles()
							.stream()
							.filter(r -> r instanceof Listener.FileRecord)
							.map(r -> (Listener.FileRecord) r)
							.filter(r -> r.file.getAbsolutePath().contains("obsavo_"))
							.sorted(Comparator.comparing(new Function<Listener.FileRecord, String>() {
								@Override
								public String apply(Listener.FileRecord r) {
									return r.threadName;
								}
							}).thenComparing(r -> r.file.getAbsolutePath()))
							.collect(Collectors.toList());
			System.out.println("OPEN FILES: " + files.size());
			if (withStackTrace) {
				files.forEach(r -> r.dump("[" + r.threadName + "] ", new PrintWriter(System.out)));
			} else {
				files.forEach(r -> System.out.println("[" + r.threadName + "] " + r.file.getAbsolutePath()));
			}
		} else {
			System.out.println("File leak detector agent is not installed");
		}
	}

	public static void main(String[] args) throws Exception {

		List<Object> global = new ArrayList<>(Arrays.asList("global"));
		boolean sync = false;

		// The worker keeps the JVM alive for about 3 s. The hook then sleeps 2 s and waits for the
		// daemon, which runs about 15 s, before clearing global, so the daemon never logs ERROR.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			threadLog("shutdown hook start");
			try {
				Thread.sleep(2000);
				waitForThreads(t -> t.getName().startsWith("daemon"));
				threadLog("shutdown hook CLEAR");
				global.clear();
				dumpThreads("shutdown hook CLEAR", true);
				Thread.sleep(2000);
			} catch (InterruptedException ignore) {
			}
			synchronized (sync ? applicationShutdownHooks : new Object()) {
				global.clear();
				dumpThreads(Thread.currentThread().getName(), true);
			}
			threadLog("shutdown hook end");
		}, "shutdown hook"));

		getRuntimeShutdownHooks();                        // get shutdown hooks

		new Thread(() -> action("worker", 3, null), "worker").start();
		Thread daemon = new Thread(() -> action("daemon", 15, new Runnable() {
			@Override
			public void run() {
				threadLog(global);
				if (global.isEmpty()) {
					threadLog("ERROR");
				}
			}
		}), "daemon");
		daemon.setDaemon(true);
		daemon.start();
	}

	private static void action(String name, int runTime, Runnable action) {
		threadLog(name + " start");
		int i = 0;
		try {
			// An interrupt ends the loop early, but the thread still dumps and logs its end.
			for (; i < runTime; i++) {
				Thread.sleep(1000);
				threadLog(name + " running " + (i+1));
				if (action != null) {
					action.run();
				}
			}
		} catch (InterruptedException e) {
			threadLog("INTERRUPTED " + e.getMessage());
		}
		dumpThreads(name, true);
		threadLog(name + " end");
	}

}
