/*
 * Holds a process parameter whose value is an XML string that describes connection overrides plus
 * an enabled flag. transform parses such a string into an overrider and the flag, and getXML and
 * generateConnectionEntryOverrideIntoXML write the held state back out. Reading and writing both
 * use one class-wide key. getConnectionEntryOverride returns an empty overrider while overriding
 * is disabled, so turning it off keeps the stored overrides without applying them.
 */
package eu.obsavo.operator.connectionoverride;

import com.solrevex.io.process.XMLTools;
import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.LogService;
import com.solrevex.tools.cipher.CipherException;
import com.solrevex.tools.cipher.KeyGeneratorTool;

import eu.obsavo.connections.ObsavoConnectionEntryOverrider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParameterTypeConnectionOverride extends ParameterTypeSingle {
    
    /**
     * Created once when the class is initialised and passed both to toXML and to the XML-reading
     * constructor, so values written and read in one run share the same key.
     */
    private static final Key DUMMY_KEY;
    
    static {
        try {
            DUMMY_KEY = KeyGeneratorTool.createSecretKey();
        } catch (Exception ex) {
            // A failure to create the key makes class initialisation fail, so the type cannot be
            // used at all.
            throw new IllegalStateException("Initialising advanced parameter override failed", ex);
        }
    }
    
    /**
     * Starts empty and is replaced by transform or by the package-level setter.
     */
    private ObsavoConnectionEntryOverrider connectionEntryOverride = new ObsavoConnectionEntryOverrider();
    
    private static String OVERRIDE_ENABLED_XMLTAG = "override_enabled";
    
    /**
     * Stays false until a parsed value or the setter turns it on.
     */
    private boolean overrideEnabled = false;

    public ParameterTypeConnectionOverride(String key, String description) {
        super(key, description);
        setExpert(true);
    }
    
    void setObsavoConnectionEntryOverrider(ObsavoConnectionEntryOverrider rceo) {
        this.connectionEntryOverride = rceo;
    }

    public ObsavoConnectionEntryOverrider getConnectionEntryOverride() {
        // A fresh, empty overrider is returned while disabled; the held overrides are kept for
        // when overriding is enabled again.
        if (!overrideEnabled) {
            return new ObsavoConnectionEntryOverrider();
        }
        return getConnectionEntryOverrideRaw();
    }
    
    /**
     * Raw ConnectionEntryOverride.
     * If the overriding is enabled then returns the same as {@code getConnectionEntryOverride} does, otherwise the ObsavoConnectionEntryOverrider will be empty, therefore will not override anything.
     * getConnectionEntryOverrideRaw does not modify the connectionEntryOverride
     * @return ObsavoConnectionEntryOverrider raw, not checking if the overriding is enabled or not
     */
    ObsavoConnectionEntryOverrider getConnectionEntryOverrideRaw() {
        return connectionEntryOverride;
    }
    
    int getOverrideParametersCount() {
        // Counts the raw overrides, so the number does not depend on the enabled flag.
        return getConnectionEntryOverrideRaw().getOverriderParameters().size();
    }
    
    boolean isOverrideEnabled() {
        return overrideEnabled;
    }
    
    void setOverrideEnabled(boolean overrideEnabled) {
        this.overrideEnabled = overrideEnabled;
    }
    
    public Object getDefaultValue() {
        return null;
    }
    
    
    @Override
    public void setDefaultValue(Object defaultValue) {
        
    }
    
    public String transformNewValue(String value) {
        return transform(value);
    }

    public String transformNewValue(String value, String encryptionContext) {
        return transform(value);
    }
    
    /**
     * Always returns the value unchanged. As a side effect, a non-empty value other than
     * "_REMOVED_" is parsed to replace the held overrider and the enabled flag; the current flag
     * is the fallback when the tag is absent. Parse failures are logged at WARNING, and fields not
     * yet assigned keep their previous state.
     */
    public String transform(String value) {
        if ("_REMOVED_".equals(value)) {
            return value;
        }
        
        if (StringUtils.isNotEmpty(value)) {
            String xmlString = value;
            try (InputStream is = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8))) {
                Document doc = generateDocumentBuilder().parse(is);
                this.connectionEntryOverride = new ObsavoConnectionEntryOverrider(doc.getDocumentElement(), DUMMY_KEY);
                overrideEnabled = XMLTools.getTagContentsAsBoolean(doc.getDocumentElement(), OVERRIDE_ENABLED_XMLTAG, overrideEnabled);
            } catch (Exception ex) {
                LogService.getRoot().log(Level.WARNING, ex, () ->
                    String.format("Error with transforming new value '%s'", value));
            }
        }
        return value;
    }
    
    public boolean isNumerical(){
        return false;
    }
    
    /**
     * The value attribute is generated from the held override state; if generation fails, the
     * error is logged and the attribute is the empty string.
     */
    public Element getXML(String key, String value, boolean hideDefault, Document doc) {
        Element element = doc.createElement("parameter");
        element.setAttribute("key", key);
        
        String myvalue = "";
        try {
            String xmlDoc = generateConnectionEntryOverrideIntoXML();
            myvalue = xmlDoc;
        } catch (Exception ex) {
            LogService.getRoot().log(Level.WARNING, "Error with generating xml for override parameter", ex);
        }
        element.setAttribute("value", myvalue);
        return element;
    }
    
    public String getRange() {
        return null;
    }

    
    public String toXMLString(String value) {
        return value;
    }
    
    /**
     * Serialises the held overrider with the class key, then appends the enabled flag as an
     * override_enabled child so transform can read both back.
     */
    public String generateConnectionEntryOverrideIntoXML() throws ParserConfigurationException, CipherException, TransformerException {
        Document document = generateDocumentBuilder().newDocument();
        
        Element e = connectionEntryOverride.toXML(document, DUMMY_KEY);
        XMLTools.addTag(e, OVERRIDE_ENABLED_XMLTAG, String.valueOf(overrideEnabled));
        
        return generateXMLDocumentString(e);
    }
    
    private DocumentBuilder generateDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // parameter values come from process files, so no DTDs or external entities are resolved
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        documentBuilderFactory.setXIncludeAware(false);
        documentBuilderFactory.setExpandEntityReferences(false);
        return documentBuilderFactory.newDocumentBuilder();
    }
    
    /**
     * Uses a default transformer; an IOException from closing the writer is rethrown as a
     * TransformerException.
     */
    private static String generateXMLDocumentString(Node n) throws TransformerException {
        DOMSource domSource = new DOMSource(n);
        try (StringWriter writer = new StringWriter()) {
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.transform(domSource, result);
            return writer.toString();
        } catch (IOException io) {
            throw new TransformerException("Error writing xml", io);
        }
    }
    
}
