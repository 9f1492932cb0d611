// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.Operator;

/** Sets a parameter of an operator to a value (without a value: nothing to set automatically). */
public class ParameterSettingQuickFix extends AbstractQuickFix {

	private final Operator operator;
	private final String parameterName;
	private final String value;

	public ParameterSettingQuickFix(Operator operator, String parameterName) {
		this(operator, parameterName, null, "set_parameter", parameterName);
	}

	public ParameterSettingQuickFix(Operator operator, String parameterName, String value) {
		this(operator, parameterName, value, "correct_parameter_settings_by", parameterName, value);
	}

	public ParameterSettingQuickFix(Operator operator, String parameterName, String i18nKey, Object... args) {
		super(8, true, i18nKey, args);
		this.operator = operator;
		this.parameterName = parameterName;
		this.value = null;
	}

	public ParameterSettingQuickFix(Operator operator, String parameterName, String value, String i18nKey, Object... args) {
		super(8, value == null, i18nKey, args);
		this.operator = operator;
		this.parameterName = parameterName;
		this.value = value;
	}

	@Override
	public void apply() {
		if (value != null) {
			operator.setParameter(parameterName, value);
		}
	}
}
