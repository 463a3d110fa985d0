/*
 * Turns the shared properties into typed LibreOffice settings. The constructor reads each key
 * through one of four typed helpers that trim the text, log what was set and fall back to a
 * constant default when the key is absent or, for numbers, unparseable. All fields are final, so
 * values are fixed after construction; only the pool size is corrected at load time, while the
 * concurrent CLI limit is clamped in its getter. getSofficeExecutable works out the binary
 * location on each call from the configured directory, the Java library path or the system PATH.
 */
package com.zalralia.tools.config.libreoffice;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * LibreOffice-specific configuration
 */
public final class LibreOfficeConfig {

    // Default values
    private static final long DEFAULT_BOOTSTRAP_TIMEOUT_MS = 30000;
    private static final long DEFAULT_SHUTDOWN_TIMEOUT_MS = 15000;
    private static final long DEFAULT_IDLE_TIMEOUT_MS = 3600000; // 1 hour
    private static final long DEFAULT_RETRY_DELAY_MS = 2000;
    private static final int DEFAULT_CONNECTION_RETRY_COUNT = 3;
    private static final boolean DEFAULT_EAGER_LOAD = true;
    private static final boolean DEFAULT_ENABLE_PERFORMANCE_MONITORING = false;
    private static final boolean DEFAULT_HEALTH_CHECK_ENABLED = true;
    private static final long DEFAULT_HEALTH_CHECK_INTERVAL_MS = 1800000; // 30 minutes
    private static final boolean DEFAULT_TERMINATE_ON_CONNECTION_FAILURE = false;
    private static final String DEFAULT_CONVERTER_TYPE = "uno";
    private static final long DEFAULT_CLI_CONVERSION_TIMEOUT_MS = 20000;
    private static final int DEFAULT_CONNECTION_PORT = 2002;
    private static final int DEFAULT_MAX_CONCURRENT_CLI_CONVERSIONS = 2;
    private static final int DEFAULT_POOL_SIZE = 1;
    private static final long DEFAULT_POOL_ACQUIRE_TIMEOUT_MS = 15000;
    private static final long DEFAULT_OPERATION_TIMEOUT_MS = 30000; // 30 seconds
    /**
     * Base binary name; getSofficeExecutable appends the platform suffix when needed.
     */
    private static final String SOFFICE_EXECUTABLE = "soffice";

    // Configuration properties
    private final long bootstrapTimeoutMs;
    private final long shutdownTimeoutMs;
    private final long idleTimeoutMs;
    private final int connectionRetryCount;
    private final long retryDelayMs;
    private final boolean eagerLoad;
    private final boolean enablePerformanceMonitoringLogs;
    private final boolean healthCheckEnabled;
    private final long healthCheckIntervalMs;
    private final boolean terminateOnConnectionFailure;
    private final String converterType;
    private final String sofficePath;
    private final long cliConversionTimeoutMs;
    private final int connectionPort;
    private final int maxConcurrentCliConversions;
    private final int poolSize;
    private final long poolAcquireTimeoutMs;
    private final long operationTimeoutMs;

