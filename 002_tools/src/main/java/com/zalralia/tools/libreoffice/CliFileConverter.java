package com.zalralia.tools.libreoffice;

import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;
import com.zalralia.tools.performance.PerformanceTimer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Converter implementation that invokes LibreOffice as a child process via
 * the {@code soffice --headless --convert-to ...} CLI.
 *
 * Selected when the configured converter type is {@code cli}. Unlike
 * {@link UnoFileConverter}, this one does <b>not</b> keep a long-running
 * server between conversions — each call spawns a fresh {@code soffice}
 * process, uses an isolated ephemeral profile, and lets the process exit.
 *
 * Concurrency is capped by a {@link java.util.concurrent.Semaphore} so that
 * N in-flight conversions cannot spawn >N concurrent {@code soffice}
 * processes.
 *
 * Per-invocation profile isolation means a crashed {@code soffice} simply
 * fails its own conversion instead of affecting other conversions.
 */
public class CliFileConverter implements FileConverter {

    private final Logger logger;
    private final LibreOfficeConfig config;
    private final Semaphore conversionSlots;

    public CliFileConverter(Logger logger, LibreOfficeConfig config) {
        this.logger = logger;
        this.config = config;
        // The fair semaphore hands out slots in arrival order. With a limit of 0 no slot ever
        // frees up, and every call returns false after the wait.
        this.conversionSlots = new Semaphore(config.getMaxConcurrentCliConversions(), true);
    }

    @Override
    public boolean convertFile(String inFile, String outFile) throws IOException {
        // Canonicalising resolves relative paths and ".." before the checks. The resolved name
        // also decides which file soffice writes.
        File inFileObj = new File(inFile).getCanonicalFile();
        PerformanceTimer timer = PerformanceTimer.start("CliConversion(" + inFileObj.getName() + ")", logger, config);

        try {
            if (!inFileObj.exists() || !inFileObj.canRead()) {
                throw new IOException("Cannot read input file: " + inFileObj.getAbsolutePath());
            }
            timer.checkpoint("validateInput");

            File outFileObj = new File(outFile).getCanonicalFile();
            File outDir = outFileObj.getParentFile();
            if (outDir == null) {
                outDir = new File(".").getCanonicalFile();
            }
            if (!outDir.exists() || !outDir.isDirectory()) {
                throw new IOException("Output directory does not exist: " + outDir.getAbsolutePath());
            }

            String sofficeExe = config.getSofficeExecutable();
            if (sofficeExe.isEmpty()) {
                throw new IOException("soffice executable path is not configured");
            }

            // The same timeout bounds both the slot wait and the process wait, so one call can
            // take about twice this long, plus the kill and drain waits.
            long slotWaitMs = config.getCliConversionTimeoutMs();
            // On timeout no slot is held, so this path returns without releasing.
            if (!conversionSlots.tryAcquire(slotWaitMs, TimeUnit.MILLISECONDS)) {
                logger.severe("No soffice conversion slot available after " + slotWaitMs + "ms "
                        + "(limit: " + config.getMaxConcurrentCliConversions() + ") for: " + inFile);
                return false;
            }
            timer.checkpoint("acquireSlot");

            Path userProfile;
            Path tempOutDir;
            try {
                userProfile = Files.createTempDirectory("soffice_profile_");
                tempOutDir = Files.createTempDirectory("soffice_out_");
            } catch (IOException | RuntimeException e) {
                // The finally block below is not reached from here, so release the slot
                // now to avoid leaking it.
                conversionSlots.release();
                throw e;
            }
            timer.checkpoint("createProfile");

            try {
                // For example, "report.final.docx" gives "report.final.pdf", while ".bashrc" keeps
                // its whole name and gives ".bashrc.pdf".
                String expectedName = stripExtension(inFileObj.getName()) + ".pdf";
                File expectedPath = new File(tempOutDir.toFile(), expectedName);

                String userInstallation = "file:///" + userProfile.toAbsolutePath()
                        .toString().replace('\\', '/');

                List<String> cmd = Arrays.asList(
                        sofficeExe,
                        "--headless",
                        "-env:UserInstallation=" + userInstallation,
                        "--convert-to", "pdf:writer_pdf_Export",
                        "--outdir", tempOutDir.toAbsolutePath().toString(),
                        inFileObj.getAbsolutePath()
                );

                ProcessBuilder pb = new ProcessBuilder(cmd);
                // Merging stderr into stdout lets one drainer read everything. An unread pipe can
                // block the child once its buffer fills.
                pb.redirectErrorStream(true);
                timer.checkpoint("buildCommand");

                Process process = pb.start();

                // Thread-safe, since the drainer may still append while this thread reads it.
                StringBuffer output = new StringBuffer();
                Thread drainer = new Thread(() -> {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append("\n");
                        }
                    } catch (IOException ignored) {
                    }
                });
                drainer.setDaemon(true);
                drainer.start();

                long conversionTimeoutMs = config.getCliConversionTimeoutMs();
                boolean finished;
                try {
                    finished = process.waitFor(conversionTimeoutMs, TimeUnit.MILLISECONDS);
                    // The join is bounded so a child that keeps the pipe open cannot stall this
                    // thread. The captured output may then be incomplete.
                    drainer.join(2000);
                } catch (InterruptedException e) {
                    // The slot is freed below, so the soffice tree must not outlive it.
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    throw e;
                }
                timer.checkpoint("processWait");

                if (!finished) {
                    // Kill the descendants first, then the direct child, so the
                    // whole soffice process tree goes away.
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    // Gives the killed tree a short time to exit; the result of this wait is not
                    // checked.
                    process.waitFor(5, TimeUnit.SECONDS);
                    logger.severe("soffice CLI conversion timed out after " + conversionTimeoutMs
                            + "ms for: " + inFile);
                    return false;
                }

                // Only reached when waitFor returned true, so the process has exited and exitValue
                // cannot throw.
                int exitCode = process.exitValue();
                if (exitCode != 0) {
                    logger.severe("soffice CLI exited with code " + exitCode
                            + " for " + inFile + ". Output: " + output);
                    return false;
                }
                timer.checkpoint("exitCodeCheck");

                if (!expectedPath.exists()) {
                    // A zero exit code without an output file still counts as a failure.
                    logger.severe("soffice CLI completed but output file not found at: " + expectedPath
                            + ". Process output: " + output);
                    return false;
                }
                timer.checkpoint("outputCheck");

                // soffice names the PDF output after the input file with
                // ".pdf" replacing the source extension. Move it to the
                // requested output path.
                Files.move(expectedPath.toPath(), outFileObj.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.fine("Moved CLI output from " + expectedPath + " to " + outFileObj);
                timer.checkpoint("rename");

                return true;
            } finally {
                // The slot is freed before cleanup, so waiting conversions do not wait on
                // directory deletion. Both temp directories are removed on success and failure
                // alike.
                conversionSlots.release();
                deleteRecursively(userProfile);
                deleteRecursively(tempOutDir);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.severe("Interrupted during CLI conversion of: " + inFile);
            return false;
        } finally {
            timer.finish();
        }
    }

    private static String stripExtension(String filename) {
        int dotIndex = filename.lastIndexOf('.');
        // dotIndex > 0 keeps names that start with a dot whole.
        return dotIndex > 0 ? filename.substring(0, dotIndex) : filename;
    }

    private static void deleteRecursively(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order deletes children before their parents. Failures are ignored, so
            // undeletable leftovers stay on disk.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }
}
