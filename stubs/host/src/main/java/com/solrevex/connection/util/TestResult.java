// Stand-in for the host application: the outcome of a connection test, as an i18n key with arguments.
package com.solrevex.connection.util;

import java.util.Arrays;

public class TestResult {

	public enum ResultType {
		SUCCESS, FAILURE, NONE
	}

	private final ResultType type;
	private final String messageKey;
	private final Object[] arguments;

	public TestResult(ResultType type, String messageKey, Object... arguments) {
		this.type = type;
		this.messageKey = messageKey;
		this.arguments = arguments;
	}

	public static TestResult success(String messageKey) {
		return new TestResult(ResultType.SUCCESS, messageKey);
	}

	public static TestResult failure(String messageKey, Object... arguments) {
		return new TestResult(ResultType.FAILURE, messageKey, arguments);
	}

	public ResultType getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getArguments() {
		return arguments.clone();
	}

	@Override
	public String toString() {
		return type + ": " + messageKey + (arguments.length == 0 ? "" : " " + Arrays.toString(arguments));
	}
}
