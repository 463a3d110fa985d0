/*
 * Wraps one FileConverter, picked in the constructor, behind an initialize-then-use-then-shutdown
 * lifecycle. Callers must call initialize() before convertFile(), which otherwise throws
 * IllegalStateException. Two volatile flags hold the state and are read without locks by the
 * status and guard methods. Shutdown is terminal: once it completes, initialize() refuses to run
 * again.
 */
package com.zalralia.tools.libreoffice;

import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Public facade for LibreOffice file conversion.
 *
 * Dispatches to either {@link UnoFileConverter} or
 * {@link CliFileConverter} based on
 * {@code LibreOfficeConfig.getConverterType()} — the choice is made once at
 * construction time and the chosen mechanism is then used for every
 * conversion (no runtime fallback between the two).
 */
public class LibreOfficeFacade implements AutoCloseable {

    private final LibreOfficeConfig config;
    private final Logger logger;
    private final FileConverter fileConverter;

    /**
     * Both flags are read outside any lock by the fast paths, so volatile keeps those reads
     * current; shutdown is never reset to false.
     */
    private volatile boolean initialized = false;
    private volatile boolean shutdown = false;

    /**
     * Each lock serializes only its own method; initialize and shutdown do not hold the same lock.
     */
    private final ReentrantLock initializationLock = new ReentrantLock();
    private final ReentrantLock shutdownLock = new ReentrantLock();

    public LibreOfficeFacade(Logger logger, LibreOfficeConfig config) {
        this.logger = logger;
        this.config = config;
        this.fileConverter = createFileConverter(config, logger);
    }

    /**
     * The unlocked check is a fast path, and the check under the lock stops two threads from both
     * starting the converter.
     */
    public void initialize() {
        if (shutdown) {
            throw new IllegalStateException("LibreOffice facade has been shutdown and cannot be reinitialized");
        }
        if (initialized) {
            return; // Already initialized
        }

        initializationLock.lock();
        try {
            // Double-check after acquiring lock
            if (initialized) {
                return;
            }

            logger.info("Initializing LibreOffice facade...");

            fileConverter.initialize();
            // Set only once the converter started, so a failed start is tried again next time.
            initialized = true;

            logger.info("LibreOffice facade initialized successfully");

        } catch (Exception e) {
            logger.severe("Error initializing LibreOffice facade: " + e.getMessage());
            throw new RuntimeException("Failed to initialize LibreOffice facade", e);
        } finally {
            initializationLock.unlock();
        }
    }

    private static FileConverter createFileConverter(LibreOfficeConfig config, Logger logger) {
        // Any value other than "cli" in any letter case (for example "CLI") picks CLI; every other
        // value, including null, falls through to UNO.
        if ("cli".equalsIgnoreCase(config.getConverterType())) {
            logger.info("Using CLI file converter (soffice subprocess)");
            return new CliFileConverter(logger, config);
        }
        logger.info("Using UNO file converter (LibreOffice Java API, pooled connections)");
        return new UnoFileConverter(logger, config);
    }

    public boolean convertFile(String inFile, String outFile) throws IOException {
        ensureInitialized();
        return fileConverter.convertFile(inFile, outFile);
    }

    @Override
    public void close() {
        shutdown();
    }

    /**
     * Repeated calls return at once after the first success. If the converter's shutdown throws,
     * the error is only logged and both flags stay unchanged, so a later call tries again.
     */
    public void shutdown() {
        shutdownLock.lock();
        try {
            if (shutdown) {
                return;
            }

            logger.info("Shutting down LibreOffice facade...");

            if (fileConverter != null) {
                fileConverter.shutdown();
            }

            shutdown = true;
            initialized = false;

        } catch (Exception e) {
            logger.severe("Error shutting down LibreOfficeFacade: " + e);
        } finally {
            shutdownLock.unlock();
        }
    }

    public String getStatusInfo() {
        // Shutdown is checked first because it is terminal; a facade that was never initialized
        // and then shut down reports shutdown.
        if (shutdown) {
            return "LibreOffice facade has been shutdown";
        }
        if (!initialized) {
            return "LibreOffice facade not initialized";
        }

        return "LibreOffice Status: " + fileConverter.getStatusInfo();
    }

    public boolean isConnected() {
        if (!initialized || shutdown) {
            return false;
        }
        return fileConverter.isConnected();
    }

    public LibreOfficeConfig getConfig() {
        return config;
    }

    public Logger getLogger() { return logger; }


    /**
     * Guards every conversion; it checks the flags without locking, so it reads the state at the
     * moment of the call.
     */
    private void ensureInitialized() {
        if (shutdown) {
            throw new IllegalStateException("LibreOffice facade has been shutdown");
        }
        if (!initialized) {
            throw new IllegalStateException("LibreOffice facade not initialized. Call initialize() first.");
        }
    }

    public boolean isInitialized() {
        return initialized && !shutdown;
    }

    public boolean isShutdown() {
        return shutdown;
    }

}
