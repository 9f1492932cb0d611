/*
 * Wraps a Swing EventListenerList keyed by listener type and offers its listeners as a stream.
 * notifyListeners passes each listener registered under the given type to the callback. Since
 * getListeners returns a fresh array, listeners added or removed during a notification do not
 * change that pass.
 */
package eu.obsavo.connections.editor.event;

import java.util.Arrays;
import java.util.EventListener;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.event.EventListenerList;

public class StreamEventListenerList {

	private final EventListenerList eventListenerList;

	public StreamEventListenerList() {
		eventListenerList = new EventListenerList();
	}

	public <T extends EventListener> void add(final Class<T> type, final T listener) {
		eventListenerList.add(type, listener);
	}

	public <T extends EventListener> Stream<T> getListeners(final Class<T> type) {
		return Arrays.stream(eventListenerList.getListeners(type));
	}

	public <T extends EventListener> void remove(final Class<T> type, final T listener) {
		eventListenerList.remove(type, listener);
	}

	public <T extends EventListener> void notifyListeners(final Class<T> type, final Consumer<T> callbackFunction) {
		getListeners(type).forEach(callbackFunction::accept);
	}

}
