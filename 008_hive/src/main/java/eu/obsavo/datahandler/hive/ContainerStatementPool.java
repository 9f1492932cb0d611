package eu.obsavo.datahandler.hive;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import eu.obsavo.SystemProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Manages pools of statements for {@link HiveConfiguration}s used by containers.
 * Idle statements are closed periodically by an {@link IdleCheckThread}.
 */
public class ContainerStatementPool extends StatementPool<ContainerStatementPool.ContainerStatement> {
	/**
	 * Whether the statement pool is used. Cannot be changed during runtime!
	 */
	private static final boolean usePool = SystemProperties.getBoolean("obsavo.connection.pool.container", true);

	/**
	 * The idle check starts 1 s after construction and then runs 1 s after each previous run has
	 * ended.
	 */
	public final static Duration IDLE_CHECK_INTERVAL = Duration.ofSeconds(1);

	/**
	 * Service to run the idle check.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Extends the {@link PooledStatement}, adds error handling.
	 */
	public static class ContainerStatement extends PooledStatement {
		public ContainerStatement(StatementPool<ContainerStatement> pool, HiveConfiguration hiveConfiguration) {
			super(pool, hiveConfiguration);
		}

		@Override
		public String toString() {
			return "C-" + super.toString();
		}

		@Override
		public boolean execute(String sql) throws SQLException {
			try {
				return super.execute(sql);
			} catch (Throwable t) {
				// The statement state is updated before the original throwable is rethrown
				// unchanged, so callers still see the same error.
				processError(t);
				throw t;
			}
		}

		@Override
		public ResultSet executeQuery(String sql) throws SQLException {
			try {
				return super.executeQuery(sql);
			} catch (Throwable t) {
				processError(t);
				throw t;
			}
		}

		// do not close statements in these cases
		private static final String[] DO_NOT_CLOSE_MESSAGES = new String[] {
				"Query was cancelled",
				"Error while compiling statement"
		};

		private void processError(Throwable t) {
			boolean close = true;
			if (t instanceof SQLException) {
				SQLException e = (SQLException) t;
				if (e.getMessage() != null) {
					// A null message keeps close true. Only an SQLException whose message starts
					// with one of the prefixes above keeps the statement usable; any other
					// throwable marks it ERROR.
					close = !Stream.of(DO_NOT_CLOSE_MESSAGES).anyMatch(e.getMessage()::startsWith);
				}
			}
			if (close) {
				logger.fine(String.format("Closing statement %s because of error: %s",
						this,
						t.toString()));
				this.setState(State.ERROR);
			}
		}
	}

	public ContainerStatementPool() {
		// Runs until close() shuts the executor down. A slow run pushes the next one back instead
		// of overlapping it.
		this.scheduledExecutorService.scheduleWithFixedDelay(
			new IdleCheckThread(this),
			IDLE_CHECK_INTERVAL.toMillis(),
			IDLE_CHECK_INTERVAL.toMillis(),
			TimeUnit.MILLISECONDS);
	}

	@Override
	public int getPoolSize(HiveConfiguration hiveConfiguration) {
		return hiveConfiguration.getContainerPoolSize();
	}

	@Override
	public Duration getPoolTimeout(HiveConfiguration hiveConfiguration) {
		return hiveConfiguration.getContainerPoolTimeout();
	}

	@Override
	public ContainerStatement createStatement(HiveConfiguration hiveConfiguration) {
		return new ContainerStatement(this, hiveConfiguration);
	}

	@Override
	protected boolean usePool() {
		return usePool;
	}

	@Override
	public ContainerStatement getStatement(HiveConfiguration hiveConfiguration) throws SQLException {
		ContainerStatement s = super.getStatement(hiveConfiguration);
		return s;
	}

	@Override
	public void close() {
		// Stops the idle check before super.close() so no new run walks the pool while it is being
		// torn down. A run already in progress is interrupted, not awaited.
		this.scheduledExecutorService.shutdownNow();
		super.close();
	}

