package com.zalralia.tools.libreoffice.connection;

import com.zalralia.tools.config.libreoffice.LibreOfficeConfig;
import com.sun.star.comp.helper.Bootstrap;
import com.zalralia.tools.performance.PerformanceTimer;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.connection.NoConnectException;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Manages the connection to the LibreOffice instance for this converter. Instead of taking over an
 * already-running office, it boots a dedicated soffice process whose profile and listening port are
 * unique to this manager, connects to it, and tears that process down again when the connection is
 * disposed. One manager therefore always owns exactly one office process.
 */
public class LibreOfficeConnectionManager {

    // State and configuration
    private final LibreOfficeConfig config;
    private final Logger logger;
    private final int port;
    private final String instanceName;

    // Connection state
    private final AtomicReference<LibreOfficeConnection> currentConnection = new AtomicReference<>();
    private final AtomicReference<ConnectionState> currentState = new AtomicReference<>(ConnectionState.DISCONNECTED);
    private final ReentrantReadWriteLock connectionLock = new ReentrantReadWriteLock();

    // Thread safety for initialization
    private volatile Thread initializationThread = null;

    // Lifecycle management
    private volatile boolean isShutdownRequested = false;

    private static final String WINDOWS_OS_NAME = "windows";
    private static final long CONNECT_RETRY_INTERVAL_MS = 250;
    private static final long CONNECTION_TEST_TIMEOUT_MS = 10000;
    /**
     * One counter is shared by all managers for bridge naming.
     */
    private static final AtomicInteger BRIDGE_INDEX = new AtomicInteger();

    /**
     * No process is started here; the office is booted on the first getOrCreateConnection.
     */
    public LibreOfficeConnectionManager(LibreOfficeConfig config, Logger logger, int port,
                                        String instanceName) {
        this.config = config;
        this.logger = logger;
        this.port = port;
        this.instanceName = instanceName;
    }

