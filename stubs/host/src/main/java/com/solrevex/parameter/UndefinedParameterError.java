// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/** A mandatory parameter has no value and no default (error 205). */
public class UndefinedParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	private final String key;

	public UndefinedParameterError(String key) {
		super(null, 205, key);
		this.key = key;
	}

	public UndefinedParameterError(String key, Operator operator) {
		super(operator, 205, key);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
