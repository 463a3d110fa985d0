/*
 * Runs the two hand-driven programs as separate JVMs in an empty temporary working directory and
 * checks the files they leave there. WatermarkPreview must create a one-page input.pdf and an
 * output.pdf whose text holds the placeholder. LibreofficeTest must convert a prepared input.docx
 * in every scenario without a failure and leave no pooled office running.
 */
package com.zalralia.tools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * WatermarkPreview and LibreofficeTest, run by hand in their working directory.
 */
class ManualProgramsTest {

    @Test
    void watermarkPreviewWatermarksABlankInput(@TempDir Path dir) throws Exception {
        Process process = TestSupport.run(dir, "com.zalralia.tools.WatermarkPreview");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // The message shows stdout.txt when the exit code is not 0.
        assertEquals(0, process.exitValue(), Files.readString(dir.resolve("stdout.txt")));

        assertEquals(1, TestSupport.pageCount(Files.readAllBytes(dir.resolve("input.pdf"))));
        byte[] output = Files.readAllBytes(dir.resolve("output.pdf"));
        assertTrue(TestSupport.text(output).replaceAll("\\s", "").contains("USERNAME^"));
    }

    @Test
    void libreofficeTestConvertsInputDocxInEveryScenario(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("input.docx"), TestSupport.docx("Scenario input"));
        Process process = TestSupport.run(dir, "com.zalralia.tools.LibreofficeTest");
        assertTrue(process.waitFor(5, TimeUnit.MINUTES));
        String output = Files.readString(dir.resolve("stdout.txt"));
        // The counts are read from the summary the program prints.
        assertTrue(output.contains("Total Successful Conversions: 27"), output);
        assertTrue(output.contains("Total Failed Conversions: 0"), output);
        assertTrue(TestSupport.text(Files.readAllBytes(dir.resolve("out/single_test.pdf"))).contains("Scenario input"));
        assertTrue(TestSupport.managedOffices().isEmpty());
    }
}
