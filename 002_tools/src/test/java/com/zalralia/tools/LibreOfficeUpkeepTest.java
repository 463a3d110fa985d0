/*
 * Exercises the pooled office connection's upkeep through one server whose ini sets a one-second
 * health check, a two-second idle shutdown and a five-second shutdown timeout. Each test reads the
 * connection state and process id from ping's text. The tests run in their numbered order because
 * each starts from the state the previous one left, and the last one stops the server.
 */
package com.zalralia.tools;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The UNO pool's health check, idle timeout and shutdown, seen through ping's status.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibreOfficeUpkeepTest {

    /**
     * Captures the pid behind a connected connection; its descendants are the office processes the
     * tests kill or freeze.
     */
    private static final Pattern CONNECTED_PID = Pattern.compile("State: CONNECTED, Connection: LibreOfficeConnection\\{state=CONNECTED, pid=(\\d+)");
    private static final byte[] RTF = "{\\rtf1\\ansi upkeep\\par}".getBytes();

    @TempDir
    static Path dir;

    static TestSupport.Server server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestSupport.Server(dir, "LIBREOFFICE_HEALTH_CHECK_INTERVAL_MS=1000\n"
            + "IDLE_SHUTDOWN_LIBREOFFICE_DELAY_MS=2000\nLIBREOFFICE_SHUTDOWN_TIMEOUT_MS=5000\n");
    }

    @Test
    @Order(1)
    void healthCheckRebuildsAConnectionWhoseOfficeDied() throws Exception {
        long pid = Long.parseLong(await(CONNECTED_PID).group(1));
        // Only the descendants are killed, so the health check must notice the dead office and
        // connect again.
        ProcessHandle.of(pid).orElseThrow().descendants().forEach(ProcessHandle::destroyForcibly);

        Matcher healed = await(Pattern.compile(CONNECTED_PID.pattern() + ".*Health check: HEALTHY"));
        assertNotEquals(pid, Long.parseLong(healed.group(1)));
    }

    @Test
    @Order(2)
    void healthCheckReplacesAHungOfficeOnceAndKeepsItsSuccessor() throws Exception {
        long pid = Long.parseLong(await(CONNECTED_PID).group(1));
        for (ProcessHandle office : ProcessHandle.of(pid).orElseThrow().descendants().toList()) {
            // SIGSTOP freezes the office without ending it, so the process still exists but cannot
            // answer.
            new ProcessBuilder("kill", "-STOP", String.valueOf(office.pid())).start().waitFor();
        }

        // The negative lookahead skips the frozen pid: with pid 1234, pid=(?!1234,) rejects
        // pid=1234 yet still accepts pid=12345, because the comma must come right after the
        // digits.
        Matcher healed = await(Pattern.compile(CONNECTED_PID.pattern().replace("pid=", "pid=(?!" + pid + ",)")
            + ".*Health check: HEALTHY"));
        // Three health check intervals, enough time for a second replacement to show if the new
        // connection were replaced again.
        Thread.sleep(3000);
        Matcher kept = CONNECTED_PID.matcher(server.ping());
        assertTrue(kept.find());
        assertEquals(healed.group(1), kept.group(1));
    }

    @Test
    @Order(3)
    void idleTimeoutDisposesTheConnectionAndTheNextConversionBringsItBack() throws Exception {
        assertEquals(200, server.post("op=converttopdf&ext=rtf", RTF).statusCode());
        // With a two-second idle delay, the pool drops its connection after the conversion, and no
        // soffice with an accept argument remains.
        await(Pattern.compile("State: DISCONNECTED, Connection: None"));
        assertTrue(TestSupport.managedOffices().isEmpty());

        assertEquals(200, server.post("op=converttopdf&ext=rtf", RTF).statusCode());
        assertTrue(CONNECTED_PID.matcher(server.ping()).find());
    }

    @Test
    @Order(4)
    void stoppingTheServerLeavesNoOfficeBehind() throws Exception {
        assertTrue(CONNECTED_PID.matcher(server.ping()).find());
        server.stop();
        // 143 is 128 plus the 15 of SIGTERM, the exit status of a JVM ended by that signal.
        assertEquals(143, server.process.exitValue());
        assertTrue(TestSupport.managedOffices().isEmpty());
    }

    /** Polls ping until its status matches, for up to a minute. */
    private static Matcher await(Pattern pattern) throws Exception {
        String ping = "";
        // 120 polls half a second apart.
        for (int i = 0; i < 120; i++) {
            ping = server.ping();
            Matcher matcher = pattern.matcher(ping);
            if (matcher.find()) {
                return matcher;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("ping never matched " + pattern + ": " + ping);
    }
}
