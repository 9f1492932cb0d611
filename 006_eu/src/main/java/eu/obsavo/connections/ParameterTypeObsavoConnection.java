/*
 * A single-value, non-numerical parameter type for a connection, built either from an XML element
 * or from a key and description. It reports no default value and no range, ignores any default
 * assigned to it, and writes nothing into its type element when serialised.
 */
package eu.obsavo.connections;

import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

/**
 * A SolreVex Parameter Type for a Obsavo connection.
 *
 */
public class ParameterTypeObsavoConnection extends ParameterTypeSingle {

    private static final long serialVersionUID = 5747692587025691591L;

    public ParameterTypeObsavoConnection(Element element) throws XMLException {
        super(element);
    }

    public ParameterTypeObsavoConnection(String key, String description, boolean expert) {
        // Delegates to the two-argument constructor, which sets expert to false, and then replaces
        // that with the given flag.
        this(key, description);
        setExpert(expert);
    }

    public ParameterTypeObsavoConnection(String key, String description) {
        super(key, description);
        setExpert(false);
    }

    @Override
    public boolean isNumerical() {
        return false;
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String getRange() {
        return null;
    }

    @Override
    protected void writeDefinitionToXML(Element typeElement) {

    }

}
