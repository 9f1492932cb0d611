// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import org.w3c.dom.Element;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

/**
 * Decides whether a parameter applies, from the value of another parameter (conditionParameter) of the
 * same handler or from other state. When fulfilled and becomeMandatory is set, the parameter becomes
 * mandatory.
 */
public abstract class ParameterCondition {

	protected ParameterHandler parameterHandler;
	protected String conditionParameter;
	protected boolean becomeMandatory;

	public ParameterCondition(ParameterHandler parameterHandler, boolean becomeMandatory) {
		this(parameterHandler, null, becomeMandatory);
	}

	public ParameterCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory) {
		this.parameterHandler = parameterHandler;
		this.conditionParameter = conditionParameter;
		this.becomeMandatory = becomeMandatory;
	}

	/** A condition read from a definition element; its handler is set later (setOperator). */
	public ParameterCondition(Element element) {
		this.conditionParameter = element.hasAttribute("condition-parameter") ? element.getAttribute("condition-parameter") : null;
		this.becomeMandatory = Boolean.parseBoolean(element.getAttribute("become-mandatory"));
	}

	public void setOperator(Operator operator) {
		this.parameterHandler = operator;
	}

	public boolean becomeMandatory() {
		return becomeMandatory;
	}

	/**
	 * Fulfilled, and the controlling parameter (if any) itself applies: a condition on a parameter that
	 * does not apply is not met.
	 */
	public boolean dependencyMet() {
		if (conditionParameter != null && parameterHandler != null && parameterHandler.getParameters() != null) {
			ParameterType controlling = parameterHandler.getParameters().getParameterType(conditionParameter);
			if (controlling != null && !controlling.conditionsFulfilled()) {
				return false;
			}
		}
		return isConditionFullfilled();
	}

	public abstract boolean isConditionFullfilled();

	/** Writes this condition's definition into the element. */
	public void getDefinitionAsXML(Element element) {
		if (conditionParameter != null) {
			element.setAttribute("condition-parameter", conditionParameter);
		}
		element.setAttribute("become-mandatory", String.valueOf(becomeMandatory));
	}
}
