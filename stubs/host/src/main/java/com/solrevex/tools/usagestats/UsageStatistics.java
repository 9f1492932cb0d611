// Stand-in for the host application: the usage statistics of the session (see ActionStatisticsCollector).
package com.solrevex.tools.usagestats;

public final class UsageStatistics {

	private static final UsageStatistics INSTANCE = new UsageStatistics();

	private final long sessionStart = System.currentTimeMillis();

	private UsageStatistics() {}

	public static UsageStatistics getInstance() {
		return INSTANCE;
	}

	public long getSessionStart() {
		return sessionStart;
	}
}
