package com.zalralia.tools.libreoffice.connection;

import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Pool of {@link LibreOfficeConnectionManager} members, each on a distinct port.
 *
 * <p>Only one caller at a time can use a given connection manager. acquire() blocks (bounded by
 * the pool acquire timeout) rather than growing the pool on demand.</p>
 */
public class LibreOfficeConnectionPool {
    private final LibreOfficeConfig config;
    private final Logger logger;
    private final List<LibreOfficeConnectionManager> members;
    /**
     * Outside the short hand-over steps, each member sits in exactly one of idle or checkedOut.
     */
    private final BlockingQueue<LibreOfficeConnectionManager> idle = new LinkedBlockingQueue<>();
    private final Set<LibreOfficeConnectionManager> checkedOut = ConcurrentHashMap.newKeySet();
    private volatile boolean shutdownRequested = false;

    public LibreOfficeConnectionPool(LibreOfficeConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;

        // Kill stale managed soffice processes once, before any pool member is created.
        if ("uno".equalsIgnoreCase(config.getConverterType())) {
            LibreOfficeConnectionManager.killAllManagedSofficeProcesses(logger);
        }

        int poolSize = config.getPoolSize();
        int basePort = config.getConnectionPort();

        List<LibreOfficeConnectionManager> created = new ArrayList<>(poolSize);
        // Members get consecutive ports and names, e.g. base 9000 and size 3 give ports 9000, 9001
        // and 9002 as uno-pool-0 to uno-pool-2. A size of 0 creates no members, so acquire()
        // always times out.
        for (int i = 0; i < poolSize; i++) {
            LibreOfficeConnectionManager member = new LibreOfficeConnectionManager(
                config, logger, basePort + i, "uno-pool-" + i
            );
            created.add(member);
            idle.offer(member);
        }
        // assign the complete, immutable list now so every index is stable for members' whole lifetime.
        this.members = Collections.unmodifiableList(created);

        logger.info("LibreOffice connection pool created with " + poolSize + " member(s) on ports "
            + basePort + "-" + (basePort + poolSize - 1));
    }

