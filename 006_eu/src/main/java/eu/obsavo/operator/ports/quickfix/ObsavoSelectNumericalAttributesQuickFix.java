/*
 * Quick fix that inserts a HiveAttributeFilter in front of the port, set up by value type with the
 * type set to numerical. ObsavoPrecondition offers it when regular attributes must be numerical
 * and one is not. The label shows the filter operator's name.
 */
package eu.obsavo.operator.ports.quickfix;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.quickfix.OperatorInsertionQuickFix;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import eu.obsavo.manipulation.HiveAttributeFilter;

public class ObsavoSelectNumericalAttributesQuickFix  extends OperatorInsertionQuickFix {

    public ObsavoSelectNumericalAttributesQuickFix(InputPort inputPort) {
        super("remove_nominal_attributes", new Object[]{OperatorService.getOperatorDescriptions(HiveAttributeFilter.class)[0].getName()}, 10, inputPort);
    }

    @Override
    public Operator createOperator() throws OperatorCreationException {
        HiveAttributeFilter op = OperatorService.createOperator(HiveAttributeFilter.class);
        // The filter type is the condition name at index 4 of
        // AttributeSubsetSelector.CONDITION_NAMES, paired with the value_type parameter set next.
        op.setParameter("attribute_filter_type", "" + AttributeSubsetSelector.CONDITION_NAMES[4]);
        op.setParameter("value_type", Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL]);
        return op;
    }
}
