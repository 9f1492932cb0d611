/*
 * Wraps a Throwable raised while running a process, so it can be sent elsewhere and tied back to
 * operators on the receiving side. The constructor records names and types: the failed operator's
 * name and, for port errors, the port name, its direction, and the expected and actual types.
 * restoreOperatorException later uses these records to look up matching operators in a supplied
 * list and set them, and the port, back on the stored exception. Accessors expose each recorded
 * field.
 */
package eu.obsavo.transfer;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.Ports;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 *
 * Contains a process exception and enough information for a partially implemented operator to be restored together
 * with exception on the receiver side.
 *
 *
 */
public class ProcessExceptionTO extends TransferObject implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String ERROR_CODE_OOM = "spark.pushdown.oom";

	/**
	 * Null when a UserError had no operator. That makes restoreOperatorException build a new error
	 * on the parent operator.
	 */
	private String failedOperatorName;
	private Throwable processException;

	private String failedOperatorPortName;
	/**
	 * True when the failed port was an InputPort. During restore it chooses whether input or
	 * output ports are searched.
	 */
	private boolean failedOperatorPortInput;
	// this is used for resolving the right port of the operator, as ports can not be serialised currently
	private Class<?> failedOperatorPortExpectedType;
	/**
	 * Copied from the PortUserError together with the expected type. restoreOperatorException
	 * reads neither of them.
	 */
	private Class<?> failedOperatorPortActualType;

	public ProcessExceptionTO(Throwable processException) {
		this(processException, null);
	}

	/**
	 * A non-null stackTrace overwrites the exception's own trace in place, while null keeps it, so
	 * processException must be non-null whenever a trace is passed. The port check comes before
	 * the plain UserError check so that port details are captured when present.
	 */
	public ProcessExceptionTO(Throwable processException, StackTraceElement[] stackTrace) {
		this.processException = processException;
		if (stackTrace != null){
			this.processException.setStackTrace(stackTrace);
		}

		if (processException instanceof PortUserError) {
			PortUserError portUserError = (PortUserError) processException;
			failedOperatorName = portUserError.getOperator().getName();
			failedOperatorPortName = portUserError.getPort().getName();
			failedOperatorPortInput = (portUserError.getPort() instanceof InputPort);
			failedOperatorPortExpectedType = portUserError.getExpectedType();
			failedOperatorPortActualType = portUserError.getActualType();
		} else if (processException instanceof UserError) {
			UserError userError = (UserError) processException;
			// An error without an operator leaves the name null, which later selects the
			// parentOperator path.
			if (userError.getOperator() == null) {
				failedOperatorName = null;
			} else {
				this.failedOperatorName = userError.getOperator().getName();
			}
		}
	}

	/**
	 * Attempts to restore a partially implemented failed operator
	 *
	 * @param operators
	 * @param parentOperator
	 * 		that best represents the process this operator was part of. Used in cases where we can't resolve the operator
	 * 		that the {@code processException} originated on.
	 * @return reconstructed throwable that holds reference to the operator that caused it
	 * @throws OperatorException
	 */
	@SuppressWarnings("unchecked")
	public Throwable restoreOperatorException(List<Operator> operators, Operator parentOperator) throws OperatorException {

		// There are three outcomes: a UserError gets an operator attached again, while an
		// OperatorException and any other throwable are returned unchanged.
		if (processException instanceof UserError) {
			Operator operator = null;

			UserError userError = (UserError) processException;

			// re-attach operator
			if (failedOperatorName == null) {
				// Without a recorded name, a fresh UserError is built on parentOperator. It keeps
				// the error identifier when set and otherwise the code, and its message arguments
				// are read by reflection from a declared field with this name.
				String fieldName = "arguments";

				// UserError is tried before OperatorException. The first class that the error is
				// an instance of and that declares the field supplies the arguments; reflection
				// failures just move on to the next class.
				for (Class<?> clazz : new Class[] {UserError.class, OperatorException.class}) {
					try {
						if (clazz.isInstance(userError)) {
							boolean fieldExists = Arrays.stream(clazz.getDeclaredFields()).anyMatch(f -> f.getName().equals(fieldName));
							if (fieldExists) {
								Field f = clazz.getDeclaredField(fieldName);
								f.setAccessible(true);
								Object[] arguments = (Object[]) f.get(userError);
								// The new error is always a plain UserError with a fresh stack
								// trace, so a subclass type and the stored trace are not carried
								// over.
								return userError.getErrorIdentifier() == null ? new UserError(parentOperator, userError.getCode(), arguments)
										: new UserError(parentOperator, userError.getErrorIdentifier(), arguments);
							}
						}
					} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
					}
				}
				// Reached when neither class yields the field: the same choice of identifier or
				// code is made, but no arguments are passed.
				return userError.getErrorIdentifier() == null ? new UserError(parentOperator, userError.getCode())
						: new UserError(parentOperator, userError.getErrorIdentifier());
			}

			// The first operator whose name equals the recorded one wins.
			for (Operator o : operators) {
				if (o.getName().equals(failedOperatorName)) {
					operator = o;
					break;
				}
			}

			// For example, a recorded name Filter that is missing from the list leaves the error
			// attached to parentOperator.
			if (operator == null) {
				operator = parentOperator;
			}

			// Mutates the stored exception in place, so the returned object is the same instance
			// this transfer object holds.
			userError.setOperator(operator);

			if (userError instanceof PortUserError) {
				PortUserError portUserError = (PortUserError) userError;

				// The direction recorded at construction decides which port set is searched. A
				// missing port name aborts with an OperatorException that wraps the original.
				Ports<? extends Port> searchPort = (failedOperatorPortInput ? operator.getInputPorts() : operator.getOutputPorts());
				Port port = searchPort.getPortByName(failedOperatorPortName);
				if (port == null) {
					throw new OperatorException("Failed to find port: " + failedOperatorPortName + " of operator: " + failedOperatorName,
							processException);
				}

				Class<?> portUserErrorClass = portUserError.getClass();

				try {
					// getDeclaredField searches only the runtime class itself, so a subclass that
					// does not declare its own port field lands in the NoSuchFieldException
					// branch.
					Field portField = portUserErrorClass.getDeclaredField("port");
					portField.setAccessible(true);
					portField.set(portUserError, port);
				} catch (NoSuchFieldException e) {
					// Each reflection failure is reported the same way, naming the port and the
					// operator and chaining the original exception.
					throw new OperatorException("Failed to use port: " + failedOperatorPortName + " of operator: " + failedOperatorName,
							processException);
				} catch (SecurityException e) {
					throw new OperatorException("Failed to use port: " + failedOperatorPortName + " of operator: " + failedOperatorName,
							processException);
				} catch (IllegalArgumentException e) {
					throw new OperatorException("Failed to use port: " + failedOperatorPortName + " of operator: " + failedOperatorName,
							processException);
				} catch (IllegalAccessException e) {
					throw new OperatorException("Failed to use port: " + failedOperatorPortName + " of operator: " + failedOperatorName,
							processException);
				}
			}

			return userError;

		} else if (processException instanceof OperatorException) {

			// No state is recorded for operator exceptions, so they are returned as they are, like
			// any other throwable below.
			OperatorException operatorException = (OperatorException) processException;

			return operatorException;
		}

		return processException;
	}

	public String getFailedOperatorName() {
		return failedOperatorName;
	}

	public void setFailedOperatorName(String failedOperatorName) {
		this.failedOperatorName = failedOperatorName;
	}

	public Throwable getProcessException() {
		return processException;
	}

	public void setProcessException(Throwable processException) {
		this.processException = processException;
	}

	public String getFailedOperatorPortName() {
		return failedOperatorPortName;
	}

	public void setFailedOperatorPortName(String failedOperatorPortName) {
		this.failedOperatorPortName = failedOperatorPortName;
	}

	public boolean isFailedOperatorPortInput() {
		return failedOperatorPortInput;
	}

	public void setFailedOperatorPortInput(boolean failedOperatorPortInput) {
		this.failedOperatorPortInput = failedOperatorPortInput;
	}

	public Class<?> getFailedOperatorPortExpectedType() {
		return failedOperatorPortExpectedType;
	}

	public void setFailedOperatorPortExpectedType(Class<?> failedOperatorPortExpectedType) {
		this.failedOperatorPortExpectedType = failedOperatorPortExpectedType;
	}

	public Class<?> getFailedOperatorPortActualType() {
		return failedOperatorPortActualType;
	}

	public void setFailedOperatorPortActualType(Class<?> failedOperatorPortActualType) {
		this.failedOperatorPortActualType = failedOperatorPortActualType;
	}

}
