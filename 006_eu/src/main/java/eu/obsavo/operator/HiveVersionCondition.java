/*
 * Decides whether a parameter-driven condition holds by looking up the connection named in the
 * condition parameter and comparing its Hive version with a fixed expected version. The expected
 * version comes either from a hiveversion element in XML or from the constructor, and
 * getDefinitionAsXML writes it back by its id. Only the Impala flag of the two versions is
 * compared, so any two non-Impala versions count as a match.
 */
package eu.obsavo.operator;

import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.XMLException;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.datahandler.hive.HiveVersion;

import org.w3c.dom.Element;

/**
 * Precondition for the given parameter to check if the used Hive version match to the
 * given Hive version.
 */
public class HiveVersionCondition extends ParameterCondition {

    private static final String ELEMENT_VERSION = "hiveversion";
    /**
     * Expected version; only its isImpala flag and its id are used below.
     */
    private HiveVersion version;

    public HiveVersionCondition(Element conditionElement) throws XMLException {
        super(conditionElement);
        version = HiveVersion.getFromId(XMLTools.getTagContents(conditionElement, ELEMENT_VERSION, true));
    }

    public HiveVersionCondition(Operator operator, String conditionParameter, HiveVersion version) {
        super(operator, conditionParameter, false);
        this.version = version;
    }

    @Override
    public boolean isConditionFullfilled() {
        String connName;
        try {
            connName = parameterHandler.getParameterAsString(conditionParameter);
        } catch (UndefinedParameterError e) {
            return false;
        }

        ObsavoConnectionEntry rce = ObsavoConnectionService.getInstance().getConnectionEntry(connName);
        if (rce == null) {
            return false;
        }

        if (!rce.getHiveVersion().isImpala() && !version.isImpala()) {
            return true;
        }

        if (rce.getHiveVersion().isImpala() && version.isImpala()) {
            return true;
        }

        return false;
    }

    @Override
    public void getDefinitionAsXML(Element element) {
        Element versionElement = XMLTools.addTag(element, ELEMENT_VERSION);
        XMLTools.addTag(versionElement, ELEMENT_VERSION, version.getId());
    }

    @Override
    public String toString() {
        return "Hive version of the connection is " + version;
    }

}
