package eu.obsavo.datahandler.hive;

import static eu.obsavo.datahandler.hive.JdbcConnectionToolsTest.configuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.datahandler.hive.PooledStatement.State;
import eu.obsavo.datahandler.hive.StatementPool.ConnectionPoolTimeoutException;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.logging.Logger;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The fast statement pool against a real database server on loopback (H2 in server mode), used the
 * way the Hive handler uses it for short commands: take a statement, run, give it back; after a
 * failure close it with force and run once more on a new statement.
 */
class FastStatementPoolTest {

	private static Server server;
	private static Driver prefixDriver;
	private FastStatementPool pool;

	@BeforeAll
	static void startServer() throws SQLException {
		Logger logger = Logger.getLogger("test");
		StatementPool.setLogger(logger);
		PooledStatement.setLogger(logger);
		JdbcConnectionTools.setLogger(logger);
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:fast;DB_CLOSE_DELAY=-1", "sa", "").close();
		prefixDriver = new PrefixDriver("obsavo_h2f_");
		DriverManager.registerDriver(prefixDriver);
	}

	@AfterAll
	static void stopServer() throws SQLException {
		DriverManager.deregisterDriver(prefixDriver);
		server.stop();
	}

	@BeforeEach
	void createPool() {
		pool = new FastStatementPool();
	}

	@AfterEach
	void closePool() {
		pool.close();
	}

	/**
	 * Fast pool settings small, container pool settings large: only the fast ones may count.
	 */
	private static HiveConfiguration h2(int fastSize, Duration fastTimeout) {
		HiveConfiguration conf = configuration("localhost", server.getPort());
		conf.setConnectionStringPrefix("h2f_");
		conf.setConnectionStringTag("h2:tcp");
		conf.setHiveDB("mem:fast");
		conf.setHiveURLPostfix("DB_CLOSE_DELAY=-1");
		conf.setHiveUsername("sa");
		conf.setFastPoolSize(fastSize);
		conf.setFastConnectionPoolTimeout(fastTimeout);
		conf.setContainerPoolSize(10);
		conf.setContainerPoolTimeout(Duration.ofSeconds(30));
		return conf;
	}

	private static int sessionOf(PooledStatement statement) throws SQLException {
		try (ResultSet rs = statement.executeQuery("SELECT SESSION_ID()")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void sizeAndWaitComeFromTheFastSettings() throws SQLException {
		HiveConfiguration conf = h2(1, Duration.ofMillis(300));
		FastStatementPool.FastStatement first = pool.getStatement(conf);
		first.execute("SELECT 1");

		long start = System.currentTimeMillis();
		assertThrows(ConnectionPoolTimeoutException.class, () -> pool.getStatement(conf));
		assertTrue(System.currentTimeMillis() - start < 10_000);

		first.close();
		assertEquals(first, pool.getStatement(conf));
	}

	@Test
	void failedStatementIsReplacedByAFreshConnection() throws SQLException {
		HiveConfiguration conf = h2(2, Duration.ofSeconds(5));
		FastStatementPool.FastStatement failed = pool.getStatement(conf);
		int session = sessionOf(failed);
		assertThrows(SQLException.class, () -> failed.executeQuery("SELECT * FROM NO_SUCH_TABLE"));

		// the handler's retry: force-close, then a new statement, then the usual close at the end
		failed.close(true);
		try (FastStatementPool.FastStatement retry = pool.getNewStatement(conf)) {
			assertNotEquals(session, sessionOf(retry));
		}
		failed.close();

		assertEquals(State.REMOVED, failed.getState());
		assertEquals(1, pool.getPoolSizeForServer(conf));
	}
}
