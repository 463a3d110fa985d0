/*
 * Builds the program's configuration in one step: load reads key=value pairs from
 * fcdocconverter.ini into a Properties object, then hands that same object to ApplicationConfig
 * and LibreOfficeConfig, which each pick their own keys and fall back to defaults. The constructor
 * is private, so load is the way to get an instance, and both sections are fixed once it returns.
 */
package com.zalralia.tools.config;

import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Main configuration class for DocConverter
 * Simple file-based configuration with default fallback values
 */
public final class DocConverterConfig {
    private static final String CONFIG_FILE_NAME = "fcdocconverter.ini";

    private final Properties properties;
    private final ApplicationConfig applicationConfig;
    private final LibreOfficeConfig libreOfficeConfig;

    private DocConverterConfig(Properties properties, Logger logger) {
        this.properties = properties;

        // Initialize configuration objects
        this.applicationConfig = new ApplicationConfig(properties, logger);
        this.libreOfficeConfig = new LibreOfficeConfig(properties, logger);
    }

    /**
     * Create configuration by loading properties from ini file if present
     */
    public static DocConverterConfig load(Logger logger) {
        logger.info("Loading DocConverter configuration from ini file");

        Properties properties = loadPropertiesFromFile(logger);

        DocConverterConfig config = new DocConverterConfig(properties, logger);
        logger.info("DocConverter configuration loaded successfully");

        return config;
    }

    /**
     * Load properties from ini file in current working directory
     */
    private static Properties loadPropertiesFromFile(Logger logger) {
        Properties properties = new Properties();
        // The relative name resolves against the process's current working directory, so which
        // file is found depends on where the program is started.
        File configFile = Paths.get(CONFIG_FILE_NAME).toFile();

        if (configFile.exists() && configFile.canRead()) {
            logger.info("Found ini file: " + configFile.getAbsolutePath());

            try (InputStream configStream = new FileInputStream(configFile)) {
                properties.load(configStream);
                logger.info("Successfully loaded " + properties.size() + " properties from ini file");
            } catch (IOException e) {
                // A read error is logged but not thrown; the properties object is returned as it
                // stands, and any key it lacks takes its default in the section classes.
                logger.warning("Error reading ini file: " + e.getMessage() + ". Using default configuration.");
            }
        } else {
            logger.info("No ini file found at: " + CONFIG_FILE_NAME + ". Using default configuration.");
        }

        return properties;
    }

    // Getters for configuration sections
    public ApplicationConfig getApplicationConfig() { return applicationConfig; }
    public LibreOfficeConfig getLibreOfficeConfig() { return libreOfficeConfig; }

    // Utility methods
    public Properties getProperties() { return new Properties(properties); }

    @Override
    public String toString() {
        return String.format("DocConverterConfig{%s, %s}",
                applicationConfig.toString(),
                libreOfficeConfig.toString()
        );
    }
}
