package eu.obsavo.connections.editor.model.types;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link Condition} checking simple conditions on parameters.
 *
 *
 */
@SuppressWarnings("serial")
public class SimpleTypeCondition extends ParameterCondition {

	public enum CHECK {
		EMPTY, HIDDEN, NOT_EMPTY, VISIBLE, VISIBLE_AND_EMPTY, VISIBLE_AND_NOT_EMPTY
	}

	private final CHECK check;

	/**
	 * This constructor creates a new SimpleTypeCondition instance. Depending on the given CHECK, the condition will be true or
	 * false depending on the gain of the given conditionParameter.
	 *
	 * @param parameterHandler the ParameterHandler which defines the target and controlling parameters
	 * @param conditionParameter the string describing a parameter of the given ParameterHandler, which will be controlling this condition
	 * @param becomeMandatory if true the target paramater will be mandatory when this condition is true
	 */
	public SimpleTypeCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory, CHECK check) {
		super(parameterHandler, conditionParameter, becomeMandatory);
		this.check = check;
	}

	/**
	 * Blank means null, empty or whitespace only. An undefined parameter makes every check false.
	 */
	@Override
	public boolean isConditionFullfilled() {
		try {
			final ParameterType parameterType = parameterHandler.getParameters().getParameterType(conditionParameter);
			final String text = parameterHandler.getParameterAsString(conditionParameter);
			switch (check) {
				case EMPTY:
					return StringUtils.isBlank(text);
				case NOT_EMPTY:
					return StringUtils.isNotBlank(text);
				case VISIBLE:
					return !parameterType.isHidden();
				case HIDDEN:
					return parameterType.isHidden();
				// This is true for a hidden parameter as well as for a visible blank one.
				case VISIBLE_AND_EMPTY:
					final var hidden = parameterType.isHidden();
					return hidden || !hidden && StringUtils.isBlank(text);
				// This is true for a hidden parameter as well as for a visible non-blank one.
				case VISIBLE_AND_NOT_EMPTY:
					final var hidden2 = parameterType.isHidden();
					return hidden2 || !hidden2 && StringUtils.isNotBlank(text);
			}

		} catch (UndefinedParameterError e) {
		}
		return false;
	}

}
