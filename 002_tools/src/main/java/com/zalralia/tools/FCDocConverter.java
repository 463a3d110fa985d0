/*
 * Boots the converter service. start sets up logging, registers a shutdown hook, loads
 * configuration, initializes the LibreOffice facade, then builds a Jetty server that mounts
 * ConverterServlet under /fcconverter with multipart limits and blocks until it stops. The logger,
 * config and facade are static fields the servlet reads through the getters, and the order in
 * start sets them all before server.start accepts requests. stop, also run by the shutdown hook,
 * shuts the facade down first and then the server.
 */
package com.zalralia.tools;

import com.zalralia.tools.config.DocConverterConfig;
import com.zalralia.tools.libreoffice.LibreOfficeFacade;
import com.zalralia.tools.logger.LoggerUtils;

import jakarta.servlet.MultipartConfigElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

public class FCDocConverter {

    // Request-size caps for the servlet container's multipart parsing.
    private static final long MAX_UPLOAD_BYTES = 2L * 1024 * 1024 * 1024;
    private static final long MAX_REQUEST_BYTES = 4L * 1024 * 1024 * 1024;
    private static final int FILE_SIZE_THRESHOLD_BYTES = 1024 * 1024;

    /**
     * Set once by the static block below. It stays "UNKNOWN" when the resource is missing or
     * unreadable, but becomes null when the file loads without an app.version key, so ping would
     * then report "-Vnull".
     */
    public static String VERSION;

    static {
        String versionString = "UNKNOWN";
        try( InputStream is = FCDocConverter.class.getClassLoader( )
                    .getResourceAsStream( "application.properties" ) ) {
            Properties props = new Properties( );
            if( is != null ) {
                props.load( is );
                versionString = props.getProperty( "app.version" );
            }
        }
        catch( Exception e ) {
            // Fallback to UNKNOWN if properties can't be loaded
            System.err.println( "Could not load version from application.properties: " + e.getMessage( ) );
        }
        VERSION = versionString;
    }

    /**
     * Stays null until initializelogging runs, which start does before anything else logs.
     */
    public static Logger logger = null;

    private static Server server;

    private static DocConverterConfig config; 

    private static LibreOfficeFacade libreOfficeFacade = null;

    public static void initializelogging() {
        // Resetting removes all handlers from the root logger, so output only appears through the
        // handler attached to this logger below.
        LogManager.getLogManager( ).reset( );
        
        // Silence the global logger
        Logger globalLogger = Logger.getLogger( Logger.GLOBAL_LOGGER_NAME );
        globalLogger.setLevel( Level.OFF );
        Handler[] handlers = globalLogger.getHandlers( );
        for( Handler handler : handlers ) {
            globalLogger.removeHandler( handler );
        }

        //Initialize our logger
        logger = Logger.getLogger( "fc.doc.converter.log" );
        // Keeps records from also propagating to parent handlers.
        logger.setUseParentHandlers( false );
        Handler handler = null;

        try {
            // Appends to converter.log in the process working directory; on failure the console
            // handler is used instead.
            handler = new FileHandler( "converter.log", true );
            handler.setEncoding( "UTF-8" );
        }
        catch( IOException e ) {
            handler = new ConsoleHandler( );
            // The logger has no handler yet, so this goes to the console directly.
            System.err.println( "Could not create file. Using the console handler" );
            try {
                handler.setEncoding( "UTF-8" );
            }
            catch( UnsupportedEncodingException ee ) {
                logger.severe( "Could not set encoding to UTF-8" );
            }
        }

        logger.addHandler( handler );
        // Setting the formatter after addHandler is enough, because it applies to every record
        // published afterwards.
        handler.setFormatter( LoggerUtils.getFormatter( ) );
    }

    public static DocConverterConfig getConfig() {
        return config;
    }

    public static LibreOfficeFacade getLibreOfficeFacade() {
        return libreOfficeFacade;
    }

    public static void start(String[] args) throws Exception {
        initializelogging();

        // Make sure LibreOffice is shut down when the JVM exits.
        registerShutdownHook( );

        config = DocConverterConfig.load( logger );

        // Initialize LibreOffice facade
        libreOfficeFacade = new LibreOfficeFacade( logger, config.getLibreOfficeConfig( ) );
        libreOfficeFacade.initialize( );

        // Only constructs the server; it begins listening at server.start below.
        startJettyServer( args );

        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/fcconverter" );
        server.setHandler( context );

        ServletHolder converterHolder = new ServletHolder( new ConverterServlet( ) );

        // Uploaded documents may be posted as multipart/form-data. Configure
        // parsing here so larger parts are spooled to temp files instead of
        // buffered in the heap; caps guard against oversized uploads.
        converterHolder.getRegistration( ).setMultipartConfig(
            new MultipartConfigElement(
                System.getProperty( "java.io.tmpdir" ),
                MAX_UPLOAD_BYTES,
                MAX_REQUEST_BYTES,
                FILE_SIZE_THRESHOLD_BYTES ) );

        context.addServlet( converterHolder, "/*" );
        server.start( );
        logger.info( "FCDocConverter server started successfully" );
        // Blocks the calling thread until the server stops.
        server.join( );
    }

    /**
     * Ensures LibreOffice is shut down when the JVM exits, even if the process
     * is terminated without going through {@link #stop(String[])}.
     */
    private static void registerShutdownHook() {
        Runtime.getRuntime( ).addShutdownHook( new Thread( ( ) -> {
            try {
                logger.info( "Shutdown hook triggered, stopping FCDocConverter..." );
                stop( null );
            }
            catch( Exception e ) {
                logger.severe( "Error during shutdown hook execution: " + e.getMessage( ) );
            }
        }, "FCDocConverter-ShutdownHook" ) );
    }

    /**
     * A facade shutdown error is logged and does not prevent stopping the server. Clearing the
     * field makes a second call, such as the shutdown hook after an explicit stop, skip the
     * facade.
     */
    public static void stop(String[] args) throws Exception {
        try {
            logger.info( "Shutting down FCDocConverter..." );
            if( libreOfficeFacade != null ) {
                libreOfficeFacade.shutdown( );
                libreOfficeFacade = null;
            }
        }
        catch( Exception e ) {
            logger.severe( "Error shutting down FCDocConverter: " + e );
        }

        if( server != null && server.isRunning( ) ) {
            server.stop( );
        }
    }

    private static void startJettyServer( String[] args ) {
        int port = 8080;
        String host = "localhost";

        if( args.length >= 1 ) {
            try {
                port = Integer.parseInt( args[0] );
            }
            catch( NumberFormatException e ) {
                // Invalid port, will use default
            }
        }

        if( args.length == 2 )
            host = args[1];

        if( "all".equals( host ) ) {
            server = new Server( port );
            logger.info("Starting server on 0.0.0.0:" + port);
        }
        else {
            InetSocketAddress isa = new InetSocketAddress( host, port );
            logger.info("Starting server on " + isa.toString());
            server = new Server( isa );
        }
    }

    public static void main(String[] args) throws Exception {
        String cmd = "start";
        
        if( "start".equals( cmd ) )
            start( args );
        else if( "stop".equals( cmd ) )
            stop( args );
    }
}
