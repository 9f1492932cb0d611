// Stand-in for the host application: a background task named by an I18N key ("gui.progress.<key>.label");
// start() queues it and runs run() on a worker thread; its progress listener records (and logs) the progress.
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public abstract class ProgressThread implements Runnable {

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ProgressThread");
		t.setDaemon(true);
		return t;
	});
	private static final List<ProgressThreadStateListener> STATE_LISTENERS = new CopyOnWriteArrayList<>();

	private final String key;
	private final List<ProgressThreadListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean cancelled;
	private volatile Thread worker;
	private volatile int total = 100;
	private volatile int completed;

	private final ProgressListener progressListener = new ProgressListener() {

		@Override
		public void setTotal(int newTotal) {
			total = newTotal;
		}

		@Override
		public void setCompleted(int newCompleted) {
			completed = newCompleted;
			LogService.getRoot().fine(getName() + ": " + completed + "/" + total);
		}

		@Override
		public void complete() {
			setCompleted(total);
		}
	};

	public ProgressThread(String i18nKey) {
		this.key = i18nKey;
	}

	public String getName() {
		String label = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.progress." + key + ".label");
		return label != null ? label : key;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public void start() {
		STATE_LISTENERS.forEach(l -> l.progressThreadQueued(this));
		WORKERS.execute(() -> {
			worker = Thread.currentThread();
			STATE_LISTENERS.forEach(l -> l.progressThreadStarted(this));
			try {
				if (!cancelled) {
					run();
				}
			} catch (RuntimeException e) {
				LogService.getRoot().log(Level.WARNING, "Error in " + getName(), e);
			} finally {
				worker = null;
				Thread.interrupted();
				for (ProgressThreadStateListener l : STATE_LISTENERS) {
					if (cancelled) {
						l.progressThreadCancelled(this);
					} else {
						l.progressThreadFinished(this);
					}
				}
				listeners.forEach(l -> l.threadFinished(this));
			}
		});
	}

	/** Asks the task to stop: it sees isCancelled() and its thread is interrupted. */
	public void cancel() {
		cancelled = true;
		Thread t = worker;
		if (t != null) {
			t.interrupt();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void addProgressThreadListener(ProgressThreadListener listener) {
		listeners.add(listener);
	}

	public static void addProgressThreadStateListener(ProgressThreadStateListener listener) {
		STATE_LISTENERS.add(listener);
	}

	public static void removeProgressThreadStateListener(ProgressThreadStateListener listener) {
		STATE_LISTENERS.remove(listener);
	}
}
