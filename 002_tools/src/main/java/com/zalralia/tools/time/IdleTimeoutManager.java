package com.zalralia.tools.time;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Runs shutdownCallback once no activity has been reported for idleTimeoutMs. Each updateActivity
 * call pushes that deadline back.
 */
public class IdleTimeoutManager {
    private final long idleTimeoutMs;
    private final Logger logger;
    private final AtomicLong lastActivityTime = new AtomicLong(0);
    private ScheduledExecutorService scheduledExecutor = null;
    private final Runnable shutdownCallback;
    private final String serviceName;
    private volatile ScheduledFuture<?> scheduledShutdownTask = null;

    public IdleTimeoutManager(Logger logger, long idleTimeoutMs, String serviceName, Runnable shutdownCallback) {
        this.logger = logger;
        this.idleTimeoutMs = idleTimeoutMs;
        this.shutdownCallback = shutdownCallback;
        this.serviceName = serviceName;

        // A timeout of zero or less creates no executor, so no idle shutdown is ever scheduled.
        if (idleTimeoutMs > 0) {
            this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, serviceName + "-IdleTimeout");
                // A daemon thread means a pending idle check does not keep the JVM running.
                t.setDaemon(true);
                return t;
            });
            logger.info("Idle timeout manager initialized with timeout: " + idleTimeoutMs + "ms for " + serviceName);
        } else {
            logger.info("Idle timeout disabled (timeout = 0) for " + serviceName);
        }
    }

    /**
     * Update the last activity time and reset the idle shutdown timer
     */
    public void updateActivity() {
        long currentTime = System.currentTimeMillis();
        // The timestamp is stored before rescheduling, so the new task reads this value or a later
        // one.
        lastActivityTime.getAndSet(currentTime);
        scheduleIdleShutdown();
    }

    /**
     * Schedule shutdown task to execute after the idle timeout period
     */
    private synchronized void scheduleIdleShutdown() {
        // Also returns here after shutdown() has cleared the executor, so activity reported after
        // shutdown schedules nothing.
        if (idleTimeoutMs <= 0 || scheduledExecutor == null) {
            return;
        }

        // Cancel any existing scheduled task
        cancelIdleShutdown();

        // Schedule new shutdown task
        scheduledShutdownTask = scheduledExecutor.schedule(() -> {
            // The task rereads the shared timestamp rather than trusting its own delay. If
            // activity was recorded after this task was scheduled, the gap is below the timeout
            // and the shutdown is skipped for another check later, which also covers a wall clock
            // that moved back.
            long timeSinceLastActivity = System.currentTimeMillis() - lastActivityTime.get();

            // Double-check that we're actually idle (handle potential race conditions)
            if (timeSinceLastActivity >= idleTimeoutMs) {
                logger.info(serviceName + " has been idle for " + (timeSinceLastActivity / 1000) + " seconds, triggering shutdown");
                shutdownCallback.run();
            } else {
                scheduleIdleShutdown();
            }
        }, idleTimeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancel the scheduled shutdown task
     */
    private void cancelIdleShutdown() {
        if (scheduledShutdownTask != null && !scheduledShutdownTask.isCancelled()) {
            // cancel(false) lets a check that is already running finish, rather than interrupting
            // the shutdown callback partway through.
            scheduledShutdownTask.cancel(false);
        }
    }

    /**
     * Shutdown the idle timeout manager and cleanup resources
     */
    public synchronized void shutdown() {
        logger.info("Shutting down idle timeout manager...");

        cancelIdleShutdown();

        if (scheduledExecutor != null) {
            scheduledExecutor.shutdown();
            try {
                // Waits up to 5 seconds for a running check to complete before forcing the
                // executor to stop.
                if (!scheduledExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduledExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduledExecutor.shutdownNow();
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            scheduledExecutor = null;
        }

        scheduledShutdownTask = null;
        logger.info("Idle timeout manager shutdown completed");
    }

    /**
     * Get current idle state information
     */
    public String getIdleStateInfo() {
        long lastActivity = lastActivityTime.get();
        boolean hasScheduledShutdown = scheduledShutdownTask != null && !scheduledShutdownTask.isCancelled();

        if (idleTimeoutMs <= 0) {
            return "Idle shutdown: DISABLED";
        } else if (lastActivity > 0) {
            long timeSinceActivity = System.currentTimeMillis() - lastActivity;
            // This value goes negative once the deadline has passed. It is clamped to 0 for
            // display.
            long timeUntilShutdown = idleTimeoutMs - timeSinceActivity;
            return String.format("%s Last activity: %d seconds ago, Time until shutdown: %d seconds, Shutdown scheduled: %b",
                serviceName, timeSinceActivity / 1000, Math.max(0, timeUntilShutdown / 1000), hasScheduledShutdown);
        } else {
            return String.format("Last activity: Never, Shutdown scheduled: %b", hasScheduledShutdown);
        }
    }

    /**
     * Check if idle shutdown is enabled
     */
    public boolean isIdleTimeoutEnabled() {
        return idleTimeoutMs > 0;
    }

    /**
     * Get the time since last activity in milliseconds
     */
    public long getTimeSinceLastActivityMs() {
        long lastActivity = lastActivityTime.get();
        // Returns -1 until the first activity is recorded, because lastActivityTime starts at 0.
        return lastActivity > 0 ? System.currentTimeMillis() - lastActivity : -1;
    }
}
