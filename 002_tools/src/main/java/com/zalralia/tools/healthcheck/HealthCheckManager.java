package com.zalralia.tools.healthcheck;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Runs the strategy on one daemon thread with a fixed delay between runs, so checks never overlap.
 * Pausing does not cancel the schedule; each tick sees the flag and returns early.
 */
public class HealthCheckManager {

    private final Logger logger;
    private final HealthCheckStrategy healthCheckStrategy;
    private final String serviceName;
    private final long healthCheckIntervalMs;

    private ScheduledExecutorService healthCheckExecutor = null;
    private volatile ScheduledFuture<?> healthCheckTask = null;
    private final AtomicReference<HealthCheckResult> lastHealthCheckResult = new AtomicReference<>();
    private volatile boolean closed = false;
    private volatile boolean healthCheckPaused = false;
    private volatile long lastHealthCheckTime = 0;

    /**
     * Create and optionally start a health check manager with a custom health check strategy.
     *
     * @param healthCheckStrategy The strategy that defines how to check health and attempt healing
     * @param healthCheckIntervalMs Interval in milliseconds between health checks (0 to disable)
     * @param logger Logger instance
     * @param serviceName Name of the service being monitored (for logging)
     * @param autoStart If true, health checks will start immediately. If false, health checks must be
     *                  started manually via {@link #resumeHealthChecks()} after initialization.
     */
    public HealthCheckManager(HealthCheckStrategy healthCheckStrategy, long healthCheckIntervalMs,
                             Logger logger, String serviceName, boolean autoStart) {
        this.logger = logger;
        this.healthCheckStrategy = healthCheckStrategy;
        this.serviceName = serviceName;
        this.healthCheckIntervalMs = healthCheckIntervalMs;

        initialize(autoStart);
    }

