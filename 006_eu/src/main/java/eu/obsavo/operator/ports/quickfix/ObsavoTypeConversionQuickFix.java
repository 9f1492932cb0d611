/*
 * Quick fix that inserts a HiveTypeConversion operator converting one named attribute, possibly
 * one with a special role, to a target value type. The target type is first mapped by HiveHandler
 * to a supported type, and that type name appears in both the fix label and the operator's
 * default_type_conversion parameter.
 */
package eu.obsavo.operator.ports.quickfix;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.quickfix.OperatorInsertionQuickFix;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.manipulation.HiveTypeConversion;

public class ObsavoTypeConversionQuickFix extends OperatorInsertionQuickFix {

    final String attributeName;
    final int targetValueType;

    public ObsavoTypeConversionQuickFix(InputPort inputPort, String attrName, String attributeRole, int targetValueType) {
        // getConvertedType is static because it runs before the object exists, while the
        // superclass constructor's arguments are built.
        super("convert_special_attribute", new Object[]{attributeRole, getConvertedType(targetValueType)}, 10, inputPort);
        attributeName = attrName;
        this.targetValueType = targetValueType;
    }

    @Override
    public Operator createOperator() throws OperatorCreationException {
        Operator op = OperatorService.createOperator(HiveTypeConversion.class);
        // With a null attribute name the conversion operator is inserted with its default
        // parameters.
        if (attributeName != null) {
            op.setParameter("use_default_type_conversion", "true");
            op.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[1]);
            // Special attributes are included so the single-attribute filter can also reach an
            // attribute that holds a role.
            op.setParameter("include_special_attributes", "true");
            op.setParameter("attribute", attributeName);
            op.setParameter("default_type_conversion", getConvertedType(targetValueType));
        }
        return op;
    }

    private static String getConvertedType(int targetValueType) {
        // The mapped type index is converted to its name in Ontology.VALUE_TYPE_NAMES.
        return Ontology.VALUE_TYPE_NAMES[HiveHandler.convertToSupportedSolreVexAttribute(targetValueType)];
    }

}
