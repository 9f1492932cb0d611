package eu.obsavo.datahandler.hive;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import eu.obsavo.SystemProperties;
import eu.obsavo.datahandler.hive.PooledStatement.State;
import eu.obsavo.proxy.ProxyConnectionFields;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * HIVE STATEMENT POOL
 *
 * Manages a pool of server connections (statements), grouped by server and by connection.
 *
 * Supports getting an available statement, or a new statement.
 *
 * <ul>
 * <li>getStatement() 
 * 		- get a pooled statement, reusing an available one if possible</li>
 * <li>getNewStatement() 
 * 		- get a pooled statement that is always newly created</li>
 * <li>close(stmt, force)
 * 		- closes the server connection when force is true, the pool was shrunk or the statement was marked for removal
 * 		- marks it available otherwise</li>
 * </ul>
 *
 * A pool can be resized live.
 * 1. If the size is larger than before, all threads waiting are notified
 * 2. If the size is smaller than before, some available statements are closed
 * 	  (statements in USE are not waited for)
 *
 * Algorithm for getStatement(config)
 * <ul>
 * 	<li>case 1. an available statement exists for the same connection
 * 		-> return it
 * 	<li>case 2. pool size smaller than max pool size
 * 		-> create a new statement&#46;
 * 	<li>case 3. some pooled statement of the server available to disconnect
 * 		-> disconnect it, create the new one
 *  <li>case 4. wait for any statement to become available
 *  </ul>
 */
public abstract class  StatementPool<T extends PooledStatement>
{
	/**
	 * Read once when the class loads; changing the property later has no effect.
	 */
	private static final boolean debug = SystemProperties.getBoolean("obsavo.debug.pool", false);
	/**
	 * Must be set before resizing, a failed connect or closing, since those call it without a null
	 * check.
	 */
	static Logger logger; // will be set with setLogger() method
	private static Logger debugLogger = Logger.getLogger("com.solrevex.obsavo.debug.pool");

	private volatile boolean closed = false;

	private final Multimap<ConnectionKey, T> connectionStatementMap;
	protected final ListMultimap<ServerKey, T> serverStatementMap;
	private Map<ServerKey, Integer> poolSizeMap = new ConcurrentHashMap<>();
	private static final boolean FORCED = true;

	static{
		// Lets the finer messages from debug() pass this logger's own level check.
		debugLogger.setLevel(Level.ALL);
	}
	
	
	
	/**
	 * Create new pool
	 */
	public StatementPool()
	{
		super();
		// Both maps keep insertion order per key, so findFirst picks the earliest-added AVAILABLE
		// statement. Stream iteration over them is guarded by the serverKey monitor.
		connectionStatementMap = Multimaps.synchronizedListMultimap(ArrayListMultimap.<ConnectionKey, T>create());
		serverStatementMap = Multimaps.synchronizedListMultimap(LinkedListMultimap.<ServerKey, T>create());
	}

	public static void setLogger(Logger logger)
	{
		StatementPool.logger = logger;
	}

	protected abstract T createStatement(final HiveConfiguration config);
	protected abstract boolean usePool();

	/**
	 * Resize by configuration.
	 * @param hiveConfiguration
	 */
	public void resize(final HiveConfiguration hiveConfiguration)
	{
		resize(ServerKey.get(hiveConfiguration), getPoolSize(hiveConfiguration));
	}

	/**
	 * Resize by configuration, overriding the configured size.
	 * @param hiveConfiguration
	 */
	public void resize(final HiveConfiguration hiveConfiguration, int newSize)
	{
		resize(ServerKey.get(hiveConfiguration), newSize);
	}

