/*
 * Quick fix that inserts an ObsavoChangeAttributeRole operator in front of the port and assigns a
 * chosen attribute the requested role. When the operator is created, the user picks the attribute
 * from the names in the port's current ExampleSet metadata.
 */
package eu.obsavo.operator.ports.quickfix;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.quickfix.OperatorInsertionQuickFix;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import eu.obsavo.operator.ObsavoChangeAttributeRole;

/**
 * QuickFix for changing an attribute role to a given role by inserting a ObsavoChangeAttributeRole operator.
 *
 */
public class ObsavoChangeAttributeRoleQuickFix extends OperatorInsertionQuickFix {

    private final InputPort inputPort;
    /**
     * Role written to the inserted operator's target_role parameter once an attribute is chosen.
     */
    private final String role;

    public ObsavoChangeAttributeRoleQuickFix(InputPort inputPort, String role, String i18nKey, Object... i18nArgs) {
        super(i18nKey, i18nArgs, 10, inputPort);
        this.inputPort = inputPort;
        this.role = role;
    }

    @Override
    public Operator createOperator() throws OperatorCreationException {
        MetaData metaData = inputPort.getMetaData();
        // Without ExampleSet metadata there are no attribute names to offer, so nothing is
        // inserted.
        if (metaData == null || !(metaData instanceof ExampleSetMetaData)) {
            return null;
        }

        ObsavoChangeAttributeRole rcar = OperatorService.createOperator(ObsavoChangeAttributeRole.class);
        Object[] options = ((ExampleSetMetaData) metaData).getAttributeNamesByType(Ontology.ATTRIBUTE_VALUE).toArray();
        // With no attribute names the operator is returned without name or target_role set;
        // otherwise the first name is preselected and cancelling the dialog returns null.
        if (options.length > 0) {
            Object option = SwingTools.showInputDialog(
                    "quickfix.replace_by_dictionary", options, options[0],
                    rcar.getParameters().getParameterType("name").getDescription());
            if (option != null) {
                rcar.setParameter("name", option.toString());
                rcar.setParameter("target_role", role);
                return rcar;
            } else {
                return null;
            }
        }
        return rcar;
    }

}
