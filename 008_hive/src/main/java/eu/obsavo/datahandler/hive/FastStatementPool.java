package eu.obsavo.datahandler.hive;

import eu.obsavo.SystemProperties;

import java.time.Duration;

/**
 * Manages pools of statements for the short Hive commands of {@link HiveConfiguration}s: metadata
 * queries, DDL, SET and SHOW. The pool size and the wait for a free statement come from the fast
 * pool settings of the configuration. A failed statement is not retried here: the caller closes it
 * with force and asks for a new one.
 */
public class FastStatementPool extends StatementPool<FastStatementPool.FastStatement> {
	/**
	 * Whether the statement pool is used. Cannot be changed during runtime!
	 */
	private static final boolean usePool = SystemProperties.getBoolean("obsavo.connection.pool.fast", true);

	/**
	 * A statement of the fast pool.
	 */
	public static class FastStatement extends PooledStatement {
		public FastStatement(StatementPool<FastStatement> pool, HiveConfiguration hiveConfiguration) {
			super(pool, hiveConfiguration);
		}

		@Override
		public String toString() {
			return "F-" + super.toString();
		}
	}

	@Override
	public int getPoolSize(HiveConfiguration hiveConfiguration) {
		return hiveConfiguration.getFastPoolSize();
	}

	@Override
	public Duration getPoolTimeout(HiveConfiguration hiveConfiguration) {
		return hiveConfiguration.getFastConnectionTimeout();
	}

	@Override
	public FastStatement createStatement(HiveConfiguration hiveConfiguration) {
		return new FastStatement(this, hiveConfiguration);
	}

	@Override
	protected boolean usePool() {
		return usePool;
	}
}
