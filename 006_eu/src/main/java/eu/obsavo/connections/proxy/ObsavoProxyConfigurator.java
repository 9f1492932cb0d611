/*
 * Declares the parameters of the Obsavo proxy connection type, groups them for display, builds
 * connection adapters and validates stored settings. getParameterTypes and parametersByGroup both
 * draw on the same two group builders, so a parameter added to a builder shows up in both, in the
 * same order. getAdapter attaches the source ConnectionInformation to each connection, which
 * ObsavoProxyConnection needs for its repository and file lookups. validate reads stored values by
 * "group.parameter" keys and reports errors under those same keys.
 */
package eu.obsavo.connections.proxy;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ValidationUtil;
import com.solrevex.tools.config.ConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The configurator for the Obsavo Proxy connection type to add the specific parameters and other specifics
 */
public class ObsavoProxyConfigurator extends ConnectionAdapterHandler<ObsavoProxyConnection> {

    public static final ObsavoProxyConfigurator INSTANCE = new ObsavoProxyConfigurator();
    /**
     * Used in every I18N key built here and returned by ObsavoProxyConnection.getTypeId, so
     * changing it changes which labels and tooltips are found.
     */
    public static final String TYPE_ID = "obsavo-proxy";
    /**
     * Prefix of tooltip and validation keys, e.g.
     * "connection.parameter.rmx_obsavo.obsavo-proxy.Setup.Obsavo_Proxy_server_host.tip". It
     * differs from getI18NBaseKey, which lacks "connection.parameter.".
     */
    private static final String I18N_BASE_KEY = "connection.parameter.rmx_obsavo." + TYPE_ID;

    /**
     * Group names are the first part of each stored key, e.g. "Setup.Obsavo_Proxy_server_port",
     * and of every tooltip and validation key built from I18N_BASE_KEY.
     */
    public static final String SETUP_GROUP = "Setup";
    public static final String TLS_TRUST_GROUP = "TLSTrust";

    public static final String PARAMETER_SOCKS_SERVER_HOST = "Obsavo_Proxy_server_host";
    public static final String PARAMETER_SOCKS_SERVER_PORT = "Obsavo_Proxy_server_port";
    public static final String PARAMETER_RM_SERVER_USER = "SolreVex_Server_username";
    /**
     * When token use is on, ObsavoProxyAuth writes the JWT into this parameter after removing a
     * leading "Bearer ", replacing any stored password.
     */
    public static final String PARAMETER_RM_SERVER_PASSWORD = "SolreVex_Server_password"; // also JWT
    public static final String PARAMETER_USE_SSL = "Use_SSL";
    public static final String PARAMETER_KEYSTORE_FILE = "Keystore_file";
    /**
     * Hidden flag that switches validation: when false, user and password are required; when true,
     * they are not, and the containing repository must be a VersionedServerRepository.
     */
    public static final String PARAMETER_USE_TOKEN = "Use_Token";
    public static final String PARAMETER_KEYSTORE_PASSWORD = "Keystore_password";
    /**
     * The value is a file name, which ObsavoProxyConnection matches against the connection's other
     * files to find the CA certificate file.
     */
    public static final String PARAMETER_JVM_TRUSTED_CACERTS_FILE = "trusted_ca_cert";

    /**
     * Full key, e.g.
     * "connection.parameter.rmx_obsavo.obsavo-proxy.Setup.Obsavo_Proxy_server_port.validation.range";
     * the range label is given the min and max as arguments.
     */
    private static final String PARAMETER_SOCKS_SERVER_PORT_INVALID_RANGE_LABEL_KEY = I18N_BASE_KEY + "." + SETUP_GROUP + "." + PARAMETER_SOCKS_SERVER_PORT + ".validation.range";
    private static final String PARAMETER_SOCKS_SERVER_PORT_INVALID_NUMBER_LABEL_KEY = I18N_BASE_KEY + "." + SETUP_GROUP + "." + PARAMETER_SOCKS_SERVER_PORT + ".validation.number";
    private static final String PARAMETER_USE_TOKEN_VALIDATION_LABEL_KEY = I18N_BASE_KEY + "." + SETUP_GROUP + "." + PARAMETER_USE_TOKEN + ".validation.error";

    /**
     * These bounds serve both the int parameter type and validate, so the editor range and the
     * validation range always agree.
     */
    private static int MIN_PORT_NUMBER = 0;

    private static int MAX_PORT_NUMBER = 65535;


    public ObsavoProxyConfigurator() {
        super("rmx_obsavo");
    }

