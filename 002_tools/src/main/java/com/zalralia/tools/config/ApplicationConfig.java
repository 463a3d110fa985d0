/*
 * Reads an optional key from the shared properties once at construction and stores it trimmed, or
 * null when it is absent or blank; isSecurityEnabled reports whether one was found.
 */
package com.zalralia.tools.config;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Application-specific configuration
 */
public final class ApplicationConfig {
    private static final String SECURITY_KEY_PROPERTY = "FCDOCCONVERTER_SECURITY_KEY";

    private final String securityKey;

    public ApplicationConfig(Properties properties, Logger logger) {
        this.securityKey = loadSecurityKey(properties, logger);
    }

    private String loadSecurityKey(Properties properties, Logger logger) {
        String key = properties.getProperty(SECURITY_KEY_PROPERTY);
        // A value of only spaces counts as unset, so "   " disables the check rather than
        // requiring a blank key.
        if (key == null || key.trim().isEmpty()) {
            logger.info("No security key configured. All requests will be accepted without key verification.");
            return null;
        } else {
            logger.info("Found security key in configuration. Will check this key for all requests.");
            return key.trim();
        }
    }

    // Getters
    public String getSecurityKey() { return securityKey; }

    // Business logic method
    public boolean isSecurityEnabled() {
        return securityKey != null;
    }

    @Override
    public String toString() {
        // Prints only the enabled flag, which keeps the key value itself out of this string.
        return String.format("ApplicationConfig{securityEnabled=%b}", isSecurityEnabled());
    }
}