    public int getPort() {
        return port;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Gets or creates a LibreOffice connection. Thread-safe with an unlocked fast path.
     */
    public LibreOfficeConnection getOrCreateConnection() {
        // Fast path: check if connection exists and is healthy (no lock)
        LibreOfficeConnection connection = currentConnection.get();
        // No lock is taken here, so a connection that goes unhealthy right after this check can
        // still be returned. Callers detect that through isConnectionError and
        // markConnectionUnhealthy.
        if (connection != null && connection.isHealthy()) {
            return connection;
        }

        // Slow path: connection needs establishment or reset (write lock)
        try {
            return establishConnection();
        } catch (Exception e) {
            logger.severe("Failed to establish LibreOffice connection: " + e.getMessage());

            // Check if we should terminate the application on connection failure
            if (config.shouldTerminateOnConnectionFailure()) {
                logger.severe(
                        "Terminating application due to LibreOffice connection failure (LIBREOFFICE_TERMINATE_ON_CONNECTION_FAILURE=true)");
                logger.severe("Application will exit with status code 1");
                // Only reached when the config asks for it; otherwise the failure surfaces as a
                // RuntimeException.
                System.exit(1);
            }

            throw new RuntimeException("Failed to establish LibreOffice connection", e);
        }
    }

    /**
     * Establishes a new connection or reuses an existing healthy one. Thread-safe using write lock.
     */
    private LibreOfficeConnection establishConnection() {
        PerformanceTimer timer = PerformanceTimer.start("establishConnection", logger, config);
        connectionLock.writeLock().lock();

        // Set the initialization thread for interruption
        initializationThread = Thread.currentThread();
        timer.checkpoint("acquireWriteLock");

        try {
            // Double-check pattern: another thread might have established connection
            LibreOfficeConnection connection = currentConnection.get();
            timer.checkpoint("doubleCheckConnection");
            // Threads that queued on the write lock while another thread connected return the new
            // connection here instead of booting a second office.
            if (connection != null && connection.isHealthy()) {
                logger.info("Connection was established by another thread: " + connection);
                return connection;
            }

            logger.info("Establishing new LibreOffice connection...");

            // Clean up any existing unhealthy connection
            if (connection != null && !connection.isHealthy()) {
                // The old process must be gone and its profile dir deleted before a new office is
                // started on the same port and dir.
                disposeConnectionInternal(connection);
                timer.checkpoint("resetUnhealthyConnection");
            }

            // Start new connection directly (we already hold the write lock)
            LibreOfficeConnection result = startNewConnection();
            timer.checkpoint("startNewConnection");
            return result;
        } finally {
            // Clear the initialization thread
            initializationThread = null;
            connectionLock.writeLock().unlock();
            timer.checkpoint("releaseWriteLock");
            timer.finish();
        }
    }

    /**
     * Kills existing soffice processes running on this instance's accept socket to prevent
     * conflicts.
     */
    private void killExistingSofficeProcesses() {
        killSofficeProcesses(logger, line -> line.contains("port=" + port + ","));
    }

    /**
     * Kills every soffice process started with an accept argument (any instance/port).
     */
    public static void killAllManagedSofficeProcesses(Logger logger) {
        killSofficeProcesses(logger, line -> true);
    }

    /** Kills the soffice processes whose command line matches the given filter. */
    private static void killSofficeProcesses(Logger logger, Predicate<String> lineFilter) {
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            ProcessBuilder processBuilder;

            if (osName.contains(WINDOWS_OS_NAME)) {
                // Windows: Use PowerShell to list soffice processes with their command lines
                processBuilder = new ProcessBuilder("powershell", "-Command",
                        "Get-CimInstance -ClassName Win32_Process | " +
                                "Where-Object { ($_.Name -eq 'soffice.exe') -or ($_.Name -eq 'soffice.bin') } | " +
                                "Select-Object ProcessId, CommandLine | " + "ConvertTo-Csv -NoTypeInformation");
            } else {
                // Unix-like systems: Use ps to find soffice processes with --accept argument
                processBuilder = new ProcessBuilder("ps", "aux");
            }

            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            int killedCount = 0;
            int foundCount = 0;

            while ((line = reader.readLine()) != null) {
                // Only processes whose line contains both "soffice" and "-accept=" are ever
                // considered, so even the match-all filter leaves soffice instances started
                // without an accept argument alone. "-accept=" also matches the "--accept=" form.
                if (line.contains("soffice") && line.contains("-accept=") && lineFilter.test(line)) {
                    String pid = extractPidFromLine(line, osName);
                    if (pid != null && !pid.isEmpty()) {
                        try {
                            killProcessByPid(pid, osName);
                            killedCount++;
                            logger.info(String.format("Killed existing soffice process with PID: %s", pid));
                        } catch (Exception e) {
                            logger.warning(String.format(
                                    "Failed to kill process %s: %s. You may need to kill manually", pid, e));
                        }
                    }
                    // Counted even when no PID could be extracted or the kill failed, so the
                    // logged found count can exceed the killed count.
                    foundCount++;
                }
            }

            reader.close();
            // The output is read to the end before waiting, so the lister never blocks on a full
            // pipe.
            process.waitFor();

            if (foundCount > 0) {
                logger.info(String.format("Found %d existing soffice processes with --accept argument, killed %d",
                        foundCount, killedCount));
                // Give processes time to terminate
                Thread.sleep(1000);
            } else {
                logger.info("No existing soffice processes with --accept argument found");
            }

        } catch (Exception e) {
            // Best effort: every failure is logged and swallowed, so a missing ps or PowerShell
            // never blocks connecting.
            logger.log(Level.WARNING,
                    String.format("Error checking for existing soffice processes: %s", e.getMessage()), e);
        }
    }

