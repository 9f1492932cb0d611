// Stand-in for the host application: the outcome of validating a connection: a type, an i18n key with arguments,
// and the error (i18n key or text) of each failing parameter by its full key "group.key".
package com.solrevex.connection.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValidationResult {

	public enum ResultType {
		SUCCESS, FAILURE, NONE
	}

	private final ResultType type;
	private final String messageKey;
	private final Map<String, String> parameterErrorMap;
	private final String[] arguments;

	private ValidationResult(ResultType type, String messageKey, Map<String, String> parameterErrorMap, String... arguments) {
		this.type = type;
		this.messageKey = messageKey;
		this.parameterErrorMap = new LinkedHashMap<>(parameterErrorMap);
		this.arguments = arguments;
	}

	public static ValidationResult success(String messageKey) {
		return new ValidationResult(ResultType.SUCCESS, messageKey, Collections.emptyMap());
	}

	public static ValidationResult failure(String messageKey, Map<String, String> parameterErrorMap, String... arguments) {
		return new ValidationResult(ResultType.FAILURE, messageKey, parameterErrorMap, arguments);
	}

	/** For nothing to validate (no connection). */
	public static ValidationResult nullable() {
		return new ValidationResult(ResultType.NONE, "validation.nothing", Collections.emptyMap());
	}

	/**
	 * A failure if either is one: the key and arguments of the first failure, the parameter errors of
	 * both (the first's win for a parameter in both); otherwise the first.
	 */
	public static ValidationResult merge(ValidationResult first, ValidationResult second) {
		if (first.type != ResultType.FAILURE && second.type != ResultType.FAILURE) {
			return first;
		}
		ValidationResult lead = first.type == ResultType.FAILURE ? first : second;
		Map<String, String> errors = new LinkedHashMap<>(second.parameterErrorMap);
		errors.putAll(first.parameterErrorMap);
		return new ValidationResult(ResultType.FAILURE, lead.messageKey, errors, lead.arguments);
	}

	public ResultType getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Map<String, String> getParameterErrorMap() {
		return Collections.unmodifiableMap(parameterErrorMap);
	}

	public String[] getArguments() {
		return arguments.clone();
	}

	@Override
	public String toString() {
		return type + ": " + messageKey + (arguments.length == 0 ? "" : " " + Arrays.toString(arguments))
				+ (parameterErrorMap.isEmpty() ? "" : " " + parameterErrorMap);
	}
}
