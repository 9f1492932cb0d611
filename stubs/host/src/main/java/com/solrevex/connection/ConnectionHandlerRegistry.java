// Stand-in for the host application: the connection handlers by connection type.
package com.solrevex.connection;

import com.solrevex.operator.OperatorVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionHandlerRegistry {

	/** Operators at or below this version read connections in their older way. */
	public static final OperatorVersion BEFORE_NEW_CONNECTION_MANAGEMENT = new OperatorVersion(9, 2, 1);

	private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();

	private final Map<String, ConnectionHandler> handlers = new ConcurrentHashMap<>();

	private ConnectionHandlerRegistry() {
	}

	public static ConnectionHandlerRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the handler under its type (initializing it); a second handler of one type is refused. */
	public void registerHandler(ConnectionHandler handler) {
		if (handlers.putIfAbsent(handler.getType(), handler) != null) {
			throw new IllegalArgumentException("A connection handler for " + handler.getType() + " is registered already");
		}
		if (!handler.isInitialized()) {
			handler.initialize();
		}
	}

	public void unregisterHandler(ConnectionHandler handler) {
		handlers.remove(handler.getType(), handler);
	}

	/** The handler of the type, null if none is registered. */
	public ConnectionHandler getHandler(String type) {
		return handlers.get(type);
	}

	public List<String> getAllTypes() {
		return new ArrayList<>(handlers.keySet());
	}
}
