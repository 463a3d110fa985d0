/*
 * Converts one file to PDF through a single LibreOffice connection held by a connection manager.
 * The input is not copied and office calls have no timeout, unlike UnoFileConverter. convertFile
 * gets a connection, loads the document hidden into a new frame, and queries it for XStorable. It
 * then stores to the output path with the filter from UnoFileConverter.getPdfFilterName and closes
 * the document. A PerformanceTimer marks each step and is finished on every path. Errors are
 * logged, connection errors mark the manager's connection unhealthy, and the caller gets false.
 */
package com.zalralia.tools.libreoffice;

import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;
import com.zalralia.tools.libreoffice.connection.LibreOfficeConnection;
import com.zalralia.tools.libreoffice.connection.LibreOfficeConnectionManager;
import com.zalralia.tools.performance.PerformanceTimer;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LibreOfficeFileConverter {
    private final LibreOfficeConnectionManager connectionManager;
    private final Logger logger;
    private final LibreOfficeConfig config;

    public LibreOfficeFileConverter(LibreOfficeConnectionManager connectionManager, Logger logger, LibreOfficeConfig config) {
        this.connectionManager = connectionManager;
        this.logger = logger;
        this.config = config;
    }

    /**
     * Returns true only after both the export and the close have run. Any Exception from the try
     * block lands in the catch below, so a failure reaches the caller as false, not as an
     * exception.
     */
    public boolean convertFile(String inFile, String outFile) throws IOException {
        PerformanceTimer timer = PerformanceTimer.start("FileConversion(" + new File(inFile).getName() + ")", logger, config);
        
        try {
            LibreOfficeConnection connection = connectionManager.getOrCreateConnection();
            timer.checkpoint("getConnection");
            
            // This is checked before any URL or file work, so a missing or unhealthy connection
            // returns false without touching the input.
            if (connection == null || !connection.isHealthy()) {
                logger.severe("Failed to establish healthy LibreOffice connection for conversion: " + connection);
                return false;
            }

            String sinUrl = "file:///" + inFile.replace('\\', '/');
            String soutUrl = "file:///" + outFile.replace('\\', '/');
            timer.checkpoint("urlPreparation");

            PropertyValue[] loadProperties = createLoadProperties();
            timer.checkpoint("createLoadProperties");

            File file = new File(inFile);
            if (!file.exists() || !file.canRead()) {
                logger.severe("Failed to read file: " + file.getAbsolutePath());
                // The outer catch handles this exception, so an unreadable input is logged a
                // second time there and still yields false.
                throw new RuntimeException("Failed to read file: " + file.getAbsolutePath());
            }
            timer.checkpoint("fileExists");
        
            // The "_blank" target loads the document into a new frame, and the Hidden property
            // keeps it from being shown.
            Object oDocToStore = connection.getComponentLoader().loadComponentFromURL(sinUrl, "_blank", 0, loadProperties);
            timer.checkpoint("loadDocument");
            
            if (oDocToStore == null) {
                logger.severe("Failed to load document: " + inFile);
                return false;
            }
            
            XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, oDocToStore);
            timer.checkpoint("getStorableInterface");
            
            if (xStorable == null) {
                logger.severe("Document does not support XStorable interface: " + inFile);
                // The loaded document is closed before returning false, so a component without
                // XStorable does not stay open in the office.
                connectionManager.closeDocument(oDocToStore);
                return false;
            }

            PropertyValue[] exportProperties = createPdfExportProperties(oDocToStore);
            timer.checkpoint("createExportProperties");
            
            try {
                xStorable.storeToURL(soutUrl, exportProperties);
            } catch (Exception e) {
                // A failed export must not leave the document open in the office.
                connectionManager.closeDocument(xStorable);
                // The exception is rethrown to the outer catch, which logs it, checks whether it
                // is a connection error and returns false.
                throw e;
            }
            timer.checkpoint("storeDocument");
            
            connectionManager.closeDocument(xStorable);
            timer.checkpoint("closeDocument");
            
            return true;
            
        } catch (Exception e) {
            timer.checkpoint("exceptionHandling");
            // The reading is divided by 1_000_000.0 to print milliseconds, e.g. 2_500_000 prints
            // as 2.50ms.
            long currentDuration = timer.getCurrentDuration();
            logger.log(Level.SEVERE, String.format("Error during conversion of %s after %.2fms: %s", 
                      inFile, currentDuration / 1_000_000.0, e));
            
            // 接続エラーの場合、マネージャーに通知する
            if (connectionManager.isConnectionError(e)) {
                logger.warning("Connection error detected during conversion, marking connection as unhealthy");
                // The connection is marked unhealthy only for errors the manager classifies as
                // connection errors; other failures leave its state unchanged.
                connectionManager.markConnectionUnhealthy("Conversion error: " + e.getMessage());
            }
            
            return false;
        } finally {
            timer.finish();
        }
    }

    /**
     * There is a single property, so the document opens hidden but is neither read-only nor kept
     * from updating links, unlike the load properties in UnoFileConverter.
     */
    private PropertyValue[] createLoadProperties() {
        PropertyValue[] properties = new PropertyValue[1];
        properties[0] = new PropertyValue();
        properties[0].Name = "Hidden";
        properties[0].Value = true;
        return properties;
    }

    /**
     * The PDF filter follows the document type, as in UnoFileConverter. Overwrite lets the export
     * replace an existing file at the output URL.
     */
    private PropertyValue[] createPdfExportProperties(Object document) {
        PropertyValue[] properties = new PropertyValue[2];
        
        properties[0] = new PropertyValue();
        properties[0].Name = "Overwrite";
        properties[0].Value = true;
        
        properties[1] = new PropertyValue();
        properties[1].Name = "FilterName";
        properties[1].Value = UnoFileConverter.getPdfFilterName(document);
        
        return properties;
    }
}
