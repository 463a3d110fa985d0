package com.zalralia.tools.healthcheck;

/**
 * Called only from the manager's single check thread. An exception thrown by performHealthCheck is
 * turned into an unhealthy result by the manager.
 */
public interface HealthCheckStrategy {

    /**
     * Perform the actual health check
     *
     * @return HealthCheckResult indicating health status and any issues found
     */
    HealthCheckResult performHealthCheck();

    /**
     * Attempt to heal the service after a failed health check
     *
     * @param originalResult The original unhealthy result that triggered healing
     * @return HealthCheckResult indicating whether healing was successful
     */
    HealthCheckResult attemptHealing(HealthCheckResult originalResult);

    /**
     * Get a descriptive name for this health check strategy
     *
     * @return String name of this strategy (e.g., "LibreOffice Connection", "Database Connection")
     */
    String getStrategyName();

    /**
     * Indicates whether this health check strategy supports healing/recovery operations
     *
     * @return true if healing is supported, false if only monitoring/detection
     */
    default boolean supportsHealing() {
        // When this returns true, the manager calls attemptHealing on every unhealthy result.
        // Override it to return false for monitoring only.
        return true;
    }
}