	/**
	 * Resize to newSize, fix pool size.
	 * @param serverKey
	 * @param newSize
	 */
	public void resize(final ServerKey serverKey, int newSize)
	{
		int oldSize = 0;
		// For a new server, oldSize stays 0. A positive size then takes the growing branch, which
		// stores it again and notifies.
		if (!poolSizeMap.containsKey(serverKey))
		{
			poolSizeMap.put(serverKey, newSize);
		}
		else
		{
			oldSize = poolSizeMap.get(serverKey);
		}
		if (newSize == oldSize)
		{
			return;
		}
		if (newSize <= oldSize)
		{
			// do resize asap
			synchronized (serverKey)
			{
				// The size is read again under the lock, because another resize may have changed
				// it since the unlocked check.
				oldSize = poolSizeMap.get(serverKey);
				
				if (newSize < oldSize)
				{
					poolSizeMap.put(serverKey, newSize);

					// Only AVAILABLE statements are closed here, and at most the excess.
					// Statements in USE stay and are trimmed when released through close(stmt,
					// false).
					final List<T> serverStatements = serverStatementMap.get(serverKey);
					final int actualSize = serverStatements.size();
					if (actualSize <= newSize)
					{
						return;
					}
					final int needToClose = actualSize - newSize;

					serverStatements.stream()
					.filter(isState(State.AVAILABLE))
					.limit(needToClose)
					.peek(s -> debug("POOL RESIZE CLOSE AVAILABLE %s", s))
					.forEach(s -> {
						s.close(true);
					});
				}
			}
		}
		else
		{
			synchronized (serverKey)
			{
				poolSizeMap.put(serverKey, newSize);
				// Threads blocked in waitForAvailable on this server re-check the new, larger
				// limit.
				serverKey.notifyAll();
				debug("NOTIFYING ALL FROM RESIZE " + serverKey);
			}
		}
		logger.info("Resized container pool for " + serverKey + " from " + oldSize + " to " + newSize);
	}

	/**
	 * Get a statement from the pool, that matches the configuration (server-level)
	 * 
	 * Returns an available statement of the same connection, or
	 * creates a new one if the pool is under the limit (server-level), or
	 * replaces an available statement of the server, or
	 * stalls at this point until something is released.
	 * @param hiveConfiguration
	 * @return the connected statement
	 * @throws SQLException
	 */
	public T getStatement(final HiveConfiguration hiveConfiguration) throws SQLException
	{
		return getStatement(hiveConfiguration, getPoolTimeout(hiveConfiguration), false);
	}

	/**
	 * Get a newly created statement from the pool, that matches the configuration (server-level)
	 *
	 * Replaces an available statement of the same connection, or
	 * creates a new one if below limit (server-level), or
	 * replaces an available statement of the server, or
	 * stalls at this point until something is released.
	 * @param hiveConfiguration
	 * @return the connected statement
	 * @throws SQLException
	 */
	public T getNewStatement(final HiveConfiguration hiveConfiguration) throws SQLException
	{
		return getStatement(hiveConfiguration, getPoolTimeout(hiveConfiguration), true);
	}

	private T getStatement(final HiveConfiguration hiveConfiguration, Duration statementTimeout, boolean forceNew)
		throws SQLException
	{
		T statement;
		// Without pooling, the statement is created in USED state and never entered into the maps,
		// so the closed flag and size limits do not apply to it.
		if (!usePool())
		{
			statement = createStatement(hiveConfiguration);
			statement.setState(State.USED);
		}
		else
		{
			debug("POOL GET %s", hiveConfiguration);
			debug("POOL GET %s", serverStatementMap);
			if (closed)
			{
				debug("POOL GET %s POOL IS CLOSED", serverStatementMap);
				throw new IllegalStateException("Pool is closed");
			}

			final ConnectionKey connectionKey = ConnectionKey.get(hiveConfiguration);
			final ServerKey serverKey = ServerKey.get(hiveConfiguration);

			synchronized (serverKey)
			{
				final List<T> serverStatements = serverStatementMap.get(serverKey);
				final Collection<T> connectionStatements = connectionStatementMap.get(connectionKey);

				// case 1: connection has already a statement
				Optional<T> availableConnectionStatement = connectionStatements.stream()
					.filter(isState(State.AVAILABLE)).findFirst();

				if (availableConnectionStatement.isPresent())
				{
					statement = availableConnectionStatement.get();
					debug("POOL AVAILABLE STATEMENT %s", statement);
					if (forceNew)
					{
						statement.close(true);
						statement = createStatement(hiveConfiguration);
						serverStatements.add(statement);
						connectionStatements.add(statement);
					}
				}
				else
				{
					// The configured size is read lazily on the first use of a server; later sizes
					// only change through resize.
					if (!poolSizeMap.containsKey(serverKey))
					{
						// first use of pool, the size has not been set - this is the standard size check used initially
						poolSizeMap.put(serverKey, getPoolSize(hiveConfiguration));
					}
					
					
					final int maxPoolSize = poolSizeMap.get(serverKey);
	
					// case 2: server pool is below its max size
					debug("POOL SERVER POOL SIZE FOR %s", serverKey + " : " + serverStatements.size() + "/" + maxPoolSize);
					if (serverStatements.size() < maxPoolSize)
					{
						// create new connection
						T stmt = createStatement(hiveConfiguration);
						serverStatements.add(stmt);
						connectionStatements.add(stmt);

						statement = stmt;
						debug("POOL NEW STATEMENT %s", statement);
					}
					else
					{
						// test for ready-for-reuse statements
						Optional<T> availableServerStatement = serverStatements.stream()
							.filter(isState(State.AVAILABLE)).findFirst();
	
						if (availableServerStatement.isPresent())
						{
							final T available = availableServerStatement.get();
							debug("POOL AVAILABLE SERVER %s", available);
							// The replaced statement belongs to another connection of this server,
							// so it is removed from that connection's list as well as from the
							// server list.
							available.close(true); // this is important!
							serverStatements.remove(available);
							connectionStatementMap.get(available.getConnectionKey()).remove(available);
	
							T stmt = createStatement(hiveConfiguration);
							debug("POOL NEW SERVER %s", stmt);
							serverStatements.add(stmt);
							connectionStatements.add(stmt);
	
							statement = stmt;
						}
						else
						{
							waitForAvailable(hiveConfiguration, statementTimeout);
							// The monitor is still held, and re-entry is allowed. The full case 1
							// to 4 check runs again, because another waiter may have taken the
							// freed statement first.
							statement = getStatement(hiveConfiguration, statementTimeout, forceNew);
						}
					}
				}
				if (statement == null)
				{
					throw new RuntimeException("Internal error: statement from the connection pool is null");
				}
				statement.setState(State.USED);
			}
		}

		// Connecting happens outside the serverKey lock, so a slow connect does not block other
		// threads of the same server.
		try
		{
			// do connect if not already done (!)
			statement.connect();
			return statement;
		}
		catch (Throwable t)
		{
			// A statement already in ERROR state is not logged again here.
			if (statement.getState() != State.ERROR)
			{
				logger.severe(String.format("Unexpected error while connecting statement %s: %s", statement, t.getMessage()));
			}
			// A statement that failed to connect is dropped from both maps. Otherwise it would
			// keep counting against the server's max size while never becoming AVAILABLE.
			removeFromPool(statement);
			t.printStackTrace();
			throw t;
		}
	}

