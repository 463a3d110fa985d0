package com.zalralia.tools.libreoffice;

import java.io.IOException;

/**
 * Contract for an object that can convert a source document into a PDF.
 * Abstracts over the mechanism (UNO Java API via a connected LibreOffice
 * instance vs. an out-of-process {@code soffice --headless} CLI invocation)
 * so {@link LibreOfficeFacade} can pick an implementation at startup based
 * on the configured converter type.
 */
public interface FileConverter {

    /**
     * Prepare the converter for use. The default is a no-op.
     */
    default void initialize() {
    }

    /**
     * Tear down whatever this converter holds open. The default is a no-op.
     */
    default void shutdown() {
    }

    /**
     * Human-readable status for diagnostics (logs, health-check output).
     */
    default String getStatusInfo() {
        // LibreOfficeFacade prefixes this with "LibreOffice Status: " and shows it only while
        // initialized and not shut down.
        return "Ready";
    }

    /**
     * Whether this converter is currently able to process a conversion
     * request. The default always returns true.
     */
    default boolean isConnected() {
        // Converters that hold no connection, such as CliFileConverter, keep this default.
        return true;
    }

    /**
     * Convert a source document into a PDF.
     *
     * @param inFile Input file path
     * @param outFile Output PDF file path
     * @return true if conversion was successful
     * @throws IOException if conversion fails
     */
    boolean convertFile(String inFile, String outFile) throws IOException;
}
