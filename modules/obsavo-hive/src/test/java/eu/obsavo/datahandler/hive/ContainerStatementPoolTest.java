/*
 * Runs the container statement pool against an H2 TCP server on a free loopback port, reached
 * through PrefixDriver, which strips a leading prefix from the pool's connection strings and hands
 * the rest to H2's own driver. The server, the shared logger and the driver are set up once for
 * the class, while each test gets a new pool that is closed afterwards. The configurations built
 * by h2 differ only in impersonated user, size and wait, so the user separates connections while
 * all of them share one server and its capacity. Tests follow each statement through getState,
 * isClosed and the per-server and per-connection counts, and use H2's SESSION_ID() to tell whether
 * two statements share one database session.
 */
package eu.obsavo.datahandler.hive;

import static eu.obsavo.datahandler.hive.JdbcConnectionToolsTest.configuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.datahandler.hive.PooledStatement.State;
import eu.obsavo.datahandler.hive.StatementPool.ConnectionPoolTimeoutException;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The container statement pool against a real database server on loopback (H2 in server mode), reached
 * through a connection string of the program's form, as a Hive driver would be.
 */
class ContainerStatementPoolTest {

	/**
	 * Started with port 0, so h2 must read the real port from here rather than use a fixed number.
	 */
	private static Server server;
	/**
	 * Kept so the very instance that was registered can be deregistered after the last test.
	 */
	private static Driver prefixDriver;
	private ContainerStatementPool pool;

	@BeforeAll
	static void startServer() throws SQLException {
		// The pool, statement and tools classes all log through static loggers, which must be set
		// before any pool is used.
		Logger logger = Logger.getLogger("test");
		StatementPool.setLogger(logger);
		PooledStatement.setLogger(logger);
		JdbcConnectionTools.setLogger(logger);
		// "-ifNotExists" lets a remote client create a database that does not exist yet, which the
		// next connection relies on.
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		// the first connection creates the database and its user
		DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:pool;DB_CLOSE_DELAY=-1", "sa", "").close();
		prefixDriver = new PrefixDriver("obsavo_h2_");
		DriverManager.registerDriver(prefixDriver);
	}

	@AfterAll
	static void stopServer() throws SQLException {
		// DriverManager is JVM-wide, so without this the driver would stay registered for the test
		// classes that run later.
		DriverManager.deregisterDriver(prefixDriver);
		server.stop();
	}

	@BeforeEach
	void createPool() {
		pool = new ContainerStatementPool();
	}

	@AfterEach
	void closePool() {
		// In closedPoolClosesItsStatementsAndRefusesNewOnes this is the pool's second close.
		pool.close();
	}

	/**
	 * A connection's configuration for the local server; the impersonated user tells connections apart.
	 */
	private static HiveConfiguration h2(String user, int poolSize, Duration timeout) {
		// The base configuration keeps an empty password, which matches the "sa" user the first
		// connection created.
		HiveConfiguration conf = configuration("localhost", server.getPort());
		conf.setConnectionStringPrefix("h2_");
		conf.setConnectionStringTag("h2:tcp");
		conf.setHiveDB("mem:pool");
		conf.setHiveURLPostfix("DB_CLOSE_DELAY=-1");
		conf.setHiveUsername("sa");
		// Without security the user is left out of equality but still gives a separate connection
		// key, so each user has its own statements on the same server.
		conf.setImpersonatedUser(user);
		conf.setContainerPoolSize(poolSize);
		conf.setContainerPoolTimeout(timeout);
		return conf;
	}

	private static HiveConfiguration h2(String user, int poolSize) {
		// Ten seconds is long enough that tests not about waiting never reach the timeout.
		return h2(user, poolSize, Duration.ofSeconds(10));
	}

	/**
	 * Equal session ids mean the same underlying database connection, which is how the tests tell
	 * reuse apart from a new connection.
	 */
	private static int sessionOf(PooledStatement statement) throws SQLException {
		ResultSet rs = statement.executeQuery("SELECT SESSION_ID()");
		rs.next();
		int session = rs.getInt(1);
		rs.close();
		return session;
	}