	/**
	 * Remove quietly, just for bookkeeping
	 * @param stmt
	 */
	private void removeFromPool(PooledStatement stmt)
	{
		if (stmt == null)
		{
			return;
		}
		
		synchronized (stmt.getServerKey())
		{
			serverStatementMap.remove(stmt.getServerKey(), stmt);
			connectionStatementMap.remove(stmt.getConnectionKey(), stmt);
			stmt.getServerKey().notifyAll();
		}
	}

	/**
	 * The caller must already hold the serverKey monitor, as getStatement does; otherwise wait()
	 * throws IllegalMonitorStateException. wait() releases the monitor, so close() and resize()
	 * can run and notify meanwhile.
	 */
	private void waitForAvailable(final HiveConfiguration hiveConfiguration, Duration statementTimeout)
		throws ConnectionPoolTimeoutException
	{
		final ServerKey serverKey = ServerKey.get(hiveConfiguration);
		final List<T> serverStatements = serverStatementMap.get(serverKey);
		long start = System.currentTimeMillis();
		// Waits only while the server is at or over its size and nothing is AVAILABLE. Either a
		// freed slot or a released statement ends the loop.
		while (serverStatements.size() >= poolSizeMap.get(serverKey) && serverStatements.stream().noneMatch(isState(State.AVAILABLE)))
		{
			if (statementTimeout.isZero() || statementTimeout.isNegative())
			{
				// wait indefinitely
				final ServerKey key = ServerKey.get(hiveConfiguration);
				try
				{
					debug("POOL WAIT INDEFINITELY START");
					key.wait();
					debug("POOL WAIT INDEFINITELY END");
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					Thread.currentThread().interrupt();
					throw (ConnectionPoolTimeoutException) new ConnectionPoolTimeoutException().initCause(e);
				}
			}
			else
			{
				try
				{
					debug("POOL WAIT ");
					serverKey.wait(statementTimeout.toMillis());
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw (ConnectionPoolTimeoutException) new ConnectionPoolTimeoutException().initCause(e);
				}
				// Elapsed time is measured from before the first wait, so repeated notifications
				// do not reset the deadline. For example, with a 30 s timeout, a wakeup at 10 s
				// that finds the pool still full waits again, and a wakeup at or after 30 s
				// throws.
				long now = System.currentTimeMillis();
				if (now - start < statementTimeout.toMillis())
				{
					debug("POOL NOTIFIED ");
					continue;
				}
				else
				{
					throw new ConnectionPoolTimeoutException();
				}
			}
		}
	}

	@VisibleForTesting
	Map<ConnectionKey, Collection<T>> getPool()
	{
		return connectionStatementMap.asMap();
	}

