package com.zalralia.tools.performance;

import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Times one operation with System.nanoTime. Each checkpoint stores the time since the previous
 * checkpoint, or since construction for the first one, not the time since start.
 */
public class PerformanceTimer {
    private final String operationName;
    private final Logger logger;
    private final Map<String, Long> timings = new HashMap<>();
    private long startTime;
    private long lastCheckpoint;
    private final boolean enableLogs;

    public PerformanceTimer(String operationName, Logger logger, boolean enableLogs) {
        this.operationName = operationName;
        this.logger = logger;
        this.startTime = System.nanoTime();
        this.lastCheckpoint = startTime;
        this.enableLogs = enableLogs;
    }

    /**
     * Record a checkpoint in the operation
     *
     * @param checkpointName Name of the checkpoint
     */
    public void checkpoint(String checkpointName) {
        long now = System.nanoTime();
        long duration = now - lastCheckpoint;
        // Reusing a checkpoint name replaces the earlier duration, so only the latest segment
        // under that name is reported.
        timings.put(checkpointName, duration);
        lastCheckpoint = now;
    }

    /**
     * Complete the timer and log the results
     *
     * @return Total duration in nanoseconds
     */
    public long finish() {
        long totalDuration = System.nanoTime() - startTime;

        StringBuilder breakdown = new StringBuilder();
        // Nanoseconds divided by 1_000_000.0 give milliseconds, so 1_234_567 ns prints as 1.23ms.
        breakdown.append(String.format("%s completed in %.2fms", operationName, totalDuration / 1_000_000.0));

        if (!timings.isEmpty()) {
            breakdown.append(" | Breakdown: ");
            // The breakdown follows HashMap iteration order, which need not match the order in
            // which checkpoints were recorded.
            timings.forEach((name, duration) ->
                breakdown.append(String.format("%s=%.2fms, ", name, duration / 1_000_000.0))
            );
            // Remove trailing ", "
            if (breakdown.length() > 2) {
                breakdown.setLength(breakdown.length() - 2);
            }
        }

        // Skip logging when logs are disabled
        if (enableLogs == false) {
            // With logging off, the total is still measured and returned.
            return totalDuration;
        }

        // Log at different levels based on duration
        if (totalDuration > 1_000_000_000) { // > 1 second
            logger.warning(breakdown.toString());
        } else if (totalDuration > 100_000_000) { // > 100ms
            logger.info(breakdown.toString());
        } else {
            logger.info(breakdown.toString());
        }

        return totalDuration;
    }

    /**
     * Get the current elapsed time without finishing the timer
     *
     * @return Elapsed time in nanoseconds
     */
    public long getCurrentDuration() {
        return System.nanoTime() - startTime;
    }

    public static PerformanceTimer start(String operationName, Logger logger, LibreOfficeConfig config) {
        // A null config turns logging off instead of failing.
        boolean enableLogs = (config != null) && config.isPerformanceMonitoringLogsEnabled();
        return new PerformanceTimer(operationName, logger, enableLogs);
    }
}