    /**
     * Extracts PID from process line based on the operating system.
     */
    private static String extractPidFromLine(String line, String osName) {
        if (osName.contains(WINDOWS_OS_NAME)) {
            // PowerShell Get-CimInstance CSV format: "ProcessId","CommandLine"
            String[] parts = line.split(",");
            // Skips the CSV header row. The command line may contain commas, but the PID is always
            // the first field.
            if (parts.length >= 2 && !parts[0].equals("\"ProcessId\"")) {
                // Remove quotes and return PID
                String pid = parts[0].trim();
                if (pid.startsWith("\"") && pid.endsWith("\"")) {
                    pid = pid.substring(1, pid.length() - 1);
                }
                return pid;
            }
        } else {
            // Unix ps aux format: USER PID %CPU %MEM VSZ RSS TTY STAT START TIME COMMAND
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2) {
                // In "ps aux" output the PID is the second column.
                return parts[1]; // PID is the second column
            }
        }
        return null;
    }

    /**
     * Kills a process by PID using the appropriate command for the OS.
     */
    private static void killProcessByPid(String pid, String osName) throws Exception {
        ProcessBuilder killBuilder;

        if (osName.contains(WINDOWS_OS_NAME)) {
            killBuilder = new ProcessBuilder("taskkill", "/F", "/PID", pid);
        } else {
            // A SIGKILL, with no chance for the office to shut down cleanly.
            killBuilder = new ProcessBuilder("kill", "-9", pid);
        }

        Process killProcess = killBuilder.start();
        int exitCode = killProcess.waitFor();

        if (exitCode != 0) {
            // Thrown per process and caught in the listing loop, so one failed kill does not stop
            // the others.
            throw new RuntimeException(
                    String.format("Failed to kill process %s (exit code: %d)", pid, exitCode));
        }
    }

    /**
     * Starts a new connection by booting a dedicated soffice process and retries on failure.
     */
    private LibreOfficeConnection startNewConnection() {
        logger.info("Starting new LibreOffice connection...");
        currentState.set(ConnectionState.CONNECTING);

        int attempt = 0;
        long delay = config.getRetryDelayMs();

        // If the retry count is 0 or negative, no attempt is made and the method throws straight
        // away.
        while (attempt < config.getConnectionRetryCount()) {
            PerformanceTimer attemptTimer = PerformanceTimer.start("connectionAttempt" + (attempt + 1), logger, config);

            // Check for shutdown request before each attempt
            if (isShutdownRequested) {
                logger.info("Shutdown requested, skipping connection attempt");
                // Returns null instead of throwing, so getOrCreateConnection can hand null to its
                // caller during shutdown.
                return null;
            }

            try {
                long startTime = System.currentTimeMillis();

                LibreOfficeConnection connection = performBootstrap();
                attemptTimer.checkpoint("performBootstrap");

                if (connection != null && connection.isHealthy()) {
                    // Test the connection with a simple operation; a failed test must not leave the
                    // booted office behind.
                    try {
                        testConnection(connection);
                    } catch (RuntimeException e) {
                        disposeConnectionInternal(connection);
                        throw e;
                    }
                    attemptTimer.checkpoint("testConnection");

                    // The connection is published only after the round-trip test passes, so the
                    // unlocked fast path never sees an untested connection.
                    currentConnection.set(connection);
                    currentState.set(ConnectionState.CONNECTED);

                    long connectionTime = System.currentTimeMillis() - startTime;
                    attemptTimer.finish();
                    logger.info(String.format("LibreOffice connection established successfully in %dms: %s",
                            connectionTime, connection));
                    return connection;
                } else if (connection != null) {
                    logger.warning("Connection is unhealthy: " + connection);
                    disposeConnectionInternal(connection);
                }

            } catch (Exception e) {
                attemptTimer.checkpoint("exceptionCaught");
                logger.log(Level.WARNING, "Connection attempt " + (attempt + 1) + " failed: ", e);
            } finally {
                attemptTimer.finish();
            }

            // Wait before retry (except on last attempt), doubling the delay each time
            attempt++;
            if (attempt < config.getConnectionRetryCount()) {
                logger.info("Retrying connection in " + delay + "ms (attempt " + (attempt + 1) + "/" + config
                        .getConnectionRetryCount() + ")");
                try {
                    Thread.sleep(delay);
                    // Exponential backoff. With a retry delay of 1000 ms and 4 attempts, the waits
                    // are 1000, 2000 and 4000 ms, and there is no wait after the last attempt.
                    delay *= 2;
                } catch (InterruptedException e) {
                    logger.warning("Connection retry interrupted");
                    // An interrupt, such as the one from shutdown(), ends the retries and falls
                    // through to the failure exception.
                    break;
                }
            }
        }

        // All attempts failed
        logger.severe("Failed to establish LibreOffice connection after " + config.getConnectionRetryCount()
                + " attempts");
        currentState.set(ConnectionState.DISCONNECTED);
        throw new RuntimeException("Failed to establish LibreOffice connection");
    }

    /**
     * Boots a dedicated soffice process on this instance's port and connects to it.
     */
    private LibreOfficeConnection performBootstrap() throws Exception {
        // Kill any existing soffice processes on the same port to prevent conflicts
        killExistingSofficeProcesses();

        // Loopback only, and the same string is used for the office's accept argument and for the
        // connector, so the two always agree.
        String connectString = "socket,host=127.0.0.1,port=" + port + ",tcpNoDelay=1";
        File profileDir = prepareInstanceProfileDir();
        Process process = startOfficeProcess(connectString, profileDir);

        // From here on the soffice process is ours and must not outlive a failed connection: kill it
        // forcibly.
        try {
            LibreOfficeConnection result = connectWithRetry(process, connectString);
            if (!result.isHealthy()) {
                throw new RuntimeException("Unhealthy connection: " + result);
            }
            return result;
        } catch (Exception e) {
            try {
                // Any failure after the process started, including an unhealthy result, kills it.
                // The exception is rethrown unchanged so the retry loop in startNewConnection sees
                // it.
                process.destroyForcibly();
            } catch (Exception killEx) {
                logger.warning("Failed to cleanup soffice process after bootstrap failure: " + killEx.getMessage());
            }
            throw e;
        }
    }

    /**
     * Starts an isolated soffice process listening on the accept socket. The private profile dir
     * keeps this instance off the shared ~/.config profile so dedicated instances never collide.
     */
    private Process startOfficeProcess(String connectString, File profileDir) throws IOException {
        String executable = config.getSofficeExecutable();

        List<String> command = new ArrayList<>();
        command.add(executable);
        // The ";urp;" suffix must match the "urp" protocol used by the bridge in connect(). The
        // connect string itself must keep "port=N," so the kill filter can find the process again.
        command.add("--accept=" + connectString + ";urp;");
        command.add("--headless");
        command.add("--invisible");
        command.add("--nocrashreport");
        command.add("--nodefault");
        command.add("--nofirststartwizard");
        command.add("--nolockcheck");
        command.add("--nologo");
        command.add("--norestore");
        // A per-port UserInstallation keeps this office off the default user profile, so instances
        // on different ports never share profile locks or state.
        command.add("-env:UserInstallation=" + toUrl(profileDir));

        logger.info("Starting LibreOffice process: " + String.join(" ", command));

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Merging stderr into stdout lets one reader thread drain both. An undrained pipe can fill
        // up and stall the office process.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        startProcessOutputLogger(process);
        return process;
    }

    /**
     * Connects to the freshly started office process. The office takes a little while to start
     * listening, so keep retrying (only while the process is actually alive) until a bootstrap
     * timeout expires.
     */
    private LibreOfficeConnection connectWithRetry(Process process, String connectString) throws Exception {
        // With a 30000 ms bootstrap timeout and the 250 ms interval, this makes roughly 120
        // attempts before giving up.
        long deadline = System.currentTimeMillis() + config.getBootstrapTimeoutMs();
        while (true) {
            if (isShutdownRequested) {
                throw new RuntimeException("Shutdown requested while connecting to LibreOffice");
            }

            if (!process.isAlive()) {
                // exitValue() cannot throw here because the process was just seen as not alive.
                throw new RuntimeException("LibreOffice process died before a connection could be established "
                        + "(exit code " + process.exitValue() + ")");
            }

            try {
                return connect(process, connectString);
            } catch (NoConnectException e) {
                // The deadline is checked only after a failed attempt, so at least one connect is
                // always tried, even with a bootstrap timeout of 0. Only NoConnectException is
                // retried; any other failure propagates at once.
                if (System.currentTimeMillis() >= deadline) {
                    throw new RuntimeException("Timed out connecting to LibreOffice after "
                            + config.getBootstrapTimeoutMs() + "ms on '" + connectString + "'", e);
                }

                Thread.sleep(CONNECT_RETRY_INTERVAL_MS);
            }
        }
    }

    /** Performs one connection attempt: connect to the socket and obtain the desktop service. */
    private LibreOfficeConnection connect(Process process, String connectString) throws Exception {
        XComponentContext localContext = Bootstrap.createInitialComponentContext((Map<String, Object>) null);
        XMultiComponentFactory localServiceManager = localContext.getServiceManager();

        XConnector connector = UnoRuntime.queryInterface(XConnector.class,
                localServiceManager.createInstanceWithContext(
                        "com.sun.star.connection.Connector", localContext));
        XConnection socketConnection = connector.connect(connectString);

        XBridgeFactory bridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class,
                localServiceManager.createInstanceWithContext(
                        "com.sun.star.bridge.BridgeFactory", localContext));
        XBridge bridge = bridgeFactory.createBridge(
                "fcdocconverter_" + BRIDGE_INDEX.getAndIncrement(), "urp", socketConnection, null);

        XComponent bridgeComponent = UnoRuntime.queryInterface(XComponent.class, bridge);
        final AtomicBoolean bridgeAlive = new AtomicBoolean(true);
        // The listener fires for any disposal of this bridge, including the deliberate one during
        // disposal. It flips the flag that isBridgeAlive reads, and marks the current connection
        // only while that is still this bridge's own. It never waits for the lock: whoever holds
        // the write lock is already disposing or replacing this connection, and waiting would
        // stall that disposal and then mark its successor.
        bridgeComponent.addEventListener(new XEventListener() {
            @Override
            public void disposing(EventObject event) {
                bridgeAlive.set(false);
                logger.warning("UNO bridge disposed for '" + connectString + "'");
                if (connectionLock.readLock().tryLock()) {
                    try {
                        LibreOfficeConnection current = currentConnection.get();
                        if (current != null && current.getBridgeComponent() == bridgeComponent) {
                            markConnectionUnhealthy("UNO bridge to the LibreOffice process was disposed");
                        }
                    } finally {
                        connectionLock.readLock().unlock();
                    }
                }
            }
        });

        // Access the office's "StarOffice.ServiceManager"
        Object bridgeInstance = bridge.getInstance("StarOffice.ServiceManager");
        if (bridgeInstance == null) {
            throw new RuntimeException("Office process did not export StarOffice.ServiceManager");
        }

        XMultiComponentFactory officeServiceManager =
                UnoRuntime.queryInterface(XMultiComponentFactory.class, bridgeInstance);
        XPropertySet properties = UnoRuntime.queryInterface(XPropertySet.class, officeServiceManager);
        XComponentContext officeContext = UnoRuntime.queryInterface(XComponentContext.class,
                properties.getPropertyValue("DefaultContext"));

        Object desktop = officeServiceManager.createInstanceWithContext(
                "com.sun.star.frame.Desktop", officeContext);
        XComponentLoader componentLoader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);
        if (componentLoader == null) {
            throw new RuntimeException("Could not create a desktop service");
        }

        logger.info("Connected to LibreOffice on '" + connectString + "'");
        return new LibreOfficeConnection(officeContext, componentLoader, desktop, bridgeComponent,
                bridgeAlive, process, connectString, ConnectionState.CONNECTED);
    }

    /** The private profile dir of this instance, forced back into a pristine state by each boot. */
    private File getInstanceProfileDir() {
        // The directory name depends only on the port, e.g. port 2002 gives
        // "<tmpdir>/.fcdocconverter_port-2002". Two managers given the same port therefore share,
        // and wipe, one profile dir.
        return new File(System.getProperty("java.io.tmpdir"), ".fcdocconverter_port-" + port);
    }

    /** Prepares a pristine, per-instance profile directory for the office process. */
    private File prepareInstanceProfileDir() {
        File profileDir = getInstanceProfileDir();
        if (profileDir.exists()) {
            // A previous instance may have shut down too quickly or crashed
            logger.info("Profile dir '" + profileDir + "' already exists; deleting");
            deleteInstanceProfileDir();
        }

        return profileDir;
    }

    /** Best-effort removal of the private profile dir (called again on disposal). */
    private void deleteInstanceProfileDir() {
        File profileDir = getInstanceProfileDir();
        if (!profileDir.exists()) {
            return;
        }

        try (Stream<Path> paths = Files.walk(profileDir.toPath())) {
            // Reverse order visits children before their parent directories, so each directory is
            // already empty when it is deleted. A path that cannot be deleted is logged and
            // skipped.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    logger.fine("Could not delete '" + path + "': " + e.getMessage());
                }
            });
        } catch (IOException e) {
            logger.warning("Could not delete instance profile dir '" + profileDir + "': " + e.getMessage());
        }
    }

    private static String toUrl(File file) {
        String path = file.toURI().getRawPath();
        String url = path.startsWith("//") ? ("file:" + path) : ("file://" + path);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Forwards the office process' console output to the service log. */
    private void startProcessOutputLogger(Process process) {
        Thread outputLogger = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.info("soffice> " + line);
                }
            } catch (IOException e) {
                logger.fine("soffice output stream closed: " + e.getMessage());
            }
        }, "soffice-output-logger");
        // Daemon, so it never keeps the JVM alive. It ends by itself at end of stream once the
        // process exits.
        outputLogger.setDaemon(true);
        outputLogger.start();
    }

    /**
     * Marks the current connection as unhealthy without disposing it. This is safe to call from any
     * thread.
     */
    public void markConnectionUnhealthy(String reason) {
        // Only the read lock is taken, so this waits while a connection is being established or
        // disposed. It is a no-op unless the current connection is CONNECTED; a null, already
        // unhealthy or disposing connection is left alone.
        connectionLock.readLock().lock();
        try {
            LibreOfficeConnection connection = currentConnection.get();
            if (connection != null && connection.getState() == ConnectionState.CONNECTED) {
                logger.warning("Marking connection as unhealthy: " + reason + " - " + connection);
                LibreOfficeConnection unhealthyConnection = connection.withState(ConnectionState.UNHEALTHY);
                currentConnection.set(unhealthyConnection);
                currentState.set(ConnectionState.UNHEALTHY);
            }
        } finally {
            connectionLock.readLock().unlock();
        }
    }

    /**
     * Closes a document using the appropriate method. Expects the UNO document object. The close is
     * bounded by the configured operation timeout; if it overruns, the connection is marked
     * unhealthy and the caller can move on.
     */
    public void closeDocument(Object document) {
        boolean completed = runBounded(() -> {
            try {
                XCloseable xCloseable =
                        UnoRuntime.queryInterface(XCloseable.class, document);
                if (xCloseable != null) {
                    try {
                        // Passing true means that if a listener vetoes, that listener becomes
                        // responsible for closing the document later.
                        xCloseable.close(true);
                    } catch (CloseVetoException e) {
                        logger.fine("Document close vetoed, leaving it to the vetoing party");
                    }
                } else {
                    // Fallback to XComponent
                    XComponent xComp =
                            UnoRuntime.queryInterface(XComponent.class, document);
                    if (xComp != null) {
                        xComp.dispose();
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error closing document", e);
            }
        }, config.getOperationTimeoutMs(), "document close");

        // The worker thread may still be blocked inside the office process; marking the connection
        // unhealthy makes the next getOrCreateConnection replace the office.
        if (!completed) {
            markConnectionUnhealthy("Document close timed out after " + config.getOperationTimeoutMs() + "ms");
        }
    }

    /**
     * Checks if an exception indicates a connection error.
     */
    public boolean isConnectionError(Exception e) {
        if (e instanceof DisposedException || e instanceof NoConnectException || e instanceof EOFException) {

            logger.info("Connection error!!!");

            return true;
        }

        // Check for specific connection-related messages
        String message = e.getMessage();
        // The match is case-sensitive, so "Connection reset" is not recognised by the "connection"
        // test, while "bridge disposed" is.
        return message != null && (message.contains("connection") || message.contains("bridge")
                || message.contains("disposed") || message.contains("pipe")
                || message.contains("DisposedException") || message.contains("PIPE_ERROR"));
    }

    /**
     * Shuts down the connection manager and cleans up resources. Sets shutdown flag and interrupts
     * initialization thread to ensure timely shutdown.
     */
    public void shutdown() {
        logger.info("Shutting down LibreOffice connection manager...");

        try {
            // Phase 1: Set the interruption flag and interrupt the initialization thread
            isShutdownRequested = true;

            // Interrupt the initialization thread if it's running
            if (initializationThread != null) {
                logger.info("Interrupting initialization thread: " + initializationThread);
                initializationThread.interrupt();
                initializationThread = null;
            }

            // Phase 2: Acquire write lock and dispose connection
            connectionLock.writeLock().lock();

            // The connection is detached before disposal, so the lock-free getters and fast path
            // stop returning it.
            LibreOfficeConnection connection = currentConnection.getAndSet(null);
            currentState.set(ConnectionState.DISPOSING);

            if (connection != null) {
                disposeConnectionInternal(connection);
            }

            // Must follow disposal, because disposeConnectionInternal leaves the state at
            // DISCONNECTED.
            currentState.set(ConnectionState.DISPOSED);
        } finally {
            connectionLock.writeLock().unlock();
        }

        logger.info("LibreOffice connection manager shutdown completed");
    }

    /**
     * Manually disposes current connection (for cleanup).
     */
    public void disposeConnection() {
        // Unlike shutdown(), the shutdown flag stays clear, so the next getOrCreateConnection
        // boots a fresh office.
        connectionLock.writeLock().lock();

        try {
            if (currentConnection.get() != null) {
                disposeConnectionInternal(currentConnection.get());
            }
        } finally {
            connectionLock.writeLock().unlock();
        }
    }

    /**
     * Disposes a connection by first terminating LibreOffice gracefully via XDesktop, then
     * forcefully terminating the process if needed. All waits are bounded by the configured
     * shutdown timeout so a wedged office process can never hang the service: destroyForcibly() is
     * the backstop.
     */
    private void disposeConnectionInternal(LibreOfficeConnection connection) {
        logger.info("Disposing LibreOffice connection: " + connection);
        currentState.set(ConnectionState.DISPOSING);

        // Runs on a separate thread bounded by the shutdown timeout, because terminate() or
        // dispose() can hang on a wedged office. The result is ignored: process termination below
        // runs either way.
        runBounded(() -> {
            // Phase 1: Try to terminate LibreOffice through the desktop service
            if (connection.getDesktop() != null && connection.isBridgeAlive()) {
                try {
                    XDesktop desktop = UnoRuntime.queryInterface(XDesktop.class,
                            connection.getDesktop());
                    if (desktop != null) {
                        boolean terminated = desktop.terminate();
                        logger.info("Desktop termination " +
                                (terminated ? "accepted" : "vetoed by the office process"));
                    }
                } catch (DisposedException e) {
                    logger.info("Desktop already disposed");
                } catch (Exception e) {
                    // This is normal during shutdown
                    logger.info("Desktop termination completed with exception: " + e.getClass()
                            .getSimpleName());
                }
            }

            // Phase 2: Dispose the UNO bridge
            if (connection.getBridgeComponent() != null) {
                try {
                    connection.getBridgeComponent().dispose();
                    logger.info("UNO bridge disposed successfully");
                } catch (Exception e) {
                    logger.info("UNO bridge disposal completed with exception: " + e.getClass()
                            .getSimpleName());
                }
            }
        }, config.getShutdownTimeoutMs(), "graceful LibreOffice termination");

        // Phase 3: Dispose the Process if it's still alive
        logger.info("Terminating LibreOffice process: " + connection);
        if (connection.getProcess() != null) {
            try {
                logger.info("Terminating LibreOffice process (PID: " +
                        connection.getProcessPidString() + ")");

                // Once the bridge is gone, an office that accepted termination exits by itself. A
                // signal that reaches its launcher while the launcher reaps the office can hang
                // the launcher until the forced kill, so the signals below wait for that exit.
                if (!connection.isBridgeAlive()) {
                    connection.getProcess().waitFor(config.getShutdownTimeoutMs(), TimeUnit.MILLISECONDS);
                }
                connection.getProcess().destroy();

                // kill child processes
                Process p = connection.getProcess();

                // Killing only the direct child can leave descendant office processes running, so
                // they are signalled explicitly before waiting.
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();

                // Wait for graceful termination (using configured timeout)
                boolean exited = p.waitFor(config.getShutdownTimeoutMs(), TimeUnit.MILLISECONDS);

                if (exited) {
                    logger.info("LibreOffice process terminated gracefully with exit code: " +
                            connection.getProcess().exitValue());
                } else {
                    logger.warning("Process did not terminate gracefully, forcing termination");
                    connection.getProcess().destroyForcibly();

                    // Wait a bit more for forced termination
                    boolean forceExited =
                            connection.getProcess().waitFor(5, TimeUnit.SECONDS);
                    if (forceExited) {
                        logger.info("LibreOffice process force-terminated");
                    } else {
                        logger.severe("Failed to terminate LibreOffice process");
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error terminating LibreOffice process", e);

                // Last resort - try to force kill
                try {
                    connection.getProcess().destroyForcibly();
                } catch (Exception forceEx) {
                    logger.log(Level.SEVERE, "Failed to force-terminate process", forceEx);
                }
            }
        }

        // Phase 4: Clean up any remaining soffice processes on the same port
        killExistingSofficeProcesses();

        // Phase 5: Remove the private profile dir
        deleteInstanceProfileDir();

        // This always clears the current connection and state, whichever connection was passed in.
        currentConnection.set(null);
        currentState.set(ConnectionState.DISCONNECTED);
        logger.info("LibreOffice connection disposal completed");
    }

    /**
     * Runs the given task on a dedicated daemon thread and waits at most timeoutMs for it to
     * finish. Returns true if the task completed, false if it timed out or was interrupted; in both
     * cases the caller proceeds with forcible cleanup instead of blocking the calling thread
     * indefinitely.
     */
    private boolean runBounded(Runnable task, long timeoutMs, String description) {
        Thread worker = new Thread(task, "libreoffice-" + description.replace(' ', '-'));
        worker.setDaemon(true);
        worker.start();

        try {
            // Thread.join(0) waits forever, so a timeout of 0 removes the bound. A timed-out
            // worker is not stopped; it keeps running as a daemon thread in the background.
            worker.join(timeoutMs);
            if (!worker.isAlive()) {
                return true;
            }

            logger.warning("Timed out after " + timeoutMs + "ms waiting for " + description +
                    "; proceeding with forcible cleanup");
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warning("Interrupted while waiting for " + description);
            return false;
        }
    }

    /**
     * Gets connection information for logging/debugging.
     */
    public String getConnectionInfo() {
        connectionLock.readLock().lock();
        try {
            LibreOfficeConnection connection = currentConnection.get();
            ConnectionState state = currentState.get();

            if (connection != null) {
                return String.format("[%s] State: %s, Connection: %s",
                        instanceName, state, connection);
            } else {
                return String.format("[%s] State: %s, Connection: None",
                        instanceName, state);
            }
        } finally {
            connectionLock.readLock().unlock();
        }
    }

    /**
     * Checks if the manager currently has an active connection.
     */
    public boolean isConnected() {
        connectionLock.readLock().lock();
        try {
            LibreOfficeConnection connection = currentConnection.get();
            return connection != null && connection.isHealthy();
        } finally {
            connectionLock.readLock().unlock();
        }
    }

    // Getters for debugging/testing
    public LibreOfficeConnection getCurrentConnection() {
        return currentConnection.get();
    }

    public ConnectionState getCurrentState() {
        return currentState.get();
    }

    /**
     * Tests the connection with a simple operation. The round-trip to the office process is
     * bounded by a fixed timeout: a wedged process must never hang the connection setup.
     */
    public void testConnection(LibreOfficeConnection connection) {
        if (!connection.isBridgeAlive()) {
            throw new RuntimeException("UNO bridge is not alive: " + connection);
        }

        if (connection.getDesktop() == null || connection.getComponentLoader() == null) {
            throw new RuntimeException("Connection is missing UNO components: " + connection);
        }

        // Query the desktop's implementation name (simple connection test)
        String implementationName = callBounded(() -> {
            XServiceInfo serviceInfo =
                    UnoRuntime.queryInterface(XServiceInfo.class, connection.getDesktop());
            if (serviceInfo == null) {
                throw new RuntimeException("Desktop does not expose XServiceInfo");
            }

            return serviceInfo.getImplementationName();
        }, CONNECTION_TEST_TIMEOUT_MS, "connection test round-trip");
        logger.info("Connection verified, desktop implementation: " + implementationName);
    }

    /**
     * Runs a callable on a dedicated daemon thread and waits at most timeoutMs for the result. If
     * the call overruns the timeout, the connection is marked unhealthy and an exception is thrown
     * so the caller can handle the failure instead of blocking forever.
     */
    public <T> T callBounded(Callable<T> call, long timeoutMs, String description) {
        FutureTask<T> task = new FutureTask<>(call);
        Thread worker = new Thread(task, "libreoffice-" + description.replace(' ', '-'));
        worker.setDaemon(true);
        worker.start();

        try {
            // Unlike the join in runBounded, a timeout of 0 here fails at once unless the call has
            // already finished. On timeout the worker is not cancelled and may still complete
            // later.
            return task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            markConnectionUnhealthy("Operation timed out: " + description);
            throw new RuntimeException("Timed out after " + timeoutMs + "ms waiting for " + description);
        } catch (ExecutionException e) {
            // The cause is unwrapped, so the caller sees the original UNO exception rather than
            // the ExecutionException.
            throw new RuntimeException(description + " failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for " + description, e);
        }
    }
}