    public LibreOfficeConfig(Properties properties, Logger logger) {
        logger.info("Loading LibreOffice configuration from properties");

        // Each key is read independently, so one bad value resets only that setting to its
        // default.
        this.bootstrapTimeoutMs = getLongProperty(properties, "LIBREOFFICE_BOOTSTRAP_TIMEOUT_MS", DEFAULT_BOOTSTRAP_TIMEOUT_MS, logger);
        this.shutdownTimeoutMs = getLongProperty(properties, "LIBREOFFICE_SHUTDOWN_TIMEOUT_MS", DEFAULT_SHUTDOWN_TIMEOUT_MS, logger);
        this.idleTimeoutMs = getLongProperty(properties, "IDLE_SHUTDOWN_LIBREOFFICE_DELAY_MS", DEFAULT_IDLE_TIMEOUT_MS, logger);
        this.connectionRetryCount = getIntProperty(properties, "LIBREOFFICE_CONNECTION_RETRY_COUNT", DEFAULT_CONNECTION_RETRY_COUNT, logger);
        this.retryDelayMs = getLongProperty(properties, "LIBREOFFICE_RETRY_DELAY_MS", DEFAULT_RETRY_DELAY_MS, logger);
        this.eagerLoad = getBooleanProperty(properties, "EAGER_LOAD_LIBREOFFICE", DEFAULT_EAGER_LOAD, logger);
        this.enablePerformanceMonitoringLogs = getBooleanProperty(properties, "LIBREOFFICE_ENABLE_PERFORMANCE_MONITORING", DEFAULT_ENABLE_PERFORMANCE_MONITORING, logger);
        this.healthCheckEnabled = getBooleanProperty(properties, "LIBREOFFICE_HEALTH_CHECK_ENABLED", DEFAULT_HEALTH_CHECK_ENABLED, logger);
        this.healthCheckIntervalMs = getLongProperty(properties, "LIBREOFFICE_HEALTH_CHECK_INTERVAL_MS", DEFAULT_HEALTH_CHECK_INTERVAL_MS, logger);
        this.terminateOnConnectionFailure = getBooleanProperty(properties, "LIBREOFFICE_TERMINATE_ON_CONNECTION_FAILURE", DEFAULT_TERMINATE_ON_CONNECTION_FAILURE, logger);
        this.converterType = getStringProperty(properties, "LIBREOFFICE_CONVERTER_TYPE", DEFAULT_CONVERTER_TYPE, logger);
        // An empty default means no directory is configured, which sends getSofficeExecutable to
        // its search of the library path.
        this.sofficePath = getStringProperty(properties, "LIBREOFFICE_SOFFICE_EXECUTABLE", "", logger);
        this.cliConversionTimeoutMs = getLongProperty(properties, "LIBREOFFICE_CLI_CONVERSION_TIMEOUT_MS", DEFAULT_CLI_CONVERSION_TIMEOUT_MS, logger);
        this.connectionPort = getIntProperty(properties, "LIBREOFFICE_CONNECTION_PORT", DEFAULT_CONNECTION_PORT, logger);
        this.maxConcurrentCliConversions = getIntProperty(properties, "LIBREOFFICE_MAX_CONCURRENT_CONVERSIONS", DEFAULT_MAX_CONCURRENT_CLI_CONVERSIONS, logger);
        // Read into a local first so it can be checked before the final field is assigned.
        int poolSize = getIntProperty(properties, "LIBREOFFICE_POOL_SIZE", DEFAULT_POOL_SIZE, logger);
        // Values below one are replaced: 0 or -2 both become 1 with a warning, while large values
        // pass through unchanged.
        if (poolSize < 1) {
            logger.warning("Invalid LIBREOFFICE_POOL_SIZE value: " + poolSize + ", using " + DEFAULT_POOL_SIZE);
            poolSize = DEFAULT_POOL_SIZE;
        }
        this.poolSize = poolSize;
        this.poolAcquireTimeoutMs = getLongProperty(properties, "LIBREOFFICE_POOL_ACQUIRE_TIMEOUT_MS", DEFAULT_POOL_ACQUIRE_TIMEOUT_MS, logger);
        this.operationTimeoutMs = getLongProperty(properties, "LIBREOFFICE_OPERATION_TIMEOUT_MS", DEFAULT_OPERATION_TIMEOUT_MS, logger);
        // Runs after every field is assigned, so the logged summary shows the final values.
        logger.info("LibreOffice configuration loaded: " + this.toString());
    }

