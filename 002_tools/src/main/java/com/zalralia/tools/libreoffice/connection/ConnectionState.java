package com.zalralia.tools.libreoffice.connection;

/**
 * Enumeration of connection states for LibreOffice connections
 */
public enum ConnectionState {
    /** The connection is not established */
    DISCONNECTED,
    
    /** The connection is being established */
    CONNECTING,
    
    /** The connection is active and ready to use */
    CONNECTED,
    
    /** The connection is marked unhealthy */
    UNHEALTHY,
    
    /** The connection is being disposed */
    DISPOSING,
    
    /** The connection has been disposed */
    DISPOSED
}
