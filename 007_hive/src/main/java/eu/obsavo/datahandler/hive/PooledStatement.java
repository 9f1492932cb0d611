package eu.obsavo.datahandler.hive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * POOLED STATEMENT
 *
 * A JDBC statement on its own server connection, as a {@link StatementPool} hands it out and takes
 * it back. The connection is opened lazily by {@link #connect()} and kept while the statement is
 * recycled; closing gives the statement back to its pool, or closes the connection when the
 * statement has no pool.
 *
 * Life cycle: AVAILABLE (idle, may be handed out) - USED (handed out) - back to AVAILABLE on release;
 * ERROR after a failure (never reused), REMOVED once marked for removal or closed for good.
 */
public abstract class PooledStatement implements AutoCloseable
{
	public enum State
	{
		AVAILABLE, USED, ERROR, REMOVED
	}

	/**
	 * Must be set before a connect fails or hive parameters are set, since those use it without a
	 * null check.
	 */
	static Logger logger; // will be set with setLogger() method

	private static final AtomicInteger idCounter = new AtomicInteger();

	/**
	 * Hive engine used instead of Tez when the configuration asks for the override.
	 */
	private static final String EXECUTION_ENGINE_OVERRIDE = "mr";

	private final int id = idCounter.incrementAndGet();
	/**
	 * Null for a statement created outside a pool. Outside a pool, or in a pool that does not pool,
	 * the statement is closed for good on every close.
	 */
	private final StatementPool<?> pool;
	private final HiveConfiguration hiveConfiguration;
	private final StatementPool.ConnectionKey connectionKey;
	private final StatementPool.ServerKey serverKey;

	private volatile State state = State.AVAILABLE;
	private volatile Connection connection;
	private volatile Statement statement;

	/**
	 * Times in milliseconds; 0 means never. The idle check and release ordering read them.
	 */
	private final long started = System.currentTimeMillis();
	private volatile long closed;
	private volatile long lastExecutionStarted;
	private volatile long lastExecutionFinished;

	protected PooledStatement(StatementPool<?> pool, HiveConfiguration hiveConfiguration)
	{
		this.pool = pool;
		this.hiveConfiguration = hiveConfiguration;
		this.connectionKey = StatementPool.ConnectionKey.get(hiveConfiguration);
		this.serverKey = StatementPool.ServerKey.get(hiveConfiguration);
	}

	public static void setLogger(Logger logger)
	{
		PooledStatement.logger = logger;
	}

	/**
	 * Opens the server connection and its statement, unless already open. On failure the statement
	 * is left in ERROR state with nothing open.
	 */
	public void connect() throws SQLException
	{
		if (statement != null)
		{
			return;
		}
		// The driver is looked up with the custom JDBC class loader as context class loader, if any.
		final Thread thread = Thread.currentThread();
		final ClassLoader contextClassLoader = thread.getContextClassLoader();
		if (hiveConfiguration.getJdbcClassLoader() != null)
		{
			thread.setContextClassLoader(hiveConfiguration.getJdbcClassLoader());
		}
		try
		{
			Map<String, String> hiveOptions = new LinkedHashMap<>();
			if (hiveConfiguration.isExecutionEngineOverrideNeeded())
			{
				hiveOptions.put("hive.execution.engine", EXECUTION_ENGINE_OVERRIDE);
			}
			final String url = JdbcConnectionTools.getConnectionString(hiveOptions, hiveConfiguration);
			if (hiveConfiguration.getConnectionTimeout() != null)
			{
				DriverManager.setLoginTimeout((int) hiveConfiguration.getConnectionTimeout().getSeconds());
			}
			// With Kerberos the subject authenticates; otherwise the user name and password do.
			connection = hiveConfiguration.isKerberosSecurityEnabledForHive()
					? DriverManager.getConnection(url)
					: DriverManager.getConnection(url, hiveConfiguration.getHiveUsername(), hiveConfiguration.getHivePassword());
			statement = connection.createStatement();
		}
		catch (SQLException | RuntimeException e)
		{
			setState(State.ERROR);
			logger.severe(String.format("Could not connect statement %s: %s", this, e.getMessage()));
			closeQuietly();
			throw e;
		}
		finally
		{
			thread.setContextClassLoader(contextClassLoader);
		}
	}

	public boolean execute(String sql) throws SQLException
	{
		lastExecutionStarted = System.currentTimeMillis();
		try
		{
			return getConnectedStatement().execute(sql);
		}
		finally
		{
			lastExecutionFinished = System.currentTimeMillis();
		}
	}

	/**
	 * The result set knows this statement, so {@link JdbcConnectionTools#closeRes(ResultSet)} gives
	 * the statement back when the result set is done.
	 */
	public ResultSet executeQuery(String sql) throws SQLException
	{
		lastExecutionStarted = System.currentTimeMillis();
		try
		{
			final Statement stmt = getConnectedStatement();
			return PooledStatementResultSet.wrap(this, stmt, stmt.executeQuery(sql));
		}
		finally
		{
			lastExecutionFinished = System.currentTimeMillis();
		}
	}

	/**
	 * Runs "SET key=value" for each entry, logging each with the given prefix. A null map sets
	 * nothing.
	 */
	public void setHiveParams(String logPrefix, Map<String, String> hiveParams) throws SQLException
	{
		if (hiveParams == null)
		{
			return;
		}
		for (Map.Entry<String, String> e : hiveParams.entrySet())
		{
			final String setStatement = "SET " + e.getKey() + "=" + e.getValue();
			logger.finer(logPrefix + setStatement);
			execute(setStatement);
		}
	}

	public void cancel() throws SQLException
	{
		getConnectedStatement().cancel();
	}

	/**
	 * Whether the JDBC statement is closed or was never opened.
	 */
	public boolean isClosed() throws SQLException
	{
		final Statement stmt = statement;
		return stmt == null || stmt.isClosed();
	}

	/**
	 * Gives the statement back to its pool, see {@link #close(boolean)}.
	 */
	@Override
	public void close()
	{
		close(false);
	}

	/**
	 * Gives the statement back to its pool for reuse, or with force closes it for good. A statement
	 * in ERROR state is always closed for good, and so is one not in a pool.
	 */
	public void close(boolean force)
	{
		closed = System.currentTimeMillis();
		if (!isInPool())
		{
			closeStatementAndConnection();
		}
		else
		{
			pool.close(this, force || State.ERROR == state);
		}
	}

	/**
	 * Closes the JDBC statement and connection; the statement is REMOVED afterwards.
	 */
	public void closeStatementAndConnection()
	{
		setState(State.REMOVED);
		closeQuietly();
	}

	private void closeQuietly()
	{
		final Statement stmt = statement;
		final Connection conn = connection;
		statement = null;
		connection = null;
		JdbcConnectionTools.closeStmt(stmt);
		JdbcConnectionTools.closeConnection(conn);
	}

	/**
	 * The pool closes a REMOVED statement when it is given back instead of making it AVAILABLE.
	 */
	public void markForRemove()
	{
		setState(State.REMOVED);
	}

	/**
	 * Frees the server resources: an AVAILABLE statement is closed now, any other one is marked and
	 * closed when it is given back.
	 */
	public void release()
	{
		if (State.AVAILABLE == state)
		{
			close(true);
		}
		else
		{
			markForRemove();
		}
	}

	private Statement getConnectedStatement() throws SQLException
	{
		final Statement stmt = statement;
		if (stmt == null)
		{
			throw new SQLException("Statement " + this + " is not connected");
		}
		return stmt;
	}

	/**
	 * The JDBC statement, null while not connected.
	 */
	public Statement getStatement()
	{
		return statement;
	}

	public boolean isInPool()
	{
		return pool != null && pool.usePool();
	}

	public int getId()
	{
		return id;
	}

	public State getState()
	{
		return state;
	}

	public void setState(State state)
	{
		this.state = state;
	}

	public HiveConfiguration getHiveConfiguration()
	{
		return hiveConfiguration;
	}

	StatementPool.ConnectionKey getConnectionKey()
	{
		return connectionKey;
	}

	StatementPool.ServerKey getServerKey()
	{
		return serverKey;
	}

	public long getStarted()
	{
		return started;
	}

	public long getClosed()
	{
		return closed;
	}

	public long getLastExecutionStarted()
	{
		return lastExecutionStarted;
	}

	public long getLastExecutionFinished()
	{
		return lastExecutionFinished;
	}

	@Override
	public String toString()
	{
		return id + "[" + state + " " + serverKey + "]";
	}

	/**
	 * A result set of a pooled statement: it behaves as the driver's result set and also tells which
	 * pooled statement produced it. getStatement() answers the JDBC statement even after close, so
	 * closing code can still find the statement to give back.
	 */
	public interface PooledStatementResultSet extends ResultSet
	{
		PooledStatement getPooledStatement();

		static ResultSet wrap(PooledStatement pooledStatement, Statement statement, ResultSet resultSet)
		{
			if (resultSet == null)
			{
				return null;
			}
			return (ResultSet) Proxy.newProxyInstance(PooledStatementResultSet.class.getClassLoader(),
				new Class<?>[] { PooledStatementResultSet.class },
				(proxy, method, args) -> {
					switch (method.getName())
					{
					case "getPooledStatement":
						return pooledStatement;
					case "getStatement":
						return statement;
					case "equals":
						return proxy == args[0];
					default:
						break;
					}
					try
					{
						return method.invoke(resultSet, args);
					}
					catch (InvocationTargetException e)
					{
						throw e.getCause();
					}
				});
		}
	}
}