    /**
     * Trims before parsing, so " 5000 " gives 5000; an empty value, text such as "5s" or a number
     * beyond long range throws NumberFormatException, which is logged and turns into defaultValue.
     * Negative numbers are accepted as given.
     */
    private long getLongProperty(Properties properties, String key, long defaultValue, Logger logger) {
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                long result = Long.parseLong(value.trim());
                logger.info("Set " + key + " to: " + result);
                return result;
            } catch (NumberFormatException e) {
                logger.warning("Invalid " + key + " value: " + value + ", using default: " + defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Same pattern as getLongProperty but limited to int range, so "3000000000" fails to parse and
     * falls back to defaultValue with a warning.
     */
    private int getIntProperty(Properties properties, String key, int defaultValue, Logger logger) {
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                int result = Integer.parseInt(value.trim());
                logger.info("Set " + key + " to: " + result);
                return result;
            } catch (NumberFormatException e) {
                logger.warning("Invalid " + key + " value: " + value + ", using default: " + defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Unlike the numeric helpers, an empty or whitespace-only value is treated as absent and
     * silently yields defaultValue.
     */
    private String getStringProperty(Properties properties, String key, String defaultValue, Logger logger) {
        String value = properties.getProperty(key);
        if (value != null && !value.trim().isEmpty()) {
            logger.info("Set " + key + " to: " + value.trim());
            return value.trim();
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any letter case; any other text that is present,
     * including "yes", "1" or an empty value, becomes false and is logged as set rather than
     * warned about, so the default applies only when the key is missing.
     */
    private boolean getBooleanProperty(Properties properties, String key, boolean defaultValue, Logger logger) {
        String value = properties.getProperty(key);
        if (value != null) {
            boolean result = Boolean.parseBoolean(value.trim());
            logger.info("Set " + key + " to: " + result);
            return result;
        }
        return defaultValue;
    }

    // Getters
    public long getBootstrapTimeoutMs() { return bootstrapTimeoutMs; }
    public long getShutdownTimeoutMs() { return shutdownTimeoutMs; }
    public long getIdleTimeoutMs() { return idleTimeoutMs; }
    public int getConnectionRetryCount() { return connectionRetryCount; }
    public long getRetryDelayMs() { return retryDelayMs; }
    public boolean isEagerLoad() { return eagerLoad; }
    public boolean isPerformanceMonitoringLogsEnabled() { return enablePerformanceMonitoringLogs; }
    public boolean isHealthCheckEnabled() { return healthCheckEnabled; }
    public long getHealthCheckIntervalMs() { return healthCheckIntervalMs; }
    public boolean shouldTerminateOnConnectionFailure() { return terminateOnConnectionFailure; }
    public String getConverterType() { return converterType; }
    public long getCliConversionTimeoutMs() { return cliConversionTimeoutMs; }
    public int getConnectionPort() { return connectionPort; }
    /**
     * Clamps at read time rather than at load, so a configured 0 or -1 yields 1 here while the
     * stored field keeps the raw value.
     */
    public int getMaxConcurrentCliConversions() { return Math.max(1, maxConcurrentCliConversions); }
    public int getPoolSize() { return poolSize; }
    public long getPoolAcquireTimeoutMs() { return poolAcquireTimeoutMs; }
    public long getOperationTimeoutMs() { return operationTimeoutMs; }
    public String getSofficePath() { return sofficePath; }

    public String getSofficeExecutable() {
        // Adds ".exe" only when os.name starts with "Windows"; on other systems the name stays
        // plain "soffice".
        String executableName = SOFFICE_EXECUTABLE + (System.getProperty("os.name", "").startsWith("Windows") ? ".exe" : "");
        // A configured path is treated as the directory holding the binary, so "/opt/lo/program"
        // gives "/opt/lo/program/soffice"; it is returned without checking that the file exists.
        if (sofficePath != null && !sofficePath.isEmpty()) {
            return new File(sofficePath, executableName).getAbsolutePath();
        }
        // Look for soffice in LibreOffice entries of java.library.path
        String[] libpaths = System.getProperty("java.library.path", "").split(File.pathSeparator);
        for (String path : libpaths) {
            // Only entries whose lower-cased text contains "libreoffice" are tried, in
            // library-path order, and the first one holding an existing, executable file is
            // returned.
            if (path.toLowerCase().contains("libreoffice")) {
                File candidate = new File(path, executableName);
                if (candidate.exists() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return executableName; // Fallback to just the binary name, relying on system PATH
    }

    @Override
    public String toString() {
        // Builds the single-line summary logged at the end of the constructor; it reads the stored
        // fields only and does not resolve the soffice executable.
        return String.format("LibreOfficeConfig{bootstrapTimeout=%dms, shutdownTimeout=%dms, " +
                        "idleTimeout=%dms, retryCount=%d, retryDelay=%dms, eagerLoad=%b, " +
                        "processMonitoring=%b, healthCheckEnabled=%b, healthCheckInterval=%dms, " +
                        "terminateOnConnectionFailure=%b, converterType=%s, sofficeExecutable=%s, " +
                        "cliConversionTimeout=%dms, connectionPort=%d, maxConcurrentCliConversions=%d, " +
                        "poolSize=%d, poolAcquireTimeout=%dms, operationTimeout=%dms}",
                bootstrapTimeoutMs, shutdownTimeoutMs, idleTimeoutMs, connectionRetryCount,
                retryDelayMs, eagerLoad, enablePerformanceMonitoringLogs, healthCheckEnabled,
                healthCheckIntervalMs, terminateOnConnectionFailure, converterType, sofficePath,
                cliConversionTimeoutMs, connectionPort, maxConcurrentCliConversions, poolSize,
                poolAcquireTimeoutMs, operationTimeoutMs);
    }
}