    /**
     * Acquire an idle member, blocking (bounded by pool.acquireTimeoutMs) until one is available.
     * The caller owns this member exclusively until {@link #release(LibreOfficeConnectionManager)}.
     */
    public LibreOfficeConnectionManager acquire() {
        if (shutdownRequested) {
            throw new RuntimeException("LibreOffice connection pool is shut down");
        }
        LibreOfficeConnectionManager manager;
        try {
            manager = idle.poll(config.getPoolAcquireTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for a LibreOffice connection", e);
        }
        if (manager == null) {
            throw new RuntimeException("Timed out after " + config.getPoolAcquireTimeoutMs()
                + "ms waiting for an available LibreOffice connection (pool size "
                + members.size() + ", all busy)");
        }
        // Shutdown may have started while this thread was blocked in poll. The member is then
        // dropped rather than re-queued, because shutdown has already emptied the idle queue.
        if (shutdownRequested) {
            throw new RuntimeException("LibreOffice connection pool is shut down");
        }
        checkedOut.add(manager);
        return manager;
    }

    /**
     * Try to acquire a *specific* known member without blocking. Returns true if acquired
     * (now checked out), false if it's currently busy or the pool is shutting down.
     */
    public boolean tryAcquire(LibreOfficeConnectionManager manager) {
        if (shutdownRequested) {
            return false;
        }
        // Queue removal succeeds for only one caller, so this cannot hand out a member that
        // acquire() or another tryAcquire() already took.
        if (!idle.remove(manager)) {
            return false;
        }
        checkedOut.add(manager);
        return true;
    }

    /**
     * Release a member back to the pool, marking it idle and available to other waiters.
     * Safe to call once per successful {@link #acquire()}.
     */
    public void release(LibreOfficeConnectionManager manager) {
        if (manager == null) {
            return;
        }
        // A second release, or a manager that was never checked out, is ignored, so the idle queue
        // never holds the same member twice.
        if (!checkedOut.remove(manager)) {
            return;
        }
        // After shutdown, released members are not re-queued, which keeps idle empty for good.
        if (shutdownRequested) {
            return;
        }
        idle.offer(manager);
    }

    /** All pool members, in stable index order (never changes after construction). */
    public List<LibreOfficeConnectionManager> getMembers() {
        return members;
    }

    /** Warm up all pool members (create connection + bootstrap per member) while the caller holds each idle one. */
    public void warmUp() {
        for (LibreOfficeConnectionManager member : members) {
            if (shutdownRequested) {
                return;
            }
            // Busy members stay cold here and connect on first use instead.
            if (!tryAcquire(member)) {
                // This member is in use; skip it rather than block.
                continue;
            }
            try {
                LibreOfficeConnection connection = member.getOrCreateConnection();
                logger.info("Warmed up pool member " + member.getInstanceName() + ": " + connection);
            } catch (Exception e) {
                logger.warning("Failed to warm up pool member " + member.getInstanceName() + ": " + e.getMessage());
            } finally {
                // Released in finally so a failed warm-up still returns the member to the idle
                // queue.
                release(member);
            }
        }
    }

    /** Dispose idle connections for all pool members. */
    public void disposeIdleConnections() {
        for (LibreOfficeConnectionManager member : members) {
            if (shutdownRequested) {
                return;
            }
            if (!tryAcquire(member)) {
                // Never dispose a member a live request is using.
                logger.info("Skipping idle disposal of busy pool member " + member.getInstanceName());
                continue;
            }
            try {
                member.disposeConnection();
            } catch (Exception e) {
                logger.warning("Error disposing idle pool member " + member.getInstanceName() + ": " + e.getMessage());
            } finally {
                release(member);
            }
        }
    }

    /** Whether at least one pool member is currently connected. */
    public boolean isConnected() {
        // Reads every member without acquiring it, so the answer can change at once.
        return members.stream().anyMatch(LibreOfficeConnectionManager::isConnected);
    }

    /** Aggregate connection info for diagnostics/stats. */
    public String getConnectionInfo() {
        StringBuilder info = new StringBuilder();
        // The idle count is a snapshot and may already be stale when printed.
        info.append(String.format("Pool[size=%d, idle=%d]", members.size(), idle.size()));
        for (LibreOfficeConnectionManager member : members) {
            info.append(' ').append(member.getConnectionInfo());
        }
        return info.toString();
    }

    /** Shutdown all pool members. Idempotent. */
    public void shutdown() {
        if (shutdownRequested) {
            return;
        }
        shutdownRequested = true;
        logger.info("Shutting down LibreOffice connection pool (" + members.size() + " member(s))...");

        // Blocked acquire() callers now receive nothing and time out. Any caller that already
        // polled a member sees the shutdown flag and throws.
        idle.clear();

        // Shut all members down concurrently, waiting a bounded time for each worker.
        List<Thread> workers = new ArrayList<>(members.size());
        for (LibreOfficeConnectionManager member : members) {
            Thread worker = new Thread(() -> {
                try {
                    member.shutdown();
                } catch (Exception e) {
                    logger.warning("Error shutting down pool member " + member.getInstanceName() + ": " + e.getMessage());
                }
            }, "libreoffice-pool-shutdown-" + member.getInstanceName());
            // Daemon threads, so a member whose shutdown hangs cannot keep the JVM alive.
            worker.setDaemon(true);
            worker.start();
            workers.add(worker);
        }
        // Joins are sequential, so if every worker hangs the total wait is size times this. For
        // example, 5000ms gives 10000ms per worker, and 30000ms for three members.
        long joinTimeoutMs = 2L * config.getShutdownTimeoutMs();
        for (Thread worker : workers) {
            try {
                worker.join(joinTimeoutMs);
                if (worker.isAlive()) {
                    logger.warning("Pool member shutdown did not finish within " + joinTimeoutMs + "ms: " + worker.getName());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warning("Interrupted while waiting for pool member shutdown");
                // Stops waiting for the rest; unjoined workers keep running in the background.
                break;
            }
        }

        // Cleared so that release() calls from callers still holding a member return early.
        checkedOut.clear();
        logger.info("LibreOffice connection pool shutdown completed");
    }
}