    private void initialize(boolean autoStart) {
        if (closed) {
            logger.info("Health check manager for " + serviceName + " already started");
            return;
        }

        // With a zero or negative interval no executor or task is created. The manager then never
        // checks, and shutdown has nothing to stop.
        if (healthCheckIntervalMs <= 0) {
            logger.info("Health check disabled for " + serviceName + " (interval = 0)");
            return;
        }

        // A daemon thread keeps a forgotten manager from holding the JVM open. A single thread
        // means healing, which runs inside a tick, delays the next tick instead of running beside
        // it.
        healthCheckExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, serviceName + "-HealthCheck");
            t.setDaemon(true);
            return t;
        });

        // Schedule periodic health checks
        healthCheckTask = healthCheckExecutor.scheduleWithFixedDelay(
            this::performPeriodicHealthCheck,
            healthCheckIntervalMs,
            healthCheckIntervalMs,
            TimeUnit.MILLISECONDS
        );

        // Set initial paused state
        healthCheckPaused = !autoStart;
        // The task is already scheduled here. A manager that was not auto-started still wakes
        // every interval and returns at once, so resumeHealthChecks only flips the flag and needs
        // no rescheduling.
        if (healthCheckPaused) {
            logger.info("Health check manager for " + serviceName + " is ready, but not started");
        } else {
            logger.info("Health check manager for " + serviceName + " started successfully");
        }
    }

    /**
     * Shutdown the health check manager and clean up resources
     */
    public synchronized void shutdown() {
        // Repeated calls are no-ops. Synchronized so two callers cannot both tear down the
        // executor.
        if (closed) return;

        logger.info("Shutting down health check manager for " + serviceName + "...");

        // cancel(false) lets a running check finish. The executor shutdown below then waits up to
        // 5 seconds before interrupting it.
        if (healthCheckTask != null && !healthCheckTask.isCancelled()) {
            healthCheckTask.cancel(false);
            healthCheckTask = null;
        }

        if (healthCheckExecutor != null) {
            healthCheckExecutor.shutdown();
            try {
                if (!healthCheckExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    healthCheckExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                healthCheckExecutor.shutdownNow();
                // Restores the interrupt status that awaitTermination cleared, so the caller still
                // sees it.
                Thread.currentThread().interrupt();
            }
            healthCheckExecutor = null;
        }

        closed = true;
        logger.info("Health check manager for " + serviceName + " shutdown completed");
    }

    /**
     * Temporarily pause health checks (during operations)
     */
    public synchronized void pauseHealthChecks() {
        // Also called from the check thread by attemptHealing; synchronized with resume so the
        // flag changes one at a time.
        if (healthCheckPaused) return;

        logger.info("Pausing health checks for " + serviceName);
        healthCheckPaused = true;
    }

    /**
     * Resume health checks (after operations complete)
     */
    public synchronized void resumeHealthChecks() {
        if (!healthCheckPaused) return;

        logger.info("Resuming health checks for " + serviceName);
        healthCheckPaused = false;
    }

    /**
     * Periodic health check task that runs in background thread
     */
    private void performPeriodicHealthCheck() {
        try {
            if (healthCheckPaused) {
                return; // Skip check if paused
            }

            logger.info("Performing periodic health check for " + serviceName);

            HealthCheckResult result = executeHealthCheck();

            if (result.isUnhealthy()) {
                logger.warning("Unhealthy " + serviceName + " detected: " + result.getMessage());
                if (healthCheckStrategy.supportsHealing()) {
                    attemptHealing(result);
                }
            }

        } catch (Exception e) {
            // Catching everything matters here: an exception escaping a scheduleWithFixedDelay
            // task stops all later runs.
            logger.warning("Error during periodic health check for " + serviceName + ": " + e.getMessage());
        }
    }

    /**
     * Execute the actual health check using the provided strategy
     */
    private HealthCheckResult executeHealthCheck() {
        // Strategy failures become an unhealthy result, and the time is recorded in both cases, so
        // the status reflects the last attempt rather than the last success.
        try {
            HealthCheckResult result = healthCheckStrategy.performHealthCheck();

            lastHealthCheckResult.set(result);
            lastHealthCheckTime = System.currentTimeMillis();

            return result;

        } catch (Exception e) {
            HealthCheckResult errorResult = HealthCheckResult.unhealthy("Health check execution failed for " + serviceName, e);
            logger.warning("Health check execution failed for " + serviceName + ": " + errorResult);

            lastHealthCheckResult.set(errorResult);
            lastHealthCheckTime = System.currentTimeMillis();

            return errorResult;
        }
    }

    /**
     * Attempt healing using the provided strategy
     */
    private void attemptHealing(HealthCheckResult originalResult) {
        // Runs on the check thread, so the next tick cannot start until this returns.
        try {
            // Always pause health checks during healing to prevent interference
            pauseHealthChecks();

            logger.info("Attempting healing for " + serviceName + "...");

            HealthCheckResult healingResult = healthCheckStrategy.attemptHealing(originalResult);

            if (healingResult.isHealthy()) {
                logger.info("Healing successful for " + serviceName + ": " + healingResult.getMessage());
                // Resume regular health checking only on successful healing
                resumeHealthChecks();
            } else {
                // The manager never resumes itself after this. Ticks keep returning early until a
                // caller invokes resumeHealthChecks.
                logger.warning("Healing failed for " + serviceName + ": " + healingResult.getMessage());
                // Keep health checks paused to prevent interference during manual intervention
            }

        } catch (Exception e) {
            logger.warning("Error during healing attempt for " + serviceName + ": " + e.getMessage());
            // Keep health checks paused when healing fails
        }
    }

    /**
     * Get the current health check status
     */
    public String getHealthCheckStatus() {
        HealthCheckResult lastResult = lastHealthCheckResult.get();
        String lastResultStr = lastResult != null ? lastResult.getStatus().toString() : "Never run";
        // -1 means no check has run yet. The value is in milliseconds but printed without a unit,
        // e.g. "Last check: 1500 ago".
        long timeSinceLastCheck = lastHealthCheckTime > 0 ? System.currentTimeMillis() - lastHealthCheckTime : -1;

        return String.format("Health check: %s, Last check: %s ago, Paused: %s",
                           lastResultStr, timeSinceLastCheck, healthCheckPaused);
    }

    /**
     * Get the last health check result
     */
    public HealthCheckResult getLastHealthCheckResult() {
        return lastHealthCheckResult.get();
    }

    /**
     * Check if health checks are currently paused
     */
    public boolean isHealthCheckPaused() {
        return healthCheckPaused;
    }

    /**
     * Check if the manager is closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Get the service name being monitored
     */
    public String getServiceName() {
        return serviceName;
    }
}
