/*
 * Runs five conversion scenarios against one configured LibreOfficeFacade, each converting
 * input.docx from the working directory into a distinctly named .pdf under its out subdirectory.
 * main loads configuration with FCDocConverter's logger, initializes the facade once, and then
 * calls the scenarios one after another: single, pooled concurrent, sequential with pauses,
 * staggered, and a latch-released burst. Every scenario, including its pool threads, adds its
 * outcomes to two static atomic counters, which main reads for the summary once all five have
 * returned. Status is printed before the facade is shut down as the last step.
 */
package com.zalralia.tools;

import com.zalralia.tools.config.DocConverterConfig;
import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;
import com.zalralia.tools.libreoffice.LibreOfficeFacade;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LibreofficeTest {

    /**
     * Shared by main and every pool thread in the tests; AtomicInteger keeps concurrent increments
     * from worker threads from being lost, and main reads them only for the final summary.
     */
    private static final AtomicInteger successCount = new AtomicInteger(0);
    private static final AtomicInteger failureCount = new AtomicInteger(0);

    public static void main(String[] args) {

        // Paths are built from the JVM working directory, so the tool must be started from the
        // directory holding input.docx; output names are appended to its out subdirectory.
        String currentDir = System.getProperty("user.dir");
        String outDir = currentDir + "/out";
        String inputPath = currentDir + "/input.docx";

        // Check if input file exists
        File inputFile = new File(inputPath);
        // Returning here happens before logging, configuration or the facade are touched, so
        // nothing started needs to be shut down on this path.
        if (!inputFile.exists()) {
            System.err.println("Input file not found: " + inputPath);
            System.err.println("Please create an input.docx file in the project root directory for testing");
            return;
        }

        // Runs before the configuration load and the facade construction, which both receive
        // FCDocConverter.logger.
        FCDocConverter.initializelogging();
        // Get LibreOffice configuration
        DocConverterConfig docconverterConfig = DocConverterConfig.load(FCDocConverter.logger);
        LibreOfficeConfig config = docconverterConfig.getLibreOfficeConfig();
        // Create LibreOffice facade with configuration
        LibreOfficeFacade facade = new LibreOfficeFacade(FCDocConverter.logger, config);

        // Initialize the facade
        facade.initialize();

        System.out.println("=== LibreOffice Thread Safety Test ===");
        System.out.println("Input file: " + inputPath);
        System.out.println();

        // Test 1: Single conversion
        testSingleConversion(facade, inputPath, outDir);

        // Test 2: Multiple concurrent conversions
        testConcurrentConversions(facade, inputPath, outDir, 10);

        // Test 3: Rapid sequential requests
        testRapidSequentialRequests(facade, inputPath, outDir, 5);

        // Test 4: Mixed timing scenarios
        testMixedTimingScenario(facade, inputPath, outDir);

        // Runs last; unlike the earlier tests it tallies into its own local counters and adds them
        // to the shared ones only after its wait ends.
        testConcurrentLoadComponentRaceCondition(facade, inputPath, outDir);

        // Print summary
        System.out.println("\n=== Test Summary ===");
        System.out.println("Total Successful Conversions: " + successCount.get());
        System.out.println("Total Failed Conversions: " + failureCount.get());

        // Only counted failures decide this. Tasks still running after a latch timeout count as
        // failures; threads interrupted in test 5 add nothing to either counter.
        if (failureCount.get() == 0) {
            System.out.println("🎉 ALL TESTS PASSED! Thread safety and process management are working correctly.");
        } else {
            System.out.println("⚠️  Some tests failed. Check the logs for details.");
        }

        // Get and display current status
        System.out.println("\n=== Process Management ===");
        // Read while the facade is still initialized, before the shutdown call below.
        System.out.println("Current LibreOffice Status: " + facade.getStatusInfo());

        // The UNO bridge threads keep the JVM alive, and soffice running, until the facade is
        // shut down.
        facade.shutdown();
    }

    /**
     * Converts once on the calling thread, so exactly one of the two counters rises per call:
     * success for a true result, failure for a false result or an IOException.
     */
    private static void testSingleConversion(LibreOfficeFacade facade, String inputPath, String outDir) {
        System.out.println("--- Test 1: Single Conversion ---");

        String outPath = outDir + "/single_test.pdf";
        long startTime = System.currentTimeMillis();

        try {
            boolean success = facade.convertFile(inputPath, outPath);
            // Wall-clock milliseconds spent inside convertFile only, excluding the console output.
            long duration = System.currentTimeMillis() - startTime;

            System.out.println("Single conversion result: " + success + " (took " + duration + "ms)");

            if (success) {
                successCount.incrementAndGet();
                System.out.println("Output saved to: " + outPath);
            } else {
                failureCount.incrementAndGet();
            }
        } catch (IOException e) {
            failureCount.incrementAndGet();
            System.err.println("Single conversion failed: " + e.getMessage());
        }

        System.out.println();
    }

    /**
     * The pool has as many threads as tasks, so all threadCount conversions start at once instead
     * of queuing; each writes its own concurrent_test_<id>.pdf, leaving the facade as the only
     * thing the tasks share. With threadCount 10, ten convertFile calls overlap.
     */
    private static void testConcurrentConversions(LibreOfficeFacade facade, String inputPath, String outDir,
                                                  int threadCount) {
        System.out.println("--- Test 2: Concurrent Conversions (" + threadCount + " threads) ---");

        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        // Its count must equal the number of submitted tasks, since each task counts down exactly
        // once.
        CountDownLatch latch = new CountDownLatch(threadCount);
        long overallStartTime = System.currentTimeMillis();

        for (int i = 0; i < threadCount; i++) {
            final int threadId = i;
            executor.submit(() -> {
                try {
                    String outPath = outDir + "/concurrent_test_" + threadId + ".pdf";
                    long startTime = System.currentTimeMillis();

                    boolean success = facade.convertFile(inputPath, outPath);
                    long duration = System.currentTimeMillis() - startTime;

                    if (success) {
                        successCount.incrementAndGet();
                        System.out.println("Thread " + threadId + " conversion successful (took " + duration + "ms)");
                    } else {
                        failureCount.incrementAndGet();
                        System.err.println("Thread " + threadId + " conversion failed");
                    }
                } catch (IOException | RuntimeException e) {
                    failureCount.incrementAndGet();
                    System.err.println("Thread " + threadId + " conversion failed: " + e.getMessage());
                } finally {
                    // In finally so the latch still counts down whatever convertFile throws.
                    latch.countDown();
                }
            });
        }

        try {
            // Conversions still running after the wait count as failures.
            if (!latch.await(120, TimeUnit.SECONDS)) { // Wait max 2 minutes
                // Example: if 3 of 10 tasks are still inside convertFile at 120 s, getCount
                // returns 3 and failureCount rises by 3; the count never exceeds threadCount, so
                // the int cast cannot truncate.
                failureCount.addAndGet((int) latch.getCount());
            }
            // Measured from before submission, so after a timeout this reports roughly 120000 ms.
            long totalDuration = System.currentTimeMillis() - overallStartTime;
            System.out.println("All concurrent conversions completed in " + totalDuration + "ms");
        } catch (InterruptedException e) {
            // An interrupt while waiting adds nothing for unfinished tasks, so they reach neither
            // counter unless they later finish on their own.
            System.err.println("Concurrent test interrupted");
        }

        // shutdown stops new submissions but neither waits for nor interrupts running tasks, so
        // conversions that outlived the wait keep running into the next test.
        executor.shutdown();
        System.out.println();
    }

    /**
     * Calls convertFile back to back on the calling thread, so each conversion ends before the
     * next begins; a 100 ms pause follows every request, including the last, adding about 500 ms
     * to the total for requestCount 5.
     */
    private static void testRapidSequentialRequests(LibreOfficeFacade facade, String inputPath, String outDir,
                                                    int requestCount) {
        System.out.println("--- Test 3: Rapid Sequential Requests (" + requestCount + " requests) ---");

        long overallStartTime = System.currentTimeMillis();

        for (int i = 0; i < requestCount; i++) {
            final int requestId = i;
            String outPath = outDir + "/rapid_test_" + requestId + ".pdf";
            long startTime = System.currentTimeMillis();

            try {
                boolean success = facade.convertFile(inputPath, outPath);
                long duration = System.currentTimeMillis() - startTime;

                if (success) {
                    successCount.incrementAndGet();
                    System.out.println("Rapid request " + requestId + " successful (took " + duration + "ms)");
                } else {
                    failureCount.incrementAndGet();
                    System.err.println("Rapid request " + requestId + " failed");
                }
            } catch (IOException e) {
                failureCount.incrementAndGet();
                System.err.println("Rapid request " + requestId + " failed: " + e.getMessage());
            }

            // Small delay between requests; stop if interrupted
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends the loop early; the remaining requests are
                // never attempted and count as neither success nor failure.
                break;
            }
        }

        long totalDuration = System.currentTimeMillis() - overallStartTime;
        System.out.println("All rapid requests completed in " + totalDuration + "ms");
        System.out.println();
    }

    /**
     * Three tasks start together on a three-thread pool but wait 0, 500 and 1000 ms before
     * converting, so later requests can arrive while earlier ones are still inside convertFile;
     * each writes a distinct file.
     */
    private static void testMixedTimingScenario(LibreOfficeFacade facade, String inputPath, String outDir) {
        System.out.println("--- Test 4: Mixed Timing Scenario ---");

        // The pool size and the latch count both have to match the three submissions below; adding
        // a task means raising both.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        CountDownLatch latch = new CountDownLatch(3);

        // Submit requests with different timing patterns
        executor.submit(() -> {
            try {
                String outPath = outDir + "/mixed_immediate.pdf";
                boolean success = facade.convertFile(inputPath, outPath);
                if (success) {
                    successCount.incrementAndGet();
                    System.out.println("Mixed test - Immediate conversion successful");
                } else {
                    failureCount.incrementAndGet();
                    System.err.println("Mixed test - Immediate conversion failed");
                }
            } catch (IOException | RuntimeException e) {
                failureCount.incrementAndGet();
                System.err.println("Mixed test - Immediate conversion failed: " + e.getMessage());
            } finally {
                latch.countDown();
            }
        });

        executor.submit(() -> {
            try {
                Thread.sleep(500); // Wait 500ms
                String outPath = outDir + "/mixed_delayed.pdf";
                boolean success = facade.convertFile(inputPath, outPath);
                if (success) {
                    successCount.incrementAndGet();
                    System.out.println("Mixed test - Delayed conversion successful");
                } else {
                    failureCount.incrementAndGet();
                    System.err.println("Mixed test - Delayed conversion failed");
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                failureCount.incrementAndGet();
                System.err.println("Mixed test - Delayed conversion failed: " + e.getMessage());
            } finally {
                latch.countDown();
            }
        });

        executor.submit(() -> {
            try {
                Thread.sleep(1000); // Wait 1 second
                String outPath = outDir + "/mixed_long_delayed.pdf";
                boolean success = facade.convertFile(inputPath, outPath);
                if (success) {
                    successCount.incrementAndGet();
                    System.out.println("Mixed test - Long delayed conversion successful");
                } else {
                    failureCount.incrementAndGet();
                    System.err.println("Mixed test - Long delayed conversion failed");
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                failureCount.incrementAndGet();
                System.err.println("Mixed test - Long delayed conversion failed: " + e.getMessage());
            } finally {
                latch.countDown();
            }
        });

        try {
            // Conversions still running after the wait count as failures.
            if (!latch.await(60, TimeUnit.SECONDS)) { // Wait max 1 minute
                // At most 3 can still be outstanding; for example, if only the long-delayed task
                // is unfinished at 60 s, failureCount rises by 1.
                failureCount.addAndGet((int) latch.getCount());
            }
            System.out.println("Mixed timing scenario completed");
        } catch (InterruptedException e) {
            System.err.println("Mixed timing test interrupted");
        }

        executor.shutdown();
        System.out.println();
    }

    /**
     * Eight tasks block on startLatch so that their convertFile calls begin as close together as
     * possible. Failures whose message contains "DisposedException" are counted separately from
     * other failures, and all results go to local counters that are added to the shared ones after
     * the wait.
     */
    private static void testConcurrentLoadComponentRaceCondition(LibreOfficeFacade facade, String inputPath, String outDir) {
        System.out.println("--- Test 5: Concurrent LoadComponent Race Condition Test ---");

        int threadCount = 8;
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        // A count of 1 means the single countDown from main releases every waiting task at once.
        CountDownLatch startLatch = new CountDownLatch(1); // To synchronize thread start
        CountDownLatch completionLatch = new CountDownLatch(threadCount);

        AtomicInteger raceConditionSuccesses = new AtomicInteger(0);
        AtomicInteger raceConditionFailures = new AtomicInteger(0);
        AtomicInteger disposedExceptions = new AtomicInteger(0);

        long overallStartTime = System.currentTimeMillis();

        for (int i = 0; i < threadCount; i++) {
            final int threadId = i;
            executor.submit(() -> {
                try {
                    // Wait for the start signal
                    startLatch.await();

                    // Reached only after main counts startLatch down; a task that arrives at await
                    // after that passes straight through.
                    String outPath = outDir + "/race_condition_test_" + threadId + ".pdf";
                    long startTime = System.currentTimeMillis();

                    boolean success = facade.convertFile(inputPath, outPath);
                    long duration = System.currentTimeMillis() - startTime;

                    if (success) {
                        raceConditionSuccesses.incrementAndGet();
                        System.out.println("Race test thread " + threadId + " SUCCESS (took " + duration + "ms)");
                    } else {
                        raceConditionFailures.incrementAndGet();
                        System.err.println("Race test thread " + threadId + " FAILED (took " + duration + "ms)");
                    }
                } catch (IOException | RuntimeException e) {
                    raceConditionFailures.incrementAndGet();

                    // Check if this is a DisposedException
                    if (e.getMessage() != null && e.getMessage().contains("DisposedException")) {
                        disposedExceptions.incrementAndGet();
                        System.err.println("Race test thread " + threadId + " - DISPOSED EXCEPTION: " + e.getMessage());
                    } else {
                        System.err.println("Race test thread " + threadId + " - OTHER EXCEPTION: " + e.getMessage());
                    }
                } catch (InterruptedException e) {
                    // An interrupted task adds to no counter, but finally still counts it down so
                    // the completion wait is not held up.
                    System.err.println("Race test thread " + threadId + " interrupted");
                } finally {
                    completionLatch.countDown();
                }
            });
        }

        try {
            // Give all threads a moment to get ready
            Thread.sleep(100);

            // The preceding 100 ms sleep only gives the workers time to reach await; results do
            // not depend on it, since late arrivals are let through by the already-released latch.
            System.out.println("Starting " + threadCount + " concurrent conversions...");

            // Release all threads at once
            startLatch.countDown();

            // Wait for completion
            boolean completed = completionLatch.await(180, TimeUnit.SECONDS); // 3 minute timeout

            // completed is false only when the 180 s wait ran out with tasks still inside
            // convertFile.
            long totalDuration = System.currentTimeMillis() - overallStartTime;

            System.out.println("\n--- Race Condition Test Results ---");
            System.out.println("Test completed: " + completed);
            System.out.println("Total duration: " + totalDuration + "ms");
            System.out.println("Successful conversions: " + raceConditionSuccesses.get());
            System.out.println("Failed conversions: " + raceConditionFailures.get());
            System.out.println("DisposedException occurrences: " + disposedExceptions.get());

            // Disposed exceptions are a subset of the failures, so they are checked first; the
            // second branch therefore means failures with none of them disposed.
            if (disposedExceptions.get() > 0) {
                System.err.println("🚨 RACE CONDITION DETECTED! DisposedException occurred " + disposedExceptions.get() + " times");
                System.err.println("This confirms the concurrent loadComponentFromURL issue");
            } else if (raceConditionFailures.get() > 0) {
                System.err.println("⚠️  Some conversions failed, but no DisposedException detected");
            } else {
                System.out.println("✅ No race condition detected in this run (may need multiple attempts)");
            }

            // Update global counters; conversions still running count as failures
            successCount.addAndGet(raceConditionSuccesses.get());
            // Example: 5 successes, 1 failure and 2 tasks still running at timeout add 5 to
            // successCount and 1 + 2 = 3 to failureCount. If main is interrupted while waiting,
            // the catch skips this update, so none of this test's results reach the shared
            // counters.
            failureCount.addAndGet(raceConditionFailures.get() + (int) completionLatch.getCount());

        } catch (InterruptedException e) {
            System.err.println("Race condition test interrupted");
        }

        executor.shutdown();
        System.out.println();
    }
}