	@Test
	void queryResultGivesItsStatementBackForReuse() throws Exception {
		HiveConfiguration conf = h2("alice", 2);
		PooledStatement statement = pool.getStatement(conf);
		ResultSet rs = statement.executeQuery("SELECT SESSION_ID()");
		assertTrue(rs.next());
		int session = rs.getInt(1);
		// While the result set is open, the statement stays USED.
		assertEquals(State.USED, statement.getState());

		// Closing the result set through closeRes, wrapped in a SecureResultSet, is what returns
		// the statement to AVAILABLE.
		JdbcConnectionTools.closeRes(new SecureResultSet(null, getClass().getClassLoader(), rs));

		assertEquals(State.AVAILABLE, statement.getState());
		PooledStatement again = pool.getStatement(conf);
		assertSame(statement, again);
		assertEquals(session, sessionOf(again));
		// There is room for two, but only one statement was ever created because the second
		// request reused the first.
		assertEquals(1, pool.getPoolSizeForServer(conf));
	}

	@Test
	void fullPoolTimesOutOrWaitsForAStatement() throws Exception {
		HiveConfiguration conf = h2("alice", 1, Duration.ofMillis(300));
		PooledStatement first = pool.getStatement(conf);

		long start = System.currentTimeMillis();
		assertThrows(ConnectionPoolTimeoutException.class, () -> pool.getStatement(conf));
		// The elapsed time shows the call really waited the full 300 ms before throwing.
		assertTrue(System.currentTimeMillis() - start >= 300);

		// a waiting caller gets the statement given back
		Future<PooledStatement> waiting = CompletableFuture.supplyAsync(() -> get(h2("alice", 1)));
		// The pause gives the other thread time to enter its wait, so isDone being false shows
		// that it is blocked.
		Thread.sleep(200);
		assertFalse(waiting.isDone());
		first.close();
		assertSame(first, waiting.get(5, TimeUnit.SECONDS));

		// or a new one when the pool grows
		waiting = CompletableFuture.supplyAsync(() -> get(h2("alice", 1)));
		Thread.sleep(200);
		// The first statement now belongs to the finished waiter and is still USED, so only the
		// extra slot lets this waiter through.
		pool.resize(conf, 2);
		assertNotSame(first, waiting.get(5, TimeUnit.SECONDS));
		assertEquals(2, pool.getPoolSizeForServer(conf));
	}

