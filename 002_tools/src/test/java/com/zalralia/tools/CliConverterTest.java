/*
 * Starts the server with an ini that selects the command-line converter, checks that ping reports
 * LibreOffice as Ready, and posts a generated docx in the body, expecting its text in the returned
 * PDF.
 */
package com.zalralia.tools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * converttopdf with LIBREOFFICE_CONVERTER_TYPE=cli: one soffice process a conversion.
 */
class CliConverterTest {

    @Test
    void converttopdfRunsSofficeForTheDocument(@TempDir Path dir) throws Exception {
        TestSupport.Server server = new TestSupport.Server(dir, "LIBREOFFICE_CONVERTER_TYPE=cli\n");
        try {
            assertTrue(server.ping().endsWith("-LibreOffice Status: Ready"));
            HttpResponse<byte[]> response = server.post("op=converttopdf&ext=docx",
                TestSupport.docx("Converted by the command line."));
            assertEquals(200, response.statusCode());
            assertTrue(TestSupport.text(response.body()).contains("Converted by the command line."));
        } finally {
            server.stop();
        }
    }
}
