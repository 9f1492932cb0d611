/*
 * Checks the metadata arriving at an input port before an operator runs: it needs
 * ExampleSetMetaData, may limit the value types of regular attributes and of required special
 * roles, and requires each listed role to be present. The checks run in a fixed order: type checks
 * over all attributes, then role presence, then the makeAdditionalChecks hook for subclasses.
 * Problems are attached to the port as errors or warnings, some with quick fixes that insert a
 * filter, an ID tagging operator or a role change. The compatibility, expected and assumed
 * metadata all describe a HadoopExampleSet.
 */
package eu.obsavo.operator.ports.metadata;

import com.solrevex.example.Attributes;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AbstractPrecondition;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.InputMissingMetaDataError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.OperatorInsertionQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.manipulation.HiveIdTagging;
import eu.obsavo.operator.ports.quickfix.ObsavoChangeAttributeRoleQuickFix;
import eu.obsavo.operator.ports.quickfix.ObsavoSelectNumericalAttributesQuickFix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * General metadata precondition that handles the following Obsavo features:
 * <ul>
 *   <li>{@link HadoopExampleSet}</li>
 *   <li>special column requirements</li>
 *   <li>type conversion recommendations (filters for generated operators)</li>
 * </ul>
 *
 */
public class ObsavoPrecondition extends AbstractPrecondition {

    /**
     * Value type that every regular (role-less) attribute must be a subtype of, tested with
     * Ontology.ATTRIBUTE_VALUE_TYPE.isA.
     */
    private final int allowedValueTypes;
    /**
     * Role names that must be present; an attribute holding one of these roles is also type
     * checked against allowedSpecialsValueType.
     */
    private final List<String> requiredSpecials;
    private final int allowedSpecialsValueType;
    /**
     * When true, missing or non-ExampleSet metadata ends the check without adding an error.
     */
    private final boolean skipMissingError;

    public ObsavoPrecondition(InputPort inputPort) {
        this(inputPort, false);
    }

    public ObsavoPrecondition(InputPort inputPort, boolean skipMissingError) {
        this(inputPort, 0, new String[]{}, 0, skipMissingError);
    }

    public ObsavoPrecondition(InputPort inputPort, int allowedValueTypes) {
        this(inputPort, allowedValueTypes, new String[]{}, 0);
    }

    public ObsavoPrecondition(InputPort inputPort, String[] requiredSpecials, int allowedSpecialsValueType) {
        this(inputPort, 0, requiredSpecials, allowedSpecialsValueType);
    }

    public ObsavoPrecondition(InputPort inputPort, int allowedValueTypes, String[] requiredSpecials, int
            allowedSpecialsValueType) {
        this(inputPort, allowedValueTypes, requiredSpecials, allowedSpecialsValueType, false);
    }

    /**
     * Every other constructor delegates here, so all fields are set in one place.
     */
    public ObsavoPrecondition(InputPort inputPort, int allowedValueTypes, String[] requiredSpecials, int
            allowedSpecialsValueType, boolean skipMissingError) {
        super(inputPort);
        // Arrays.asList gives a fixed-size list view of the given array, used for membership tests
        // and iteration.
        this.requiredSpecials = Arrays.asList(requiredSpecials);
        this.allowedValueTypes = allowedValueTypes;
        this.allowedSpecialsValueType = allowedSpecialsValueType;
        this.skipMissingError = skipMissingError;
    }