	/**
	 * Closes the available statements and marks the used ones for removal.
	 *
	 * @return the number of used statements
	 */
	public int releaseAll(HiveConfiguration hiveConfiguration) {
		// A counter the lambda can update; a plain local int cannot be changed from inside it.
		AtomicInteger usedCount = new AtomicInteger(0);
		forEachStatementSynchronized(
			hiveConfiguration,
			s -> {
				switch (s.getState()) {
				case AVAILABLE:
					s.close(true);
					break;
				case USED:
					usedCount.incrementAndGet();
					// Statements in use are only marked, never closed under the caller, and are
					// counted in the return value.
					s.markForRemove();
					break;
				default:
					// do nothing
				}
			}
		);
		return usedCount.get();
	}

	/**
	 * Releases one statement, see {@link #release(HiveConfiguration, int)}.
	 */
	public void release(HiveConfiguration hiveConfiguration) {
		release(hiveConfiguration, 1);
	}

	/**
	 * The list order is the release priority: AVAILABLE before USED.
	 */
	private static final List<PooledStatement.State> releasableStatesOrdered = ImmutableList.of(PooledStatement.State.AVAILABLE, PooledStatement.State.USED);

	/**
	 * Releases at most 'count' statements that have been used at least once, available ones first,
	 * then the ones whose last execution finished earliest.
	 */
	public void release(HiveConfiguration hiveConfiguration, int count) {
		ServerKey key = ServerKey.get(hiveConfiguration);

		// The key's monitor is held for the whole stream, so the states read and the release calls
		// happen under one lock.
		synchronized (key) {
			// With count 2, available statements that finished at 100 and 50 and a used one that
			// finished at 10 are ordered 50, 100, 10, so only the two available ones are released.
			serverStatementMap.get(key).stream()
					.filter(s -> releasableStatesOrdered.contains(s.getState()))
					.filter(s -> s.getLastExecutionStarted() > 0)    // only statements that have been used at least once
					.sorted(
							Comparator
									.comparing(PooledStatement::getState, (o1, o2) -> Ordering.explicit(releasableStatesOrdered).compare(o1, o2))
									.thenComparingLong(PooledStatement::getLastExecutionFinished))
					.limit(count)
					.peek(s -> debug("POOL RELEASE %s", s))
					.forEach(PooledStatement::release);
		}
	}

	/**
	 * Idle check thread to close idle statements.
	 */
	private static class IdleCheckThread implements Runnable {
		private final ContainerStatementPool containerStatementPool;

		public IdleCheckThread(ContainerStatementPool pool) {
			this.containerStatementPool = pool;
		}

		@Override
		public void run() {
			if (!this.containerStatementPool.serverStatementMap.isEmpty()) {
				long now = System.currentTimeMillis();

				Set<ContainerStatement> toClose = new HashSet<>();

				this.containerStatementPool.forEachStatementSynchronized(s -> {
					long started = s.getStarted();
					long closed = s.getClosed();
					long lastExecutionStarted = s.getLastExecutionStarted();

					boolean close = false;
					// close statement if...
					switch (s.getState()) {
					case AVAILABLE:
						// An AVAILABLE statement with no close time is closed at the first check.
						// With a 60 s idle time, closed at 1,000,000 and now at 1,061,000, it
						// closes because 1,000,000 < 1,001,000.
						close = (closed == 0) ||    // never closed
								(closed < now - s.getHiveConfiguration().getContainerIdleTime().toMillis());
						break;

					case USED:
						// A used statement that never executed is only logged, never closed,
						// however old it is.
						if (lastExecutionStarted == 0) {     // never used
							if (started < now - s.getHiveConfiguration().getContainerIdleTime().toMillis()) {   // and its creation is older than IDLE timeout
								debug("POOL IDLE NEVER USED %s", s);
							}
						}
						break;

					default:
						break;
					}

					if (close) {
						// Marked under the lock, then closed after the loop so no close runs while
						// the pool lock is held.
						s.markForRemove();
						toClose.add(s);
					}
				});

				// close statement outside the lock
				for (ContainerStatement s : toClose) {
					debug("POOL CLOSE IDLE %s", s);
					s.close( true);
				}
			}
		}
	}
}
