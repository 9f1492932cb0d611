/*
 * Keeps the parameter list of AttributeSubsetSelector but swaps its first entry for an attribute
 * filter type category whose default index 0 selects "all" and which is not marked expert.
 */
package eu.obsavo.operator;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;

import java.util.List;

/**
 * Extension of {@link AttributeSubsetSelector} which changes default filter type.
 */
public class ObsavoAttributeSubsetSelector extends AttributeSubsetSelector {

    public ObsavoAttributeSubsetSelector(ParameterHandler operator, InputPort inPort) {
        super(operator, inPort);
    }

    public ObsavoAttributeSubsetSelector(ParameterHandler operator, InputPort inPort, int... valueTypes) {
        super(operator, inPort, valueTypes);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> attributeSelectorParams = super.getParameterTypes();
        ParameterType type = new ParameterTypeCategory("attribute_filter_type",
                "The condition specifies which attributes are selected or affected by this operator.", new String[] {
                        "all", "single", "subset", "regular_expression",
                        "value_type" }, 0);
        type.setExpert(false);
        // Assumes the superclass puts the filter type at index 0. set replaces it in place so the
        // other parameters keep their order, and it would throw IndexOutOfBoundsException on an
        // empty list.
        attributeSelectorParams.set(0, type);
        return attributeSelectorParams;
    }
}
