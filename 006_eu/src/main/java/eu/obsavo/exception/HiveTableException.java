package eu.obsavo.exception;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * A Hive table or view could not be found, described or read. It names the table; operators turn it into a user
 * error. It is not an OperatorException: callers catch both side by side.
 */
public class HiveTableException extends Exception {

	private static final long serialVersionUID = 1L;

	/** What went wrong with the table, when the thrower knows it. */
	public enum ProblemType {
		TABLE_NOT_FOUND
	}

	private final String tableName;
	private ProblemType problemType;

	public HiveTableException(String tableName) {
		super("Hive object " + tableName + " could not be read");
		this.tableName = tableName;
	}

	public HiveTableException(String tableName, Throwable cause) {
		super("Hive object " + tableName + " could not be read" + (cause == null ? "" : ": " + cause.getMessage()), cause);
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public ProblemType getProblemType() {
		return problemType;
	}

	public HiveTableException withProblemType(ProblemType problemType) {
		this.problemType = problemType;
		return this;
	}

	/**
	 * The user error for this exception: 1006 names the table that cannot be read.
	 *
	 * @param operator the operator that failed
	 */
	public UserError toUserError(Operator operator) {
		return new UserError(operator, this, 1006, tableName);
	}
}
