// Stand-in for the host application: gives the service that runs parallel operator tasks.
package com.solrevex.studio.concurrency.internal;

public enum ConcurrencyExecutionServiceProvider {

	INSTANCE;

	private final ConcurrencyExecutionService service = new ConcurrencyExecutionService();

	public ConcurrencyExecutionService getService() {
		return service;
	}
}
