package com.zalralia.tools.libreoffice.connection;

import com.zalralia.tools.FCDocConverter;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.XComponentContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper for a LibreOffice connection with health tracking and lifecycle info
 */
public final class LibreOfficeConnection {
    private final XComponentContext context;
    private final XComponentLoader componentLoader;
    private final Object desktop;
    private final XComponent bridgeComponent;
    private final AtomicBoolean bridgeAlive;
    private final Process process;
    private final String connectString;
    private long connectionTime;
    private final ConnectionState state;
    
    public LibreOfficeConnection(
            XComponentContext context,
            XComponentLoader componentLoader,
            Object desktop,
            XComponent bridgeComponent,
            AtomicBoolean bridgeAlive,
            Process process,
            String connectString,
            ConnectionState state
    ) {
        this.context = context;
        this.componentLoader = componentLoader;
        this.desktop = desktop;
        this.bridgeComponent = bridgeComponent;
        // The same AtomicBoolean is handed to every withState copy, so a bridge-disposed flip is
        // seen by all of them.
        this.bridgeAlive = bridgeAlive;
        this.process = process;
        this.connectString = connectString;
        // A copy made by withState keeps the original connect time.
        this.connectionTime = System.currentTimeMillis();
        this.state = state;
    }
    
    public XComponentContext getContext() {
        return context;
    }
    
    public XComponentLoader getComponentLoader() {
        return componentLoader;
    }
    
    public Object getDesktop() {
        return desktop;
    }
    
    public XComponent getBridgeComponent() {
        return bridgeComponent;
    }
    
    public Process getProcess() {
        return process;
    }
    
    public String getConnectString() {
        return connectString;
    }
    
    public long getConnectionTime() {
        return connectionTime;
    }
    
    public ConnectionState getState() {
        return state;
    }
    
    public String getProcessPidString() {
        try {
            // Catching Exception also covers a null process and platforms where pid() is
            // unsupported.
            return String.valueOf(process.pid());
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Numeric process id of the soffice child, or -1 if it cannot be determined.
     */
    public long getProcessPid() {
        try {
            return process.pid();
        } catch (Exception e) {
            return -1;
        }
    }

    public LibreOfficeConnection withState(ConnectionState newState) {
        LibreOfficeConnection copy = new LibreOfficeConnection(
            context, componentLoader, desktop, bridgeComponent, bridgeAlive,
            process, connectString, newState
        );
        copy.connectionTime = connectionTime;
        return copy;
    }
    
    /**
     * True only if the underlying UNO bridge has not been observed disposed.
     */
    public boolean isBridgeAlive() {
        // A missing flag counts as dead, keeping the health check fail-closed.
        return bridgeAlive != null && bridgeAlive.get();
    }

    /**
     * Checks if this connection is healthy and ready to use.
     * Fail-closed: if anything required is missing/not alive, not healthy.
     */
    public boolean isHealthy() {
        if (state != ConnectionState.CONNECTED) {
            return false;
        }
        
        // Require both UNO bridge services and a live bridge.
        if (desktop == null || componentLoader == null) {
            return false;
        }

        // Strong requirement: bridge disposed => unhealthy.
        if (!isBridgeAlive()) {
            // Logged on every call while the bridge is dead, including calls made from toString().
            FCDocConverter.logger.warning("UNO bridge is no longer alive for " + connectString);
            return false;
        }

        return true;
    }
    
    public long getConnectionAgeMs() {
        return System.currentTimeMillis() - connectionTime;
    }
    
    @Override
    public String toString() {
        // isHealthy() may log a warning here, so formatting a dead connection writes to the log.
        return String.format("LibreOfficeConnection{state=%s, pid=%s, age=%dms, healthy=%b}",
                state, getProcessPidString(), getConnectionAgeMs(), isHealthy());
    }
}
