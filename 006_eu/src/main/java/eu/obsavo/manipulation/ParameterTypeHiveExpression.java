/*
 * Defines an expression parameter type whose macro handling goes through the process macro
 * handler. Ordinary macros are resolved with this parameter's key passed alongside the raw value,
 * while predefined macros are resolved against the operator that owns the parameter. The
 * constructors only forward to the expression base type.
 */
package eu.obsavo.manipulation;

import com.solrevex.MacroHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterTypeExpression;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

public class ParameterTypeHiveExpression extends ParameterTypeExpression {
    private static final long serialVersionUID = -1938925853519339382L;

    public ParameterTypeHiveExpression(Element xmlElem) throws XMLException {
        super(xmlElem);
    }

    public ParameterTypeHiveExpression(String key, String description) {
        // No input port supplies metadata, and the parameter is required rather than optional.
        super(key, description, null, false);
    }

    public ParameterTypeHiveExpression(String key, String description, InputPort metaDataProvider, boolean optional, boolean expert) {
        super(key, description, metaDataProvider, optional);
        // The four-argument superclass constructor has no expert argument, so the flag is set once
        // construction finishes.
        this.setExpert(expert);
    }

    public ParameterTypeHiveExpression(String key, String description, InputPort metaDataProvider, boolean optional) {
        super(key, description, metaDataProvider, optional);
    }

    @Override
    public String substituteMacros(String parameterValue, MacroHandler mh) throws UndefinedParameterError {
        // The key goes with the raw value so the handler knows which parameter the macros belong
        // to.
        return mh.resolveMacros(this.getKey(), parameterValue);
    }

    @Override
    public String substitutePredefinedMacros(String parameterValue, Operator operator) throws UndefinedParameterError {
        // Reaches the macro handler through the operator's process, so predefined macros resolve
        // in that operator's context.
        return operator.getProcess().getMacroHandler().resolvePredefinedMacros(parameterValue, operator);
    }

}
