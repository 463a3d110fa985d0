/*
 * Converts files to PDF through a pool of LibreOffice connection managers, with an optional health
 * check and an optional idle timeout built from the config. initialize can warm the pool on a
 * daemon thread. convertFile acquires a manager, copies the input to a temporary file and loads it
 * read-only. It exports to a temporary PDF, bounding both load and store by the operation timeout,
 * and moves the PDF into place only on success. Every conversion releases its manager, deletes
 * leftover temporaries and records activity. The idle timeout pauses health checks and disposes
 * idle connections, and the next conversion resumes the checks.
 */
package com.zalralia.tools.libreoffice;

import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;
import com.zalralia.tools.healthcheck.HealthCheckManager;
import com.zalralia.tools.healthcheck.HealthCheckStrategy;
import com.zalralia.tools.healthcheck.libreoffice.LibreOfficeHealthChecker;
import com.zalralia.tools.libreoffice.connection.LibreOfficeConnection;
import com.zalralia.tools.libreoffice.connection.LibreOfficeConnectionManager;
import com.zalralia.tools.libreoffice.connection.LibreOfficeConnectionPool;
import com.zalralia.tools.performance.PerformanceTimer;
import com.zalralia.tools.time.IdleTimeoutManager;
import com.sun.star.beans.PropertyValue;
import com.sun.star.document.UpdateDocMode;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UNO API-based file converter using LibreOfficeConnectionPool.
 * Each conversion acquires its own connection manager from the pool.
 */
public class UnoFileConverter implements FileConverter {
    /**
     * The pool is created in the constructor and shared with the health checker and the idle
     * callback; shutdown closes it last.
     */
    private final LibreOfficeConnectionPool connectionPool;
    private final Logger logger;
    private final LibreOfficeConfig config;
    /**
     * This is empty unless health checks are enabled with a positive interval.
     */
    private final Optional<HealthCheckManager> healthCheckManager;
    private final Optional<IdleTimeoutManager> idleTimeoutManager;

    public UnoFileConverter(Logger logger, LibreOfficeConfig config) {
        this.logger = logger;
        this.config = config;
        this.connectionPool = new LibreOfficeConnectionPool(config, logger);

        // Both conditions must hold, so health checks enabled with an interval of 0 produce no
        // manager.
        if (config.isHealthCheckEnabled() && config.getHealthCheckIntervalMs() > 0) {
            HealthCheckStrategy healthCheckStrategy = new LibreOfficeHealthChecker(connectionPool, logger);
            
            this.healthCheckManager = Optional.of(new HealthCheckManager(
                healthCheckStrategy,
                config.getHealthCheckIntervalMs(),
                logger,
                "LibreOffice",
                false));
        } else {
            this.healthCheckManager = Optional.empty();
        }
        
        // An idle timeout of zero or less turns the idle callback off entirely.
        if (config.getIdleTimeoutMs() > 0) {
            this.idleTimeoutManager = Optional.of(new IdleTimeoutManager(
                logger,
                config.getIdleTimeoutMs(),
                "LibreOffice",
                () -> {
                    // Health checks are paused before idle connections are disposed;
                    // updateActivity resumes them after the next conversion.
                    healthCheckManager.ifPresent(HealthCheckManager::pauseHealthChecks);
                    connectionPool.disposeIdleConnections();
                }));
        } else {
            this.idleTimeoutManager = Optional.empty();
        }
    }

    @Override
    public void initialize() {
        if (config.isEagerLoad()) {
            // The warm-up runs in the background so that initialize returns at once; health checks
            // resume only after warmUp has returned.
            Thread warmUp = new Thread(() -> {
                connectionPool.warmUp();
                logger.info("LibreOffice connection pool is ready: " + connectionPool.getConnectionInfo());

                healthCheckManager.ifPresent(HealthCheckManager::resumeHealthChecks);
            }, "libreoffice-eager-load");
            // As a daemon thread, the warm-up does not keep the JVM alive if it is still running
            // at exit.
            warmUp.setDaemon(true);
            warmUp.start();
        }
    }

