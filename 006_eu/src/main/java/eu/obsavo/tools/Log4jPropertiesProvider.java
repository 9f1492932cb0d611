package eu.obsavo.tools;

import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import eu.obsavo.ObsavoTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Singleton that builds the log4j configuration from the settings, an optional user properties
 * file and appender sets registered at runtime.
 */
public class Log4jPropertiesProvider {

    private static final String ROOTLOGGER = "log4j.rootLogger";
    private static final String DEFAULT_APPENDER = "RadoopLog4jAppender";

    public static final String APPENDER_PREFIX = "log4j.appender.";
    public static final String OBSAVO_LOG4J_LOG = "obsavo_log4j.log";

    private static final Log4jPropertiesProvider instance = new Log4jPropertiesProvider();

    /**
     * Keyed by appender name (the first appender of each registered root logger); registering the
     * same name again replaces the earlier set.
     */
    private Map<String, Properties> runtimeLog4jProperties = Collections.synchronizedMap(new HashMap<>());

    /**
     * Path of the last config file that failed to load, so the same failure is warned about only
     * once. Cleared on a successful load or when logging is disabled.
     */
    private String wrongConfigFilePathMemento = null;

    private Log4jPropertiesProvider() {
    }

    public static Log4jPropertiesProvider getInstance() {
        return instance;
    }

    /**
     * Adds properties programmatically on runtime to existing conf from file or default setup.
     * The properties are expected to have root logger set (rootLogger) containing one or more appender.
     * Appenders that were already added will be overwritten, so if no intention to the contrary, appender names should be unique.
     *
     * @param prop Log4jProperties to be added
     */
    public void addRuntimeLog4jProperties(Properties prop) {
        // Requires a rootLogger of the form "LEVEL, APPENDER[, ...]". Only the first appender
        // becomes the key: "DEBUG, A1, A2" gives "A1". No appender throws
        // ArrayIndexOutOfBoundsException; no rootLogger throws NullPointerException.
        String appender = prop.getProperty(ROOTLOGGER).split(",")[1].trim();
        // Dropped because getLog4jProperties writes one combined rootLogger, which the putAll of
        // runtime sets must not overwrite.
        prop.remove(ROOTLOGGER);
        runtimeLog4jProperties.put(appender, prop);
    }

    /**
     * Removes an appender set from runtime.
     *
     * @param name name of the appender to be removed
     */
    public void removeRuntimeLog4jProperties(String name) {
        // Trimmed to match the trimmed keys stored by addRuntimeLog4jProperties.
        runtimeLog4jProperties.remove(name.trim());
    }

