/*
 * Specialises the expression parameter type for filter expressions, keeping the parent's macro
 * resolution unchanged; only constructors are added, and each forwards to the parent with the
 * given or defaulted settings.
 */
package eu.obsavo.manipulation;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

public class ParameterTypeHiveFilterExpression extends ParameterTypeHiveExpression {
    private static final long serialVersionUID = 440955333356621329L;

    public ParameterTypeHiveFilterExpression(Element xmlElem) throws XMLException {
        super(xmlElem);
    }

    public ParameterTypeHiveFilterExpression(String key, String description) {
        // With no metadata port given, null is passed, and the parameter is required.
        super(key, description, null, false);
    }

    public ParameterTypeHiveFilterExpression(String key, String description, InputPort metaDataProvider) {
        // Accepts a metadata port but always makes the parameter required.
        super(key, description, metaDataProvider, false);
    }

    public ParameterTypeHiveFilterExpression(String key, String description, InputPort metaDataProvider, boolean optional, boolean expert) {
        super(key, description, metaDataProvider, optional);
        // Expert is set after construction because the parent's four-argument constructor does not
        // take it.
        this.setExpert(expert);
    }

    public ParameterTypeHiveFilterExpression(String key, String description, InputPort metaDataProvider, boolean optional) {
        super(key, description, metaDataProvider, optional);
    }
}
