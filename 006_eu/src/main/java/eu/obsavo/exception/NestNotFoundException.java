package eu.obsavo.exception;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * An Obsavo operator was found outside of an Obsavo Nest, where it cannot run.
 */
public class NestNotFoundException extends UserError {

	private static final long serialVersionUID = 1L;

	public NestNotFoundException(Operator operator) {
		super(operator, "obsavo.nest_not_found", operator == null ? "" : operator.getName());
	}
}