    /**
     * The properties are determined in the following way:
     * - Check if the logging was enabled in the settings. If yes go ahead, otherwise remove obsavo appenders that was added from runtime, set logging level to DEBUG and return.
     * - Check if user specified a log4j conf file. If yes, use the configuration (the appender(s) that were set here) for the appender(s) set in the configuration's root logger,
     *   removes obsavo appender set from runtime. If anything goes wrong, fall back to default, otherwise the log4j conf is used as is.
     * - If without log4j conf use obsavo's predefined appender.
     * - The properties which are added to the root logger gets added automatically as the appender is added to the root loggger.
     * - Append the appenders set from runtime to the existing log4j properties.
     *
     * @return the properties for log4j
     */
    public Properties getLog4jProperties() {
        Properties log4jProperties = new Properties();
        boolean log4jLogging = Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.obsavo.log4j"));
        // The root logger always stays at DEBUG. A level from the file is pushed down to each
        // appender's Threshold instead, so runtime appenders still receive DEBUG.
        StringBuilder rootLoggerConfig = new StringBuilder("DEBUG");

        if (log4jLogging) {

            boolean fromFile = false;

            String configFile = ParameterService.getParameterValue("solrevex.obsavo.log4j.properties");
            if (configFile != null && !configFile.isEmpty()) {
                try (FileInputStream log4jFIS = new FileInputStream(new File(configFile))) {
                    log4jProperties.load(log4jFIS);

                    // Sent to the IllegalArgumentException handler below, which falls back to the
                    // default appender.
                    if (log4jProperties.getProperty(ROOTLOGGER) == null) {
                        throw new IllegalArgumentException("log4j.rootLogger property not found.");
                    }

                    String[] rootLoggerProps = log4jProperties.getProperty(ROOTLOGGER).split(",");
                    // A rootLogger with only a level adds no appenders, but the file still counts
                    // as loaded.
                    if (rootLoggerProps.length >= 2) {
                        String logLevel = rootLoggerProps[0].trim();
                        for (int i = 1; i < rootLoggerProps.length; i++) {
                            String thresholdProperty = APPENDER_PREFIX + rootLoggerProps[i].trim() + ".Threshold";
                            // Example: "INFO, A, B" with no A.Threshold sets A.Threshold=INFO and
                            // makes the root "DEBUG,A,B". A Threshold already in the file is kept.
                            if (!logLevel.equals("DEBUG") && log4jProperties.getProperty(thresholdProperty) == null) {
                                log4jProperties.setProperty(thresholdProperty, logLevel);
                            }
                            rootLoggerConfig.append("," + rootLoggerProps[i].trim());
                        }
                    }
                    fromFile = true;
                    // A file configuration replaces the default Obsavo appender. Clearing the
                    // memento makes a later failure of the same path warn again.
                    removeRuntimeLog4jProperties(DEFAULT_APPENDER);
                    wrongConfigFilePathMemento = null;

                } catch (FileNotFoundException ex) {
                    logConfigFileException("The specified log4j properties file is not found. Using default logging settings.", configFile, ex);
                } catch (IOException ex) {
                    logConfigFileException("An error occured while reading the file. Using default logging settings.", configFile, ex);
                } catch (IllegalArgumentException ex) {
                    logConfigFileException("Inappropriate file content. Using default logging settings.", configFile, ex);
                }
            }

            // Reached when no file is configured or loading it failed. The default rolling
            // appender (15 MB, 1 backup) is registered again on every call and overwrites its
            // previous entry.
            if (!fromFile) {
                String logLocation = ObsavoTools.getLogDir() + File.separator + OBSAVO_LOG4J_LOG;
                addRuntimeLog4jProperties(setupAppenderForRoot(DEFAULT_APPENDER, logLocation, 15, 1));
            }

        } else {
            // Other runtime appenders remain and are still appended below.
            removeRuntimeLog4jProperties(DEFAULT_APPENDER);
            wrongConfigFilePathMemento = null;
        }

        // Runtime sets are merged last, so their keys override same-named keys from the file.
        synchronized (runtimeLog4jProperties) {
            for (Map.Entry<String, Properties> entry : runtimeLog4jProperties.entrySet()) {
                rootLoggerConfig.append("," + entry.getKey());
                log4jProperties.putAll(entry.getValue());
            }
        }
        log4jProperties.setProperty(ROOTLOGGER, rootLoggerConfig.toString());

        return log4jProperties;
    }

    /**
     * Log message in case of any exception while reading config file and keep memento of the path
     * to make sure the logging happens only once.
     *
     * @param msg Log message to be shown in the logger.
     * @param configFilePath path of the file
     * @param t Throwable which was thrown.
     */
    private void logConfigFileException(String msg, String configFilePath, Throwable t) {
        // configFilePath is non-null because the caller checks it. The memento changes only when a
        // warning is actually logged.
        if (! configFilePath.equals(wrongConfigFilePathMemento)) {
            LogService.getRoot().log(Level.WARNING, msg, t);
        wrongConfigFilePathMemento = configFilePath;
        }
    }

    /**
     * Sets up minimal log4j config for this appender with default configurations.
     *
     * @param appender the name of the appender
     * @param logfile log file path and name
     * @param maxFileSize maximum allowed size of the log file in MB
     * @param maxBackupIndex number of bakcups kept
     *
     * @return the set of properties
     */
    public static Properties setupAppenderForRoot(String appender, String logfile, int maxFileSize, int maxBackupIndex) {
        Properties defaultProperties = new Properties();
        // Same "DEBUG, name" shape that addRuntimeLog4jProperties parses, so the appender name
        // becomes the map key.
        defaultProperties.put(ROOTLOGGER, "DEBUG, " + appender);
        defaultProperties.setProperty(APPENDER_PREFIX + appender, "org.apache.log4j.RollingFileAppender");
        defaultProperties.setProperty(APPENDER_PREFIX + appender + ".layout", "org.apache.log4j.PatternLayout");
        defaultProperties.setProperty(APPENDER_PREFIX + appender + ".layout.ConversionPattern", "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p %c{1}:%L - %m%n");
        defaultProperties.setProperty(APPENDER_PREFIX + appender + ".File", logfile);
        // The size is in MB: 15 gives "15MB".
        defaultProperties.setProperty(APPENDER_PREFIX + appender + ".MaxFileSize", maxFileSize + "MB");
        defaultProperties.setProperty(APPENDER_PREFIX + appender + ".MaxBackupIndex", String.valueOf(maxBackupIndex));
        return defaultProperties;
    }
}
