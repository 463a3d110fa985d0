/*
 * Runs the converter as a standalone process around an embedded Jetty server. start keeps a fixed
 * order: logging first, since the ini reader and the servlet write through the shared static
 * logger, which is null until then. Next comes the ini file, which may set the security key the
 * servlet checks, then server creation from the arguments. Last, a context at /fcconverter sends
 * every path below it to one ConverterServlet, and start and join block the calling thread while
 * the server runs.
 */
package com.zalralia.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class FCDocConverter {
	
	public static String VERSION = "20221110";
	
	public static Logger logger = null;
	
	public static void initializelogging() {
		// Resetting the LogManager removes the root logger's handlers, so nothing reaches the
		// console by default; the named logger below gets its own handler and does not pass
		// records up to its parents.
		LogManager.getLogManager().reset();
        Logger globalLogger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
        globalLogger.setLevel(Level.OFF);
        
        for (Handler handler : globalLogger.getHandlers()) {
            globalLogger.removeHandler(handler);
        }
        
		logger = Logger.getLogger("fc.doc.converter.log");
		logger.setUseParentHandlers (false);
		Handler fh = null;
		try {
			// converter.log is created relative to the working directory; the SimpleFormatter set
			// below replaces the XML layout FileHandler uses by default.
			fh = new FileHandler("converter.log");
		} catch (IOException e) {
			System.out.println("Could not create file. Using the console handler");
			fh = new ConsoleHandler();
		}
        logger.addHandler(fh);
        SimpleFormatter formatter = new SimpleFormatter();  
        fh.setFormatter(formatter);  
		
	}
	
	
  /**
   * Stays null unless the ini file supplies a value, and null turns the servlet's key check off.
   */
  public static String FCDOCCONVERTER_SECURITY_KEY = null;
  
  public static void parseInitFile() {
    logger.info("Checking for ini file");
    // fcdocconverter.ini is read from the working directory as a Java properties file and only its
    // FCDOCCONVERTER_SECURITY_KEY entry is used; a missing file, a missing entry or a read error
    // leaves the key null.
    File fcinifile = Paths.get("fcdocconverter.ini").toFile();
    if (fcinifile.exists() && fcinifile.canRead()) {
      logger.info("Found ini file");
        try( InputStream fcinistream = new FileInputStream(fcinifile) ) {
          Properties properties = new Properties();
          properties.load(fcinistream);
          if (properties.getProperty("FCDOCCONVERTER_SECURITY_KEY") != null) {
            logger.info("Found a security key in the ini. Will be check this key for all requests.");
            FCDOCCONVERTER_SECURITY_KEY = properties.getProperty("FCDOCCONVERTER_SECURITY_KEY");         
          }
        }
        catch(IOException e) {
          logger.info("Error reading ini file");
        }
      }
    }
  
  

  private static Server server;

	@SuppressWarnings("resource")
	public static void start(String[] args) throws Exception {
		 
		initializelogging();
		
		parseInitFile();
		
		startJettyServer(args);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/fcconverter");
		server.setHandler(context);
		
        context.addServlet(new ServletHolder(new ConverterServlet()),"/*");
        
        server.start();
        server.join();
		
	}
	
	public static void stop(String[] args) throws Exception {
		// Stops the server, then ends the whole JVM with exit code 0; it does nothing when no
		// server is running.
		if( server != null && server.isRunning() )  {
			server.stop();
			System.exit( 0 );
		}
	}
	
	/**
	 * The first argument, if present, is the port number. A second argument
	 * is the host address to bind to (either a name or the IP address can be
	 * used); "all" binds to every interface.
	 * 
	 * @param args command-line arguments
	 * 
	 */
	private static void startJettyServer(String[] args) {
		int port = 8080;
		
		String host = "localhost";
	
		// A first argument that is not a number keeps port 8080.
		if (args.length >= 1) {
			try {
				port = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
			}
		}
		// The host is taken only when exactly two arguments are given: 9000 all listens on port
		// 9000 on every interface, 9000 alone binds localhost:9000, and three arguments keep
		// localhost.
		if (args.length == 2)
			host = args[1];
	
		
		if( "all".equals(host) ) {
			server = new Server(port);
		}
		else {
			InetSocketAddress isa = new InetSocketAddress(host, port);	
			server = new Server(isa);
		}
	}

	public static void main(String[] args) throws Exception {
		String cmd = "start";
	
		if ( "start".equals(cmd) )
			start(args);
		else if ( "stop".equals(cmd) )
			stop(args);
	}

	

	
}