    @Override
    public Class<ObsavoProxyConnection> getConfigurableClass() {
        return ObsavoProxyConnection.class;
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        return "rmx_obsavo." + TYPE_ID;
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
        // Setup parameters come first, then the TLS trust ones, the same order parametersByGroup
        // uses.
        List<ParameterType> types = new ArrayList<>();
        types.addAll(getSetupGroupParameters(parameterHandler));
        types.addAll(getTLSTrustGroupParameters(parameterHandler));
        return types;
    }

    private List<ParameterType> getSetupGroupParameters(ParameterHandler parameterHandler) {
        // Maps a parameter key to its tooltip, e.g. the port key to
        // "connection.parameter.rmx_obsavo.obsavo-proxy.Setup.Obsavo_Proxy_server_port.tip".
        Function<String, String> i18n = key -> I18N.getGUILabel(I18N_BASE_KEY + "." + paramName(SETUP_GROUP, key) + ".tip");
        List<ParameterType> types = new ArrayList<>();


        types.add(new ParameterTypeString(PARAMETER_SOCKS_SERVER_HOST, i18n.apply(PARAMETER_SOCKS_SERVER_HOST), false));
        // Port accepts 0 to 65535 and defaults to 1081.
        types.add(new ParameterTypeInt(PARAMETER_SOCKS_SERVER_PORT, i18n.apply(PARAMETER_SOCKS_SERVER_PORT), MIN_PORT_NUMBER, MAX_PORT_NUMBER, 1081));

        // User and password are non-expert and the password is optional, because in token mode the
        // password is filled in at runtime; validate requires both only when Use_Token is false.
        ParameterType userName = new ParameterTypeString(PARAMETER_RM_SERVER_USER, i18n.apply(PARAMETER_RM_SERVER_USER), true);
        userName.setExpert(false);
        types.add(userName);

        ParameterType userPassword = new ParameterTypePassword(PARAMETER_RM_SERVER_PASSWORD, i18n.apply(PARAMETER_RM_SERVER_PASSWORD));
        userPassword.setOptional(true);
        userPassword.setExpert(false);
        types.add(userPassword);

        types.add(new ParameterTypeBoolean(PARAMETER_USE_SSL, i18n.apply(PARAMETER_USE_SSL), false));
        ParameterType keyStoreFile = new ParameterTypeFile(PARAMETER_KEYSTORE_FILE, i18n.apply(PARAMETER_KEYSTORE_FILE), true);
        // Keystore file and password depend on Use_SSL; ObsavoProxyConnection also returns null
        // for both when SSL is off.
        keyStoreFile.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USE_SSL, false, true));
        types.add(keyStoreFile);

        ParameterType keyStorePassword = new ParameterTypePassword(PARAMETER_KEYSTORE_PASSWORD, i18n.apply(PARAMETER_KEYSTORE_PASSWORD));
        keyStorePassword.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USE_SSL, false, true));
        types.add(keyStorePassword);

        // Defaults to false and is hidden, so unless a stored configuration sets it to true,
        // validation asks for user and password.
        ParameterType useToken = new ParameterTypeBoolean(PARAMETER_USE_TOKEN, i18n.apply(PARAMETER_USE_TOKEN), false);
        useToken.setHidden(true);
        types.add(useToken);

        return types;
    }

    private List<ParameterType> getTLSTrustGroupParameters(ParameterHandler parameterHandler) {
        Function<String, String> i18n = key -> I18N.getGUILabel(I18N_BASE_KEY + "." + paramName(TLS_TRUST_GROUP, key) + ".tip");

        List<ParameterType> types = new ArrayList<>();

        // The only TLS trust parameter; it is not tied to Use_SSL, so it applies whether or not
        // SSL is on.
        ParameterType cacertsFile = new ParameterTypeFile(PARAMETER_JVM_TRUSTED_CACERTS_FILE,
                i18n.apply(PARAMETER_JVM_TRUSTED_CACERTS_FILE),
                true);
        types.add(cacertsFile);

        return types;
    }


    @Override
    public Map<String, List<String>> parametersByGroup() {
        // A LinkedHashMap keeps Setup ahead of TLSTrust. The handler is only used for the
        // dependency conditions, so null still yields the same keys.
        Map<String, List<String>> ret = new LinkedHashMap<>();
        ret.put(SETUP_GROUP, getSetupGroupParameters(null).stream().map(ParameterType::getKey).collect(Collectors.toList()));
        ret.put(TLS_TRUST_GROUP, getTLSTrustGroupParameters(null).stream().map(ParameterType::getKey).collect(Collectors.toList()));
        return Collections.unmodifiableMap(ret);
    }

    @Override
    public ObsavoProxyConnection getAdapter(ConnectionInformation connectionInformation, Operator operator) throws ConnectionAdapterException, ConfigurationException {
        // The connection's getContainingRepository, getFullName and file lookups all read this
        // information, so they fail on a null field if this step is skipped.
        ObsavoProxyConnection conn = super.getAdapter(connectionInformation, operator);
        conn.setOriginalInformation(connectionInformation);
        return conn;
    }

    @Override
    public ValidationResult validate(ConnectionInformation information) {
        // Starts as success and is merged with a failure only if at least one error was collected.
        ValidationResult ret = ValidationResult.success("validation.success");
        Map<String, String> errorMessages = new HashMap<>();

        // Stored values are strings keyed "group.parameter", e.g.
        // "Setup.Obsavo_Proxy_server_port".
        String socksPortValue = confParam(SETUP_GROUP, PARAMETER_SOCKS_SERVER_PORT, information).getValue();

        // A value that does not parse, including a missing one, gives the number error with the
        // raw text; one that parses but is out of bounds gives the range error. For example, "abc"
        // gives the number error and "70000" the range error.
        try {
            int portValue = Integer.parseInt(socksPortValue);
            if (portValue < MIN_PORT_NUMBER || portValue > MAX_PORT_NUMBER) {
                addError(errorMessages, SETUP_GROUP, PARAMETER_SOCKS_SERVER_PORT, I18N.getGUILabel(PARAMETER_SOCKS_SERVER_PORT_INVALID_RANGE_LABEL_KEY, MIN_PORT_NUMBER, MAX_PORT_NUMBER));
            }
        } catch (Exception ex) {
            addError(errorMessages, SETUP_GROUP, PARAMETER_SOCKS_SERVER_PORT, I18N.getGUILabel(PARAMETER_SOCKS_SERVER_PORT_INVALID_NUMBER_LABEL_KEY, socksPortValue));
        }

        // Boolean.valueOf(null) is false, so a missing Use_Token value counts as credentials mode
        // and user and password are checked.
        if (!Boolean.valueOf(confParam(SETUP_GROUP, PARAMETER_USE_TOKEN, information).getValue())) {
            if (!ValidationUtil.isValueSet(confParam(SETUP_GROUP, PARAMETER_RM_SERVER_USER, information))) {
                addError(errorMessages, SETUP_GROUP, PARAMETER_RM_SERVER_USER, "validation.value_missing");
            }

            if (!ValidationUtil.isValueSet(confParam(SETUP_GROUP, PARAMETER_RM_SERVER_PASSWORD, information))) {
                addError(errorMessages, SETUP_GROUP, PARAMETER_RM_SERVER_PASSWORD, "validation.value_missing");
            }
        }
        // The host is required in both modes.
        if (!ValidationUtil.isValueSet(confParam(SETUP_GROUP, PARAMETER_SOCKS_SERVER_HOST, information))) {
            addError(errorMessages, SETUP_GROUP, PARAMETER_SOCKS_SERVER_HOST, "validation.value_missing");
        }

        ConfigurationParameter useToken = confParam(SETUP_GROUP, PARAMETER_USE_TOKEN, information);
        // Token mode is valid only in a versioned server repository, which matches what
        // ObsavoProxyAuth needs at runtime.
        if (ValidationUtil.isValueSet(useToken) && Boolean.parseBoolean(useToken.getValue())) {
            if (!(information.getRepository() instanceof VersionedServerRepository)) {
                addError(errorMessages, SETUP_GROUP, PARAMETER_USE_TOKEN, I18N.getGUILabel(PARAMETER_USE_TOKEN_VALIDATION_LABEL_KEY));
            }
        }

        if (!errorMessages.isEmpty()) {
            ret = ValidationResult.merge(ret, ValidationResult.failure(information.getConfiguration().getType(), errorMessages));
        }

        return ret;
    }

    private static String paramName(String parameterGroup, String parameterKey) {
        return parameterGroup + "." + parameterKey;
    }

    private static ConfigurationParameter confParam(String parameterGroup, String parameterKey, ConnectionInformation information) {
        return information.getConfiguration().getParameter(paramName(parameterGroup, parameterKey));
    }

    /**
     * Errors are stored under the same "group.parameter" key the value was read from, so a later
     * error for the same parameter replaces an earlier one.
     */
    private static void addError(Map<String, String> errorMap, String parameterGroup, String parameterKey, String format, Object... o) {
        errorMap.put(paramName(parameterGroup, parameterKey), String.format(format, o));
    }

}