	@VisibleForTesting
	int getPoolSizeForConnection(HiveConfiguration hiveConfiguration)
	{
		return connectionStatementMap.get(ConnectionKey.get(hiveConfiguration)).size();
	}

	@VisibleForTesting
	int getPoolSizeForServer(HiveConfiguration hiveConfiguration)
	{
		return serverStatementMap.get(ServerKey.get(hiveConfiguration)).size();
	}

	@VisibleForTesting
	int getPoolServerCount()
	{
		return serverStatementMap.keySet().size();
	}

	@VisibleForTesting
	int getPoolConnectionCount()
	{
		return connectionStatementMap.keySet().size();
	}

	/**
	 * Release stmt. Unless forced, the server pool is above its size, or stmt was marked for removal,
	 * it is marked available; otherwise it is removed from the pool and its connection closed.
	 * Waiting threads of the server are notified.
	 */
	public void close(final PooledStatement stmt, boolean force)
	{
		if (stmt == null)
		{
			return;
		}
		
		// Resource cleanup
		final ServerKey serverKey = stmt.getServerKey();
		synchronized (serverKey)
		{
			debug("POOL CLOSE STATEMENT %s %b", stmt, force);

			// check resize policy
			boolean resized = poolSizeMap.get(serverKey) != null && serverStatementMap.get(serverKey).size() > poolSizeMap.get(serverKey);
			// When a resize shrank the pool below its current count, released statements are
			// closed instead of reused, until the count fits. For example, with 5 statements
			// shrunk to 3 and only one AVAILABLE, resize closes that one, and the next USED
			// statement released is closed as well.
			if (resized)
			{
				debug("POOL CLOSE STATEMENT RESIZE %s", stmt);
			}
			if (!force && !resized && State.REMOVED != stmt.getState())
			{
				// free up the statement for reuse
				stmt.setState(State.AVAILABLE);
			}
			else
			{
				// forced, resized or marked for removal: close this statement 
				debug("POOL CLOSE FORCE %s", stmt);
				removeFromPool(stmt);
				stmt.closeStatementAndConnection();
			}
			// finally notify waiting threads for this server
			serverKey.notifyAll();
		}
	}

	/**
	 * Close the Statement Pool, all statements inside are closed; statements still in use are logged.
	 */
	public void close()
	{
		// Set before closing, so getStatement calls made during or after the close are rejected.
		this.closed = true;
		debug("POOL CLOSE %s", this);
		forEachStatementSynchronized(s -> {
			debug("POOL CLOSE %s", s);
			if (State.USED == s.getState())
			{
				logger.warning("Statement still in USE at close: " + s);
			}
			s.close(true);
		});
	}
	
	public boolean isClosed()
	{
		return this.closed;
	}
	/**
	 * Mark the statements of the server for removal.
	 * @param hiveConfiguration
	 */
	public void close(final HiveConfiguration hiveConfiguration)
	{
		// Statements are only marked; close(stmt, false) later sees REMOVED and closes them
		// instead of making them AVAILABLE. The scope is the whole server (host and port), not one
		// connection.
		forEachStatementSynchronized(hiveConfiguration, s -> {
			debug("POOL SOFT CLOSE %s", s);
			if (State.USED == s.getState())
			{
				logger.warning("Statement still in USE at close: " + s);
			}
			s.markForRemove();
		});
	}

	protected void forEachStatementSynchronized(final HiveConfiguration hiveConfiguration, Consumer<T> function)
	{
		final ServerKey key = ServerKey.get(hiveConfiguration);
		synchronized (key)
		{
			serverStatementMap.get(key).forEach(function::accept);
		}
	}

	protected void forEachStatementSynchronized(Consumer<T> function)
	{
		// The key set is copied, so servers added concurrently do not break the iteration. Each
		// server is locked separately, so the pass is not atomic across servers.
		Lists.newArrayList(serverStatementMap.keySet()).forEach(key -> {
			synchronized (key)
			{
				serverStatementMap.get(key).forEach(function::accept);
			}
		});
	}

	/**
	 * Iterate over all statements, not thread safe
	 * @param function
	 */
	protected void forEachStatement(Consumer<T> function)
	{
		Lists.newArrayList(serverStatementMap.keySet())
			.forEach(key -> serverStatementMap.get(key).forEach(function::accept));
	}

	protected Predicate<T> isState(State state)
	{
		// A statement whose state is null never matches.
		return stmt -> state.equals(stmt.getState());
	}

