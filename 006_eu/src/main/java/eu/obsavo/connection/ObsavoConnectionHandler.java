/*
 * Defines one connection type: the group and parameter names that form its value keys, creation of
 * empty connection information, validation, and conversion of a stored connection entry into
 * parameter form. validate injects the parameter values, reports blank enabled values, then builds
 * a connection entry through the factory and turns each kind of build failure, as well as a failed
 * lookup of the referenced proxy, into a failure result tied to the parameter concerned.
 * createConnectionInformation goes the other way: it rewrites an entry's XML so its fields point
 * at placeholders and copies the field values into separate parameters. ObsavoConnectionGUI uses
 * the same names to pick widgets and bindings.
 */
package eu.obsavo.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.connection.valueprovider.handler.ValueProviderUtils;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.exception.ObsavoConnectionEntryCreationException;
import eu.obsavo.proxy.ProxyConnectionSearchService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Stateless single-instance handler for the Obsavo type. initialize does nothing and isInitialized
 * is always true.
 */
public enum ObsavoConnectionHandler implements ConnectionHandler {

    /**
     * The sole instance; the enum has no fields besides the constants below, so calls share no
     * state through it.
     */
    INSTANCE;

    /**
     * Local type id; it forms CONNECTION_TYPE and the middle part of the i18n keys below.
     */
    public static final String TYPE_ID = "obsavo-connection";
    /**
     * Evaluates to "rmx_obsavo:obsavo-connection".
     */
    public static final String CONNECTION_TYPE = "rmx_obsavo:" + TYPE_ID;

    /**
     * Group and parameter names; getParamFullKey joins a pair with a dot into the key used in the
     * injected value map, e.g. "obsavo_proxy.use_proxy".
     */
    public static final String GROUP_OBSAVO = "connection";
    public static final String PARAM_OBSAVO_CONNECTION_XML = "obsavo_connection.xml";

    public static final String GROUP_SECURITY = "security";
    public static final String PARAM_SECURITY_ENABLE_KERBEROS = "enable_kerberos";
    public static final String PARAM_SECURITY_KERBEROS_PRINCIPAL = "kerberos_principal";
    public static final String PARAM_SECURITY_KERBEROS_KEYTAB = "kerberos_keytab";

    public static final String GROUP_HIVE = "hive";
    public static final String PARAM_HIVE_DEFAULT_DATABASE = "default_database";
    public static final String PARAM_HIVE_PASSWORD = "hive_password";

    public static final String GROUP_OBSAVO_PROXY = "obsavo_proxy";
    public static final String PARAM_USE_PROXY = "use_proxy";
    public static final String PARAM_PROXY_NAME = "name";

    public static final String GROUP_DNS = "dns";
    public static final String PARAM_HOST_MAPPING = "host_mapping";


    /**
     * Top-level i18n keys for validation failures; the first evaluates to
     * "rmx_obsavo.obsavo-connection.validation_missing_values".
     */
    private static final String I18N_KEY_TOPLEVEL_MISSING_VALUES = "rmx_obsavo." + TYPE_ID + ".validation_missing_values";
    private static final String I18N_KEY_TOPLEVEL_SEMANTIC_PROBLEMS = "rmx_obsavo." + TYPE_ID + ".validation_semantic_problems";
    private static final String I18N_KEY_TOPLEVEL_OBSAVO_PROXY_CONNECTION_VALIDATION_FAILED = "rmx_obsavo." + TYPE_ID + ".validation_proxy";