    @Override
    public boolean convertFile(String inFile, String outFile) throws IOException {
        PerformanceTimer timer = PerformanceTimer.start("FileConversion(" + new File(inFile).getName() + ")", logger, config);

        // These are declared outside the try so that finally can clean up; a null value means
        // there is nothing to delete.
        Path tempFilePath = null;
        Path tempOutPath = null;
        LibreOfficeConnectionManager manager = null;
        try {
            manager = connectionPool.acquire();
            timer.checkpoint("acquireFromPool");
            LibreOfficeConnection connection = manager.getOrCreateConnection();
            timer.checkpoint("getConnection");
            
            // Returning here happens before any temporary file exists, so finally only releases
            // the manager.
            if (connection == null || !connection.isHealthy()) {
                logger.severe("Failed to establish healthy LibreOffice connection for conversion: " + connection);
                return false;
            }

            File file = new File(inFile);
            if (!file.exists() || !file.canRead()) {
                logger.severe("Failed to read file: " + file.getAbsolutePath());
                // The outer catch handles this exception, so the caller gets false and the manager
                // is still released.
                throw new RuntimeException("Failed to read file: " + file.getAbsolutePath());
            }
            timer.checkpoint("fileExists");
            // Copy input to a temporary file so that LibreOffice never opens
            // the real source file directly. The output is written to a
            // temporary file and moved to the destination only after the
            // export succeeds, which prevents partial PDFs.
            String originalName = file.getName();
            // The temporary copy keeps the source's last extension, e.g. report.v2.docx gives
            // .docx and README gives an empty suffix.
            String ext = originalName.contains(".")
                    ? originalName.substring(originalName.lastIndexOf('.'))
                    : "";
            // createTempFile already creates an empty file, so the copy needs REPLACE_EXISTING or
            // it would fail because the target exists.
            tempFilePath = Files.createTempFile("fcdocconv_", ext);
            Files.copy(file.toPath(), tempFilePath, StandardCopyOption.REPLACE_EXISTING);
            timer.checkpoint("copyToTemp");
            // The export target also exists beforehand, so storing relies on the Overwrite
            // property set in createPdfExportProperties.
            tempOutPath = Files.createTempFile("fcdocconv_out_", ".pdf");
            String sinUrl = "file:///" + tempFilePath.toString().replace('\\', '/');
            String soutUrl = "file:///" + tempOutPath.toString().replace('\\', '/');
            timer.checkpoint("urlPreparation");

            PropertyValue[] loadProperties = createLoadProperties();
            timer.checkpoint("createLoadProperties");

            // callBounded limits the load to getOperationTimeoutMs; a failure or timeout surfaces
            // as an exception in the outer catch.
            Object oDocToStore = manager.callBounded(
                () -> connection.getComponentLoader().loadComponentFromURL(sinUrl, "_blank", 0, loadProperties),
                config.getOperationTimeoutMs(),
                "document load");
            timer.checkpoint("loadDocument");
            
            if (oDocToStore == null) {
                logger.severe("Failed to load document: " + inFile);
                return false;
            }
            
            XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, oDocToStore);
            timer.checkpoint("getStorableInterface");
            
            if (xStorable == null) {
                logger.severe("Document does not support XStorable interface: " + inFile);
                manager.closeDocument(oDocToStore);
                return false;
            }

            // The filter is chosen from the loaded component's services through getPdfFilterName.
            PropertyValue[] exportProperties = createPdfExportProperties(oDocToStore);
            timer.checkpoint("createExportProperties");

            try {
                manager.callBounded(
                    () -> { xStorable.storeToURL(soutUrl, exportProperties); return null; },
                    config.getOperationTimeoutMs(),
                    "document store");
            } catch (RuntimeException e) {
                // A failed or timed-out export must not leave the document open in the office.
                manager.closeDocument(xStorable);
                // Rethrowing sends the failure to the outer catch, which deletes the partial
                // temporary output in finally.
                throw e;
            }
            timer.checkpoint("storeDocument");
            
            // The document is closed before the move, so the office is finished with the output
            // before it is moved into place.
            manager.closeDocument(xStorable);
            timer.checkpoint("closeDocument");

            File outFileObj = new File(outFile);
            File outDir = outFileObj.getParentFile();
            if (outDir != null && !outDir.exists()) {
                // The second exists check tolerates the directory being created by someone else
                // between the two checks, where mkdirs would report false.
                if (!outDir.mkdirs() && !outDir.exists()) {
                    throw new IOException("Failed to create output directory: " + outDir.getAbsolutePath());
                }
            }
            // REPLACE_EXISTING lets a previous PDF at the destination be overwritten.
            Files.move(tempOutPath, outFileObj.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Clearing the path tells finally that the output was moved and must not be deleted.
            tempOutPath = null;
            timer.checkpoint("moveOutput");
            
            return true;
            
        } catch (Exception e) {
            timer.checkpoint("exceptionHandling");
            long currentDuration = timer.getCurrentDuration();
            logger.log(Level.SEVERE, String.format("Error during conversion of %s after %.2fms: %s",
                      inFile, currentDuration / 1_000_000.0, e));

            // The manager is still null when acquire itself threw, so no connection state is
            // touched in that case.
            if (manager != null && manager.isConnectionError(e)) {
                logger.warning("Connection error detected during conversion, marking connection as unhealthy");
                manager.markConnectionUnhealthy("Conversion error: " + e.getMessage());
            }

            return false;
        } finally {
            // The manager is released on every path, including early returns; it is still null
            // when acquire failed.
            connectionPool.release(manager);
            if (tempFilePath != null) {
                try {
                    Files.deleteIfExists(tempFilePath);
                } catch (IOException e) {
                    logger.warning("Failed to delete temp file: " + tempFilePath);
                }
            }
            if (tempOutPath != null) {
                try {
                    Files.deleteIfExists(tempOutPath);
                } catch (IOException e) {
                    logger.warning("Failed to delete temp output file: " + tempOutPath);
                }
            }
            // Activity is recorded after success and after failure alike, so any conversion
            // attempt restarts the idle clock.
            updateActivity();
            timer.finish();
        }
    }