	/**
	 * supplyAsync takes a Supplier, which cannot throw the checked SQLException, so the exception
	 * is wrapped.
	 */
	private PooledStatement get(HiveConfiguration conf) {
		try {
			return pool.getStatement(conf);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void fullServerReplacesAnAvailableStatementOfAnotherConnection() throws SQLException {
		HiveConfiguration alice = h2("alice", 1);
		HiveConfiguration bob = h2("bob", 1);
		PooledStatement forAlice = pool.getStatement(alice);
		forAlice.close();

		// Both connections allow one statement on the same server, so the other connection's
		// available statement is removed and closed to make room instead of waiting.
		PooledStatement forBob = pool.getStatement(bob);

		assertNotSame(forAlice, forBob);
		assertEquals(State.REMOVED, forAlice.getState());
		assertTrue(forAlice.isClosed());
		assertEquals(0, pool.getPoolSizeForConnection(alice));
		assertEquals(1, pool.getPoolSizeForServer(bob));
	}

	@Test
	void newStatementReplacesTheAvailableOne() throws SQLException {
		HiveConfiguration conf = h2("alice", 2);
		PooledStatement old = pool.getStatement(conf);
		int oldSession = sessionOf(old);
		old.close();

		// Even with room for two, the available statement is replaced rather than kept, so the
		// connection count stays at 1.
		PooledStatement fresh = pool.getNewStatement(conf);

		assertNotSame(old, fresh);
		assertEquals(State.REMOVED, old.getState());
		assertTrue(oldSession != sessionOf(fresh));
		assertEquals(1, pool.getPoolSizeForConnection(conf));
	}

	@Test
	void brokenStatementIsNotReused() throws SQLException {
		HiveConfiguration conf = h2("alice", 2);
		PooledStatement statement = pool.getStatement(conf);
		assertThrows(SQLException.class, () -> statement.execute("SELECT * FROM NO_SUCH_TABLE"));
		assertEquals(State.ERROR, statement.getState());

		// A statement in ERROR is removed and closed when it is given back, not returned for
		// reuse.
		statement.close();

		assertEquals(State.REMOVED, statement.getState());
		assertTrue(statement.isClosed());
		assertNotSame(statement, pool.getStatement(conf));
		assertEquals(1, pool.getPoolSizeForServer(conf));
	}

	@Test
	void failedConnectLeavesNothingInThePool() throws SQLException {
		HiveConfiguration wrong = h2("alice", 2);
		wrong.setHivePassword("wrong");
		assertThrows(SQLException.class, () -> pool.getStatement(wrong));
		// The failed connect leaves no statement counted for the server.
		assertEquals(0, pool.getPoolSizeForServer(wrong));

		assertEquals(State.USED, pool.getStatement(h2("alice", 2)).getState());
	}

	@Test
	void shrinkingClosesAvailableNowAndUsedOnesWhenGivenBack() throws SQLException {
		HiveConfiguration conf = h2("alice", 3);
		PooledStatement s1 = pool.getStatement(conf);
		PooledStatement s2 = pool.getStatement(conf);
		PooledStatement s3 = pool.getStatement(conf);
		s1.close();

		// Available statements are removed at once; the two USED ones remain, so the count of 2 is
		// above the new size of 1.
		pool.resize(conf, 1);
		assertEquals(State.REMOVED, s1.getState());
		assertEquals(2, pool.getPoolSizeForServer(conf));

		// s2 is given back while the count (2) is still above the size (1), so it is closed; s3
		// comes back when the count is 1 and is kept.
		s2.close();
		assertTrue(s2.isClosed());
		s3.close();
		assertEquals(State.AVAILABLE, s3.getState());
		assertEquals(1, pool.getPoolSizeForServer(conf));
	}

	@Test
	void releaseFreesAvailableStatementsFirst() throws Exception {
		HiveConfiguration conf = h2("alice", 4);
		PooledStatement earlier = pool.getStatement(conf);
		PooledStatement later = pool.getStatement(conf);
		PooledStatement busy = pool.getStatement(conf);
		PooledStatement neverRun = pool.getStatement(conf);
		earlier.execute("SELECT 1");
		// The pause makes the last run of later strictly after that of earlier, even though later
		// is given back first.
		Thread.sleep(5);
		later.execute("SELECT 1");
		busy.execute("SELECT 1");
		later.close();
		earlier.close();

		// The one freed statement is earlier, the available one with the older run, not the one
		// returned first.
		pool.release(conf);
		assertEquals(State.REMOVED, earlier.getState());
		assertEquals(State.AVAILABLE, later.getState());

		// Three are asked for, yet only later and busy become REMOVED, and neverRun, taken but
		// never run, stays USED.
		pool.release(conf, 3);
		assertEquals(State.REMOVED, later.getState());
		assertEquals(State.REMOVED, busy.getState());
		assertEquals(State.USED, neverRun.getState());
		// busy is marked REMOVED but stays open while in use; it is only closed when given back.
		assertFalse(busy.isClosed());

		busy.close();
		assertTrue(busy.isClosed());
		assertEquals(1, pool.getPoolSizeForServer(conf));
		// The value is the number released, here the one remaining statement, neverRun.
		assertEquals(1, pool.releaseAll(conf));
	}

	@Test
	void idleStatementsAreClosed() throws Exception {
		HiveConfiguration conf = h2("alice", 2);
		conf.setContainerIdleTime(Duration.ofMillis(100));
		PooledStatement idle = pool.getStatement(conf);
		PooledStatement used = pool.getStatement(conf);
		idle.close();

		long deadline = System.currentTimeMillis() + 5000;
		// Idle closing happens in the background, so the count is polled for up to five seconds.
		while (pool.getPoolSizeForServer(conf) > 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(State.REMOVED, idle.getState());
		assertTrue(idle.isClosed());
		assertEquals(State.USED, used.getState());
		assertEquals(1, pool.getPoolSizeForServer(conf));
	}

	@Test
	void closedPoolClosesItsStatementsAndRefusesNewOnes() throws SQLException {
		HiveConfiguration conf = h2("alice", 2);
		PooledStatement used = pool.getStatement(conf);
		// Closing the pool closes even a statement that is still USED.
		pool.close();
		assertTrue(used.isClosed());
		assertThrows(IllegalStateException.class, () -> pool.getStatement(conf));
	}
}
