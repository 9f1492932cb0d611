// Stand-in for the host application: what a connection test runs on.
package com.solrevex.connection.util;

public class TestExecutionContext<T> {

	private final T subject;

	public TestExecutionContext(T subject) {
		this.subject = subject;
	}

	public T getSubject() {
		return subject;
	}
}