    @Override
    public void check(MetaData metaData) {

        InputPort inputPort = getInputPort();

        // A null or non-ExampleSet input cannot be inspected, so no later check runs in that case.
        if (metaData == null || !(metaData instanceof ExampleSetMetaData)) {
            if (!skipMissingError)
                inputPort.addError(new InputMissingMetaDataError(inputPort, HadoopExampleSet.class, metaData == null ? null : metaData.getObjectClass()));
            return;
        }

        ExampleSetMetaData emd = (ExampleSetMetaData) metaData;

        // The attribute loop is skipped only when both allowed types equal
        // Ontology.ATTRIBUTE_VALUE.
        if (allowedValueTypes != Ontology.ATTRIBUTE_VALUE || allowedSpecialsValueType != Ontology.ATTRIBUTE_VALUE) {
            Iterator<AttributeMetaData> amdIterator = emd.getAllAttributes().iterator();

            while (amdIterator.hasNext()) {
                AttributeMetaData amd = amdIterator.next();
                // Attributes with a role are checked only if that role is required; other special
                // attributes are never type checked.
                if (amd.getRole() != null) {
                    if (requiredSpecials.contains(amd.getRole()) && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(amd.getValueType(), allowedSpecialsValueType)) {
                        createError(Severity.ERROR, "special_attribute_has_wrong_type", amd.getName(), amd.getRole(), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(allowedSpecialsValueType));
                    }
                } else {
                    // The first regular attribute of a wrong type adds one error and the break
                    // ends the whole loop, so attributes after it, including required specials,
                    // get no type check in this pass.
                    if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(amd.getValueType(), allowedValueTypes)) {
                        // Only a numerical requirement comes with a quick fix, which inserts a
                        // numeric-only attribute filter; other types get a plain error.
                        if (allowedValueTypes == Ontology.NUMERICAL) {
                            List<QuickFix> fix = Collections.<QuickFix>singletonList(new ObsavoSelectNumericalAttributesQuickFix(inputPort));
                            inputPort.addError(new SimpleMetaDataError(Severity.ERROR, inputPort, fix, "regular_type_mismatch", Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(allowedValueTypes)));
                        } else {
                            createError(Severity.ERROR, "regular_type_mismatch", Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(allowedValueTypes));
                        }
                        break;
                    }
                }
            }
        }

        // Each required role is checked independently, so several missing roles each add their own
        // error.
        for (String specialName : requiredSpecials) {

            MetaDataInfo has = emd.hasSpecial(specialName);
            switch (has) {
                case YES:
                    emd.getSpecial(specialName);
                    break;
                case NO:
                    List<QuickFix> fixes = new ArrayList<>();
                    // A missing ID role gets an extra fix, listed before the role change fix, that
                    // inserts a HiveIdTagging operator.
                    if (specialName.equals(Attributes.ID_NAME)) {
                        OperatorDescription ods = OperatorService.getOperatorDescriptions(HiveIdTagging.class)[0];
                        fixes.add(new OperatorInsertionQuickFix("insert_id_tagging", new Object[]{ods.getName()}, 10, inputPort) {
                            @Override
                            public Operator createOperator() throws OperatorCreationException {
                                return OperatorService.createOperator(HiveIdTagging.class);
                            }
                        });
                    }
                    fixes.add(new ObsavoChangeAttributeRoleQuickFix(inputPort, specialName, "change_attribute_role", specialName));
                    if (fixes.size() > 0) {
                        inputPort.addError(new SimpleMetaDataError(Severity.ERROR, inputPort, fixes, "exampleset.missing_role", specialName));
                    } else {
                        createError(Severity.ERROR, "special_missing", specialName);
                    }
                    break;
                // When the metadata cannot tell whether the role exists, only a warning is raised
                // so the process can still run.
                case UNKNOWN:
                    createError(Severity.WARNING, "special_unknown", specialName);
                    break;
                default:
                    break;
            }
        }

        try {
            makeAdditionalChecks(emd);
        } catch (UndefinedParameterError e) {
            // additional checks are skipped while a parameter is undefined
        }

    }

    /**
     * Hook run last in check, after all built-in checks, on the same ExampleSetMetaData;
     * subclasses may throw UndefinedParameterError to skip their checks while a parameter has no
     * value.
     */
    public void makeAdditionalChecks(ExampleSetMetaData emd) throws UndefinedParameterError {
        // child classes implement their own checks here
    }

    @Override
    public String getDescription() {
        // For required roles id and label this returns "<em>expects:</em> HadoopExampleSet,
        // <em>roles:</em> id label"; with no roles the roles part is left out.
        StringBuilder description = new StringBuilder("<em>expects:</em> HadoopExampleSet");
        if (requiredSpecials.size() > 0) {
            description.append(", <em>roles:</em>");
            for (String specialName : requiredSpecials) {
                description.append(" ").append(specialName);
            }
        }
        return description.toString();
    }

    /**
     * Compatibility depends only on the object class being HadoopExampleSet or a subclass; the
     * comparison level is not used.
     */
    @Override
    public boolean isCompatible(MetaData md, CompatibilityLevel comparisonLevel) {
        Class<?> input = md.getObjectClass();
        return HadoopExampleSet.class.isAssignableFrom(input);
    }

    @Override
    public void assumeSatisfied() {
        // Gives the port an empty HadoopExampleSetMetaData, so downstream checks see the expected
        // type without any attribute details.
        getInputPort().receiveMD(new HadoopExampleSetMetaData());
    }

    @Override
    public MetaData getExpectedMetaData() {
        return new HadoopExampleSetMetaData();
    }

}