    /**
     * This is called from convertFile's finally block; it resumes health checks only when they are
     * currently paused, such as after the idle callback.
     */
    private void updateActivity() {
        idleTimeoutManager.ifPresent(IdleTimeoutManager::updateActivity);

        healthCheckManager.ifPresent(manager -> {
            if (manager.isHealthCheckPaused()) {
                manager.resumeHealthChecks();
            }
        });
    }

    @Override
    public void shutdown() {
        // The health checker and the idle callback both work on the pool, and both are stopped
        // before the pool is shut down.
        healthCheckManager.ifPresent(HealthCheckManager::shutdown);
        idleTimeoutManager.ifPresent(IdleTimeoutManager::shutdown);
        connectionPool.shutdown();
    }

    @Override
    public String getStatusInfo() {
        String poolInfo    = connectionPool.getConnectionInfo();
        // When a feature is disabled, a fixed "Not initialized" text stands in for its status.
        String idleInfo    = idleTimeoutManager.map(IdleTimeoutManager::getIdleStateInfo).orElse("Idle timeout: Not initialized");
        String healthInfo  = healthCheckManager.map(HealthCheckManager::getHealthCheckStatus).orElse("Health check: Not initialized");
        
        // The result joins the three parts as "pool | idle | health".
        return String.format("%s | %s | %s", poolInfo, idleInfo, healthInfo);
    }

    @Override
    public boolean isConnected() {
        return connectionPool.isConnected();
    }

    /**
     * The document is opened hidden and read-only, and links are not updated.
     */
    private PropertyValue[] createLoadProperties() {
        PropertyValue[] properties = new PropertyValue[3];
        properties[0] = new PropertyValue();
        properties[0].Name = "Hidden";
        properties[0].Value = true;
        // Source is a temporary copy; open it read-only
        properties[1] = new PropertyValue();
        properties[1].Name = "ReadOnly";
        properties[1].Value = true;
        // Do not update links
        properties[2] = new PropertyValue();
        properties[2].Name = "UpdateDocMode";
        properties[2].Value = UpdateDocMode.NO_UPDATE;
        return properties;
    }

    private PropertyValue[] createPdfExportProperties(Object document) {
        PropertyValue[] properties = new PropertyValue[2];

        properties[0] = new PropertyValue();
        properties[0].Name = "Overwrite";
        properties[0].Value = true;

        properties[1] = new PropertyValue();
        properties[1].Name = "FilterName";
        properties[1].Value = getPdfFilterName(document);

        return properties;
    }

    /**
     * Returns the appropriate PDF export filter name based on the document type.
     */
    static String getPdfFilterName(Object document) {
        // Query document type using XServiceInfo
        XServiceInfo xServiceInfo = UnoRuntime.queryInterface(XServiceInfo.class, document);
        
        // A component without XServiceInfo gets the Writer filter. Otherwise the services are
        // tried in order and the first match wins, so a component that reports both WebDocument
        // and GenericTextDocument gets writer_web_pdf_Export.
        if (xServiceInfo == null) {
            // Fallback to default
            return "writer_pdf_Export";
        }
        
        // Check document type and return appropriate filter
        if (xServiceInfo.supportsService("com.sun.star.text.WebDocument")) {
            return "writer_web_pdf_Export";
        } else if (xServiceInfo.supportsService("com.sun.star.text.GenericTextDocument")) {
            return "writer_pdf_Export";
        } else if (xServiceInfo.supportsService("com.sun.star.sheet.SpreadsheetDocument")) {
            return "calc_pdf_Export";
        } else if (xServiceInfo.supportsService("com.sun.star.presentation.PresentationDocument")) {
            return "impress_pdf_Export";
        } else if (xServiceInfo.supportsService("com.sun.star.drawing.DrawingDocument")) {
            return "draw_pdf_Export";
        }
        
        // Default to Writer PDF for unknown document types
        return "writer_pdf_Export";
    }
}