	@Override
	public String toString()
	{
		return "[" + connectionStatementMap.asMap().entrySet().stream()
			.map(e -> e.getKey() + ": " + e.getValue())
			.collect(Collectors.joining(System.lineSeparator())) + "]";
	}

	public static void debug(String message, Object... params)
	{
		if (debug)
		{
			System.out.println("[" + Thread.currentThread().getName() + "] " + String.format(message, params));
			if (debugLogger != null)
			{
				debugLogger.finer(String.format(message, params));
			}
		}
	}

	public static class HiveException extends SQLException
	{
		private static final long serialVersionUID = -3917219613455408606L;

		public HiveException(String message)
		{
			super(message);
		}

		public HiveException() {
			super();
		}

		public HiveException(Throwable t) {
			super(t);
		}

		public HiveException(String message, Exception e) {
			super(message, e);
		}
	}

	public static class HiveDriverException extends HiveException
	{
		private static final long serialVersionUID = 7504031247624158396L;

		public HiveDriverException(String message)
		{
			super(message);
		}

		public HiveDriverException(String message, Exception e) {
			super(message, e);
		}
	}

	public static class HiveClusterReportException extends HiveException
	{
		private static final long serialVersionUID = -6549237833567366837L;

		public HiveClusterReportException(Exception e) {
			super(e);
		}
	}

	public static class ConnectionPoolTimeoutException extends HiveException
	{
		private static final long serialVersionUID = 7162126046561734648L;
	}

	static class ConnectionKey
	{
		private final HiveConfiguration hiveConfiguration;
		private final ProxyConnectionFields optionalObsavoProxyAttrs;
		private final int hashCode;

		/**
		 * A strong interner keeps every distinct key it has seen for the life of the class.
		 */
		private static Interner<ConnectionKey> interner = Interners.newStrongInterner();

		ConnectionKey(HiveConfiguration hiveConfiguration)
		{
			Objects.requireNonNull(hiveConfiguration);
			this.hiveConfiguration = hiveConfiguration;

			// Stays null when no proxy is used or it has no attributes, so such keys compare
			// equal on this field.
			this.optionalObsavoProxyAttrs = hiveConfiguration.isShouldUseObsavoProxy() ? hiveConfiguration.getProxyAttrs() : null;

			//hive server host is already a unique key
			hashCode = hiveConfiguration.getHiveServerHostAndPort().hashCode();
		}

		static ConnectionKey get(HiveConfiguration hiveConfiguration)
		{
			return interner.intern(new ConnectionKey(hiveConfiguration));
		}

		@Override
		public int hashCode()
		{
			return hashCode;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			ConnectionKey other = (ConnectionKey) obj;
			HiveConfiguration entry = hiveConfiguration;
			HiveConfiguration otherEntry = other.hiveConfiguration;
			return Objects.equals(optionalObsavoProxyAttrs, other.optionalObsavoProxyAttrs) &&
					entry.equals(otherEntry) &&
				Objects.equals(hiveConfiguration.getImpersonatedUser(), other.hiveConfiguration.getImpersonatedUser());
		}
	}

	/**
	 * Identifies a hive server by its host and port
	 */
	static class ServerKey
	{
		private final int hashCode;
		private final String key;
		private final HiveConfiguration hiveConfiguration;

		/**
		 * Interning makes every ServerKey for the same host and port the same object. The pool
		 * synchronizes, waits and notifies on that object, so a second instance would give a
		 * separate monitor and waiters would never be woken.
		 */
		private static Interner<ServerKey> interner = Interners.newStrongInterner();

		private ServerKey(HiveConfiguration hiveConfiguration)
		{
			Objects.requireNonNull(hiveConfiguration);
			this.key = hiveConfiguration.getHiveServerHostAndPort();
			this.hashCode = key.hashCode();
			this.hiveConfiguration = hiveConfiguration;
		}

		static ServerKey get(HiveConfiguration hiveConfiguration)
		{
			return interner.intern(new ServerKey(hiveConfiguration));
		}

		@SuppressWarnings("unused")
		private HiveConfiguration getHiveConfiguration()
		{
			return hiveConfiguration;
		}

		@Override
		public int hashCode()
		{
			return hashCode;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			ServerKey other = (ServerKey) obj;
			return key.equals(other.key);
		}

		@Override
		public String toString()
		{
			return key;
		}
	}
	
	public abstract int getPoolSize(final HiveConfiguration hiveConfiguration);

	/**
	 * A zero or negative timeout makes waitForAvailable wait with no limit.
	 */
	public abstract Duration getPoolTimeout(final HiveConfiguration hiveConfiguration);
	
}