    /**
     * Builds connection information from the builder with only the name given and no with-calls.
     */
    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        return getObsavoConnectionInformationBuilder(name).build();
    }

    public static ObsavoConnectionInformationBuilder getObsavoConnectionInformationBuilder(String name) {
        return new ObsavoConnectionInformationBuilder(name);
    }

    /**
     * There is nothing to set up, which is why isInitialized can report true without a prior call.
     */
    @Override
    public void initialize() {
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getType() {
        return CONNECTION_TYPE;
    }

    /**
     * Collects problems by merging results instead of stopping at the first one. A null argument
     * gives ValidationResult.nullable. Otherwise it starts from success, adds one missing-value
     * failure per blank enabled parameter, then tries to build the entry. Anything thrown,
     * including the IllegalStateException below, is logged and returned as a test.unexpected_error
     * failure.
     */
    @Override
    public ValidationResult validate(ConnectionInformation connectionInformation) {
        try {
            if (connectionInformation == null) {
                return ValidationResult.nullable();
            }
            ValidationResult ret = ValidationResult.success("validation.success");
            Map<String, String> injectedValueMap = getConnectionParameters(connectionInformation);
            ConnectionConfiguration connectionConfig = connectionInformation.getConfiguration();
            // Values are read from the injected map, not from the raw configuration, so a
            // parameter counts as blank when injection yields nothing for it; injected parameters
            // report value_not_injectable instead of value_missing.
            for (String parameterKey : connectionConfig.getAllParameterKeys()) {
                ConfigurationParameter parameterToValidate = connectionConfig.getParameter(parameterKey);
                String valueToValidate = injectedValueMap.get(parameterKey);
                if (parameterToValidate.isEnabled() && StringUtils.isBlank(valueToValidate)) {
                    String errorMapValue = parameterToValidate.isInjected() ? "validation.value_not_injectable" : "validation.value_missing";
                    ret = ValidationResult.merge(ret,
                            ValidationResult.failure(I18N_KEY_TOPLEVEL_MISSING_VALUES, Collections.singletonMap(parameterKey, errorMapValue)));
                }
            }
            // The entry is built only to surface its exceptions; the returned entry is discarded.
            try {
                getObsavoConnectionEntry(connectionInformation);
                // The proxy lookup runs only when use_proxy parses as true, which
                // Boolean.parseBoolean does case-insensitively, and only after the entry was
                // built; a build failure skips it.
                if (Boolean.parseBoolean(injectedValueMap.get(getParamFullKey(GROUP_OBSAVO_PROXY, PARAM_USE_PROXY)))) {
                    final String repositoryName = connectionInformation.getRepository().getName();
                    final String proxyConnectionName = injectedValueMap.get(getParamFullKey(GROUP_OBSAVO_PROXY, PARAM_PROXY_NAME));
                    try {
                        // Only whether the lookup throws matters; any exception becomes a failure
                        // with an empty parameter map and the exception's message.
                        ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO(repositoryName, proxyConnectionName);
                    } catch (Exception e) {
                        LogService.getRoot().log(Level.WARNING, e, () -> "Validation caught an issue with the Obsavo Proxy connection reference in Obsavo connection");
                        ret = ValidationResult.merge(ValidationResult.failure(I18N_KEY_TOPLEVEL_OBSAVO_PROXY_CONNECTION_VALIDATION_FAILED, Collections.emptyMap(), e.getMessage()), ret);
                    }
                }
            } catch (ObsavoConnectionEntryCreationException.UnsupportedHadoopVersionException e) {
                LogService.getRoot().log(Level.WARNING, e, () -> "Validation caught an issue with the Obsavo connection");
                // A version problem carries no field mapping, only the message.
                ret = ValidationResult.merge(ValidationResult.failure(I18N_KEY_TOPLEVEL_SEMANTIC_PROBLEMS, Collections.emptyMap(), e.getMessage()), ret);
            } catch (ObsavoConnectionEntryCreationException.Base64DecodeException e) {
                LogService.getRoot().log(Level.WARNING, e, () -> "Validation caught an issue with the Obsavo connection");
                // Keytab problems, whether from decoding or from the file, are mapped to
                // security.kerberos_keytab with the exception's own i18n key, so the error is tied
                // to that field.
                ret = ValidationResult.merge(ValidationResult.failure(I18N_KEY_TOPLEVEL_SEMANTIC_PROBLEMS, Collections.singletonMap(getParamFullKey(GROUP_SECURITY, PARAM_SECURITY_KERBEROS_KEYTAB), e.getErrorI18NKey()), e.getMessage()), ret);
            } catch (ObsavoConnectionEntryCreationException.KeytabFileException e) {
                LogService.getRoot().log(Level.WARNING, e, () -> "Validation caught an issue with the Obsavo connection");
                ret = ValidationResult.merge(ValidationResult.failure(I18N_KEY_TOPLEVEL_SEMANTIC_PROBLEMS, Collections.singletonMap(getParamFullKey(GROUP_SECURITY, PARAM_SECURITY_KERBEROS_KEYTAB), e.getErrorI18NKey()), e.getMessage()), ret);
            } catch (ObsavoConnectionEntryCreationException.InvalidConnectionXMLException e) {
                LogService.getRoot().log(Level.WARNING, e, () -> "Validation caught an issue with the Obsavo connection");
                // XML problems and RCE problems are both mapped to
                // connection.obsavo_connection.xml.
                ret = ValidationResult.merge(ValidationResult.failure(I18N_KEY_TOPLEVEL_SEMANTIC_PROBLEMS, Collections.singletonMap(getParamFullKey(GROUP_OBSAVO, PARAM_OBSAVO_CONNECTION_XML), e.getErrorI18NKey()), e.getMessage()), ret);
            } catch (ObsavoConnectionEntryCreationException.RCEException e) {
                LogService.getRoot().log(Level.WARNING, e, () -> "Validation caught an issue with the Obsavo connection");
                ret = ValidationResult.merge(ValidationResult.failure(I18N_KEY_TOPLEVEL_SEMANTIC_PROBLEMS, Collections.singletonMap(getParamFullKey(GROUP_OBSAVO, PARAM_OBSAVO_CONNECTION_XML), e.getErrorI18NKey()), e.getMessage()), ret);
            } catch (ObsavoConnectionEntryCreationException e) {
                // The known subclasses are caught above; a plain
                // ObsavoConnectionEntryCreationException is rethrown unchecked and ends up in the
                // outer catch as an unexpected error.
                throw new IllegalStateException("Exception must have been handled on a subclass level", e);
            }
            return ret;
        } catch (Throwable t) {
            LogService.getRoot().log(Level.SEVERE, "Unexpected error during validation of a Obsavo connection.", t);
            return ValidationResult.failure("test.unexpected_error", Collections.emptyMap(), t.getMessage());
        }
    }

    /**
     * Reports success without contacting anything; the checks happen in validate.
     */
    @Override
    public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
        return TestResult.success("test.success");
    }

    /**
     * Delegates to the factory, whose ObsavoConnectionEntryCreationException subclasses are what
     * validate maps to field errors.
     */
    public static ObsavoConnectionEntry getObsavoConnectionEntry(ConnectionInformation connectionInformation) throws ObsavoConnectionEntryCreationException {
        return RepositoryObsavoConnectionEntryFactory.create(connectionInformation);
    }

    /**
     * Resolves every parameter through the value provider registry and returns a read-only view,
     * so callers cannot change the map.
     */
    static Map<String, String> getConnectionParameters(ConnectionInformation connectionInformation) {
        return Collections.unmodifiableMap(
                ValueProviderHandlerRegistry.getInstance().injectValues(connectionInformation, null, false)
        );
    }

    /**
     * Joins group and parameter with a dot: ("security", "kerberos_keytab") gives
     * "security.kerberos_keytab".
     */
    public static String getParamFullKey(String groupName, String paramName) {
        return groupName + "." + paramName;
    }

    /**
     * Wraps the full key with ValueProviderUtils.wrapIntoPlaceholder, so the XML refers to a
     * parameter instead of holding its value.
     */
    private static String getPlaceHolder(String groupName, String paramName) {
        return ValueProviderUtils.wrapIntoPlaceholder(getParamFullKey(groupName, paramName));
    }

    /**
     * Turns a stored entry into connection information named "Test configuration": the XML keeps
     * its structure, but seven fields become placeholders and their actual values go into separate
     * parameters. It works on a copy of the source entry.
     */
    public static ConnectionInformation createConnectionInformation(ObsavoConnectionEntry source) throws OperatorException {
        ObsavoConnectionEntry rce = ObsavoConnectionEntry.copyEntry(source);

        // Serializes the copy with the user key before the XML is edited.
        String xml = rce.getAsString(ObsavoTools.getUserKey());
        try {
            Document doc = XMLTools.parse(xml);
            // Only the first obsavo-connection-entry element is rewritten.
            Element element = (Element) doc.getElementsByTagName("obsavo-connection-entry").item(0);
            XMLTools.setTagContents(element, "hiveDB", getPlaceHolder(GROUP_HIVE, PARAM_HIVE_DEFAULT_DATABASE));
            XMLTools.setTagContents(element, "hivepassword", getPlaceHolder(GROUP_HIVE, PARAM_HIVE_PASSWORD));
            XMLTools.setTagContents(element, "securityEnabled", getPlaceHolder(GROUP_SECURITY, PARAM_SECURITY_ENABLE_KERBEROS));
            XMLTools.setTagContents(element, "clientPrincipal", getPlaceHolder(GROUP_SECURITY, PARAM_SECURITY_KERBEROS_PRINCIPAL));
            XMLTools.setTagContents(element, "keytabFile", getPlaceHolder(GROUP_SECURITY, PARAM_SECURITY_KERBEROS_KEYTAB));
            XMLTools.setTagContents(element, "useObsavoProxy", getPlaceHolder(GROUP_OBSAVO_PROXY, PARAM_USE_PROXY));
            XMLTools.setTagContents(element, "obsavoProxyName", getPlaceHolder(GROUP_OBSAVO_PROXY, PARAM_PROXY_NAME));

            // The proxy source tag gets null contents; only the proxy name is carried over as a
            // parameter.
            XMLTools.setTagContents(element, "obsavoProxySource", null);

            // Serializes the whole owning document, not just the element.
            xml = XMLTools.toString(element.getOwnerDocument());
        } catch (XMLException | SAXException | IOException e) {
            throw new OperatorException("Could not convert connection to XML", e);
        }

        // A non-empty keytab path is replaced by the file's bytes as Base64 text, so the parameter
        // holds the keytab contents rather than the path; a null or empty path leaves the
        // parameter null, and a read failure aborts with OperatorException.
        String keyTabFile = rce.getKeytabFile();
        String base64Keytab = null;
        if (keyTabFile != null && !keyTabFile.isEmpty()) {
            try {
                File file = new File(rce.getKeytabFile());
                byte[] encoded = Base64.getEncoder().encode(FileUtils.readFileToByteArray(file));
                base64Keytab = new String(encoded, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new OperatorException("Could not convert keytab file", e);
            }
        }

        // Each builder call fills one parameter, and the rewritten XML now refers to these
        // parameters through its placeholders.
        ConnectionInformation ci = ObsavoConnectionHandler
                .getObsavoConnectionInformationBuilder("Test configuration")
                .withObsavoConnectionXml(xml)
                .withEnableKerberos(rce.isKerberosSecurityEnabled())
                .withKerberosPrincipal(rce.getClientPrincipal())
                .withKerberosKeytab(base64Keytab)
                .withHiveDefaultDB(rce.getHiveDB())
                .withHivePassword(rce.getHivePassword())
                .withUseObsavoProxy(rce.isObsavoProxySetInConnection())
                .withObsavoProxyName(rce.getProxyName())
                .build();
        return ci;
    }

}
