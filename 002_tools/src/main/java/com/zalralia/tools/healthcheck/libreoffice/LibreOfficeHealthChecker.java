package com.zalralia.tools.healthcheck.libreoffice;

import com.zalralia.tools.healthcheck.HealthCheckResult;
import com.zalralia.tools.healthcheck.HealthCheckStrategy;
import com.zalralia.tools.libreoffice.connection.LibreOfficeConnection;
import com.zalralia.tools.libreoffice.connection.LibreOfficeConnectionManager;
import com.zalralia.tools.libreoffice.connection.LibreOfficeConnectionPool;
import com.sun.star.frame.XComponentLoader;

import java.util.logging.Logger;

/**
 * Heals failing members inline during the sweep. supportsHealing returns false, so the manager
 * never calls attemptHealing on this strategy.
 */
public class LibreOfficeHealthChecker implements HealthCheckStrategy {

    private final LibreOfficeConnectionPool connectionPool;
    private final Logger logger;

    public LibreOfficeHealthChecker(LibreOfficeConnectionPool connectionPool, Logger logger) {
        this.connectionPool = connectionPool;
        this.logger = logger;
    }

    /**
     * Sweep every pool member and heal the ones that fail.
     *
     * Each member is acquired with tryAcquire() before it is tested, so a member
     * that is in use by a conversion is skipped rather than tested concurrently.
     * The test of an acquired member runs against the connection snapshot from
     * member.getCurrentConnection().
     */
    @Override
    public HealthCheckResult performHealthCheck() {
        // skipped is reported as inUse in the summary.
        int checked = 0, idle = 0, skipped = 0, healed = 0, failed = 0;

        for (LibreOfficeConnectionManager member : connectionPool.getMembers()) {
            // A busy member is skipped, not waited for. Only acquired members reach the finally
            // that releases them.
            if (!connectionPool.tryAcquire(member)) {
                skipped++;
                continue;
            }

            try {
                LibreOfficeConnection connection = member.getCurrentConnection();
                // Idle members still pass through the finally below, so they are released too.
                if (connection == null) {
                    // Pooled but not currently connected
                    idle++;
                    continue;
                }

                checked++;
                HealthCheckResult result = checkMember(member, connection);
                if (!result.isHealthy()) {
                    logger.warning("Pool member " + member.getInstanceName()
                            + " is unhealthy: " + result.getMessage()
                            + "; attempting inline healing");
                    member.markConnectionUnhealthy("Health check failed: " + result.getMessage());
                    try {
                        // Rebuild the connection that was just marked unhealthy
                        member.getOrCreateConnection();
                        // Counts a rebuild that did not throw. The new connection is not re-tested
                        // until the next sweep.
                        healed++;
                        logger.info("Pool member " + member.getInstanceName()
                                + " healed successfully");
                    } catch (Exception e) {
                        failed++;
                        logger.warning("Healing failed for pool member " + member.getInstanceName()
                                + ": " + e.getMessage());
                    }
                }
            } finally {
                // Runs for every acquired member, including idle ones and those whose healing
                // failed.
                connectionPool.release(member);
            }
        }

        String summary = String.format(
                "checked=%d, idle=%d, inUse=%d, healed=%d, failed=%d",
                checked, idle, skipped, healed, failed);

        // Only failed healing makes the sweep unhealthy. A member that was unhealthy but rebuilt
        // counts as passed, and a sweep where every member was busy passes with checked=0.
        if (failed > 0) {
            return HealthCheckResult.unhealthy(failed + " pool member(s) failed healing (" + summary + ")");
        }
        return HealthCheckResult.healthy("Pool health check passed (" + summary + ")");
    }

    /**
     * Test a single pool member's health. The caller has already acquired the
     * member (so no other thread is currently using it) and pinned the
     * connection snapshot. No re-entrant acquire here.
     */
    private HealthCheckResult checkMember(LibreOfficeConnectionManager member,
            LibreOfficeConnection connection) {
        // Probes run cheapest first and stop at the first failure. Any exception becomes an
        // unhealthy result, so the sweep continues with the next member.
        try {
            if (!connection.isHealthy()) {
                return HealthCheckResult.unhealthy("Basic health check failed: " + connection.getState());
            }

            // Test basic UNO bridge connectivity
            HealthCheckResult bridgeTest = testUnoBridge(connection);
            if (!bridgeTest.isHealthy()) {
                return bridgeTest;
            }

            return testRemoteRoundTrip(member, connection);

        } catch (Exception e) {
            logger.warning("Health check failed with exception for " + member.getInstanceName() + ": " + e.getMessage());
            return HealthCheckResult.unhealthy("Health check exception", e);
        }
    }

    /**
     * Test basic UNO bridge connectivity by accessing core components
     * @param connection The connection to test
     * @return HealthCheckResult indicating UNO bridge status
     */
    private HealthCheckResult testUnoBridge(LibreOfficeConnection connection) {
        try {
            // Test desktop component access
            Object desktop = connection.getDesktop();
            if (desktop == null) {
                return HealthCheckResult.unhealthy("Desktop component is null");
            }

            // Test ComponentLoader access without loading or touching any document
            XComponentLoader componentLoader = connection.getComponentLoader();
            if (componentLoader == null) {
                return HealthCheckResult.unhealthy("ComponentLoader is null");
            }

            // Lightweight touch of the loader reference
            componentLoader.toString();

            return HealthCheckResult.healthy("UNO bridge connectivity verified");

        } catch (Exception e) {
            return HealthCheckResult.unhealthy("UNO bridge test failed", e);
        }
    }

    /**
     * Final probe: let the member run its connection test to confirm soffice
     * still answers UNO calls.
     */
    private HealthCheckResult testRemoteRoundTrip(LibreOfficeConnectionManager member,
            LibreOfficeConnection connection) {
        try {
            // testConnection reports failure only by throwing; a normal return counts as healthy.
            member.testConnection(connection);
            return HealthCheckResult.healthy("Remote UNO round-trip successful");
        } catch (Exception e) {
            return HealthCheckResult.unhealthy("Remote UNO round-trip failed", e);
        }
    }

    @Override
    public String getStrategyName() {
        return "LibreOffice Connection Pool Health Checker";
    }

    @Override
    public boolean supportsHealing() {
        return false;
    }

    /**
     * Reports healthy without doing anything. This is never reached from HealthCheckManager, since
     * supportsHealing returns false.
     */
    @Override
    public HealthCheckResult attemptHealing(HealthCheckResult healthCheckResult) {
        return HealthCheckResult.healthy("Healing is performed inline during the pool health check");
    }
}
