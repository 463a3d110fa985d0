/*
 * Serves the converter's HTTP interface. GET answers only the ping health check. POST dispatches
 * on the op parameter to thumbnail rendering, LibreOffice conversion to PDF, PDF-to-images
 * zipping, PDF combining or watermarking. Every request first passes checkSecurity, which reads
 * the configuration and LibreOffice facade held statically by FCDocConverter, so
 * FCDocConverter.start must have set them before requests arrive. Document bytes always come from
 * the request body through documentStream. Results are either buffered in memory or streamed from
 * a temp file, and failures go through sendError, which only logs once the response is committed.
 */
package com.zalralia.tools;

import com.zalralia.tools.config.ApplicationConfig;
import com.zalralia.tools.config.DocConverterConfig;
import com.zalralia.tools.libreoffice.LibreOfficeFacade;
import com.zalralia.tools.pdfbox.PDFBoxAdapter;
import com.zalralia.tools.pdfbox.UnsupportedImageFormatException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Converts, combines and watermarks pdfs
 */
public class ConverterServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * ImageIO format name used to encode thumbnails; it must stay consistent with THUMBMIME, which
     * labels the same bytes in the response.
     */
    private static final String THUMBFORMAT = "png";

    private static final String THUMBMIME = "image/png";

    private static final String PDFMIME = "application/pdf";

    private static final String ZIPMIME = "application/zip";

    // Parts of a combinepdf multipart request must be named infileN (infile0,
    // infile1, ...) so they can be combined in the requested order.
    private static final String COMBINE_PART_PREFIX = "infile";

    // Extensions come from the client, so anything outside this set falls back
    // to a safe default.
    private static final Pattern SAFE_EXTENSION = Pattern
        .compile( "[A-Za-z0-9]{1,10}" );

    public ConverterServlet( ) {
        super( );
    }

    /**
     * Runs the security check first, then treats a missing op as ping; any other op gets a 405
     * telling the client to POST the document instead.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException {

        if( !checkSecurity( request, response ) ) {
            respondDenied( response );
            return;
        }

        String op = "ping";
        // The containsKey test keeps the "ping" default only when op is absent; a present but
        // empty op (op=) yields "" and lands in the 405 branch.
        if( request.getParameterMap( ).containsKey( "op" ) ) {
            op = request.getParameter( "op" );
        }

        // Only GET-able operation. All other work submits the document in the
        // request body (see doPost), never via a server-side file path.
        if( "ping".equals( op ) ) {
            respondToPing( request, response );
        }
        else {
            response.setContentType( "text/html" );
            response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            response.getWriter( )
                .write( "Operation '"
                    + escapeHtml( op )
                    + "' requires a POST with the document in the request body. "
                    + "This converter no longer accepts file paths; upgrade the calling client." );
        }
    }

    /**
     * Unlike doGet there is no default operation: a missing op stays "" and is answered with 400
     * Unknown operation.
     */
    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException {

        if( !checkSecurity( request, response ) ) {
            respondDenied( response );
            return;
        }

        String op = "";
        if( request.getParameterMap( ).containsKey( "op" ) ) {
            op = request.getParameter( "op" );
        }
        // Every document-carrying operation submits the file as the request
        // body (raw stream or multipart) rather than naming a server-side path.
        if( "getthumb".equals( op ) ) {
            convertToThumb( request, response );
        }
        else if( "converttopdf".equals( op ) ) {
            convertDocToPDF( request, response );
        }
        else if( "convertpdftoimages".equals( op ) ) {
            convertPDFToImages( request, response );
        }
        else if( "combinepdf".equals( op ) ) {
            combinePDFs( request, response );
        }
        else if( "watermarkpdf".equals( op ) ) {
            watermarkPDF( request, response );
        }
        else {
            response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            response.setContentType( "text/html" );
            response.getWriter( ).write( "Unknown operation:" + escapeHtml( op ) );
        }
    }

    /**
     * Throws IllegalStateException when configuration is missing, which happens if the servlet is
     * reached before FCDocConverter.start loaded it. With security disabled every request passes;
     * with it enabled the header must equal the configured key exactly, and an absent header is
     * denied.
     */
    private boolean checkSecurity(HttpServletRequest request, HttpServletResponse response) {

        DocConverterConfig config = FCDocConverter.getConfig();
        if( config == null ) {
            throw new IllegalStateException( "Configuration not loaded" );
        }
        
        ApplicationConfig appConfig = config.getApplicationConfig();
        if( appConfig == null ) {
            throw new IllegalStateException( "Configuration not loaded" );
        }
        if( appConfig.isSecurityEnabled() ) {
            String incomingkey = request.getHeader( "X-FCDOCCONVERTER-SECURITY-KEY" );
            if( incomingkey == null || !incomingkey.equals( appConfig.getSecurityKey() ) ) {
                return false;
            }
        }

        return true;
    }

    private void respondDenied(HttpServletResponse response) throws ServletException, IOException {
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        response.setContentType( "text/html" );
        response.getWriter( ).write( "FC Docconverter access denied" );
    }

    /**
     * Builds a dash-separated capability string, e.g. VERSION "1.2" and reader suffixes {jpg, png}
     * give "SERVEROK-V1.2-|WATERMARK|-|STREAM|-jpg-png-" followed by the LibreOffice status text.
     */
    private void respondToPing(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String pingResponse = "SERVEROK" + "-V" + FCDocConverter.VERSION;

        // Add features
        pingResponse += "-|WATERMARK|";
        pingResponse += "-|STREAM|";

        // The suffixes come from the ImageIO readers registered in this JVM, so the list changes
        // with the installed image plugins.
        String[] suffixes = ImageIO.getReaderFileSuffixes();
        for( int i = 0; i < suffixes.length; i++ ) {
            pingResponse += ("-" + suffixes[i]);
        }

        String libreofficeStatus = FCDocConverter.getLibreOfficeFacade().getStatusInfo();
        pingResponse += "-" + libreofficeStatus;

        response.setStatus( HttpServletResponse.SC_OK );
        response.getWriter( ).write( pingResponse );
        response.getWriter( ).flush( );
        response.getWriter( ).close( );
    }

    /**
     * Reads optional ext (default "" after validation), width and height (default 128 each),
     * renders one image through PDFBoxAdapter and writes it as PNG. An unsupported format maps to
     * 415 and any other I/O failure to 400. The image is written only after rendering succeeded,
     * so the error status can still be set.
     */
    private void convertToThumb(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        String ext = readExtension( request, "" );
        int width = readIntParam( request, "width", 128 );
        int height = readIntParam( request, "height", 128 );

        long startTime = System.nanoTime( );
        BufferedImage image;
        // try-with-resources closes the part or body stream on both success and failure.
        try( InputStream in = documentStream( request ) ) {
            image = PDFBoxAdapter.fileToThumb( in, ext, width, height );
        }
        catch( UnsupportedImageFormatException e ) {
            FCDocConverter.logger.severe( "Unsupported image format: (." + ext + "): " + e.getMessage( ) );
            sendError( response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                "Unsupported image format: " + escapeHtml( ext ) );
            return;
        }
        catch( IOException e ) {
            FCDocConverter.logger.severe( "getthumb: unable to convert document to image: " + e.getMessage( ) );
            sendError( response, HttpServletResponse.SC_BAD_REQUEST, "Unable to convert document to image" );
            return;
        }

        response.setContentType( THUMBMIME );

        OutputStream out = response.getOutputStream( );
        ImageIO.write( image, THUMBFORMAT, out );
        out.flush( );
        long duration = System.nanoTime( ) - startTime;
        FCDocConverter.logger
            .info( "Converted document (" + width + "x+" + height + ") in " + (duration / 1000000) + "ms" );
    }

    /**
     * LibreOffice works on file paths, so the body is copied to a temp input file named with the
     * client extension (default "tmp"), converted into a temp .pdf, and that file is streamed
     * back. success stays false unless convertFile returned true and drives the final log line.
     * The finally block deletes both temp files on every path, including the early return for an
     * empty document.
     */
    private void convertDocToPDF(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String ext = readExtension( request, "tmp" );

        File inFile = null;
        File outFile = null;
        long startTime = System.nanoTime( );
        boolean success = false;

        try {
            // ext has already been limited to 1–10 alphanumerics, so ext=docx gives a name like
            // fcdocin123.docx, and an invalid ext falls back to ".tmp".
            inFile = File.createTempFile( "fcdocin", "." + ext );
            outFile = File.createTempFile( "fcdocout", ".pdf" );

            // Copy the request body (raw stream or a single multipart part)
            // into the temp input file.
            try( InputStream in = documentStream( request ) ) {
                Files.copy( in, inFile.toPath( ), StandardCopyOption.REPLACE_EXISTING );
            }

            // A zero-length body is rejected with 400 before LibreOffice is invoked; the return
            // still runs the finally cleanup.
            if( inFile.length( ) == 0 ) {
                sendError( response, HttpServletResponse.SC_BAD_REQUEST, "Empty document. PDF conversion failed" );
                return;
            }

            LibreOfficeFacade facade = FCDocConverter.getLibreOfficeFacade( );
            if( facade == null ) {
                // Caught by the IllegalStateException handler below and answered with 503.
                throw new IllegalStateException( "LibreOffice not initialized" );
            }

            success = facade.convertFile( inFile.getAbsolutePath( ), outFile.getAbsolutePath( ) );
            if( !success ) {
                // Falls through to the generic catch, which answers 500.
                throw new RuntimeException( "PDF conversion failed" );
            }

            response.setContentType( PDFMIME );
            response.setStatus( HttpServletResponse.SC_OK );
            streamFileToResponse( outFile, response );
        }
        catch( IllegalStateException e ) {
            // Only a missing or stopped facade means LibreOffice is unavailable.
            LibreOfficeFacade facade = FCDocConverter.getLibreOfficeFacade( );
            // An IllegalStateException can also come from code other than the missing-facade
            // check; when the facade exists and is initialized it is reported as an ordinary 500
            // rather than 503.
            if( facade != null && facade.isInitialized( ) ) {
                FCDocConverter.logger.severe( "Failed to convert document to PDF: " + e.getMessage( ) );
                sendError( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PDF conversion failed" );
                return;
            }
            String errorMsg = "LibreOffice is not initialized - cannot convert file";
            FCDocConverter.logger.warning( errorMsg );
            sendError( response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, errorMsg );
        }
        catch( Exception e ) {
            FCDocConverter.logger.severe( "Failed to convert document to PDF: " + e.getMessage( ) );
            sendError( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PDF conversion failed" );
        }
        finally {
            deleteQuietly( inFile );
            deleteQuietly( outFile );
            long durationMs = (System.nanoTime( ) - startTime) / 1000000;
            FCDocConverter.logger.info(
                String.format( "conversion %s in %dms", success ? "finished successfully" : "failed", durationMs ) );
        }
    }

    /**
     * Validates every parameter before the body is read: watermark must be non-empty, template
     * must be "default" or "multiline", size must lie in 0.1–2.0 (default 1) and opacity in
     * 0.0–1.0 (default 0.5). Each invalid value returns 400 without touching the document.
     */
    private void watermarkPDF(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String watermark = null;

        if( request.getParameterMap( ).containsKey( "watermark" ) ) {
            watermark = request.getParameter( "watermark" );
        }

        if( watermark == null || watermark.isEmpty( ) ) {
            FCDocConverter.logger.severe( "watermarkPDF: Missing watermark text" );
            sendError( response, HttpServletResponse.SC_BAD_REQUEST, "Watermark failed" );
            return;
        }

        String template = "default";
        if( request.getParameterMap( ).containsKey( "template" ) ) {
            template = request.getParameter( "template" );
            if( !(template.equals( "default" ) || template.equals( "multiline" )) ) {
                sendError( response, HttpServletResponse.SC_BAD_REQUEST,
                    "Watermark failed, template: '" + escapeHtml( template ) + "' is invalid" );
                return;
            }
        }

        float fontSize = 1f;
        if( request.getParameterMap( ).containsKey( "size" ) ) {
            try {
                fontSize = Float.parseFloat( request.getParameter( "size" ) );
                // Bounds are inclusive, so size=2.0 is accepted and size=2.01 is rejected.
                if( fontSize < 0.1 || fontSize > 2.0f ) {
                    sendError( response, HttpServletResponse.SC_BAD_REQUEST,
                        "Watermark failed, font_size: '" + fontSize + "' is invalid" );
                    return;
                }
            }
            catch( NumberFormatException e ) {
                sendError( response, HttpServletResponse.SC_BAD_REQUEST, "Watermark failed, font_size is invalid" );
                return;
            }
        }

        float opacity = 0.5f;
        if( request.getParameterMap( ).containsKey( "opacity" ) ) {
            try {
                opacity = Float.parseFloat( request.getParameter( "opacity" ) );
                if( opacity < 0.0f || opacity > 1.0f ) {
                    sendError( response, HttpServletResponse.SC_BAD_REQUEST,
                        "Watermark failed, opacity: '" + opacity + "' is invalid" );
                    return;
                }
            }
            catch( NumberFormatException e ) {
                sendError( response, HttpServletResponse.SC_BAD_REQUEST, "Watermark failed, opacity is invalid" );
                return;
            }
        }

        long startTime = System.nanoTime( );

        FCDocConverter.logger.info( "Adding watermark with template " + template );

        // Buffer the watermarked PDF in memory so an I/O failure can still be
        // reported before any bytes are committed to the response.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
        try( InputStream in = documentStream( request ) ) {
            PDFBoxAdapter.watermarkPDF( in, buffer, watermark, template, fontSize, opacity );
        }
        catch( IOException e ) {
            FCDocConverter.logger.severe( "watermarkPDF failed: " + e.getMessage( ) );
            sendError( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Watermark failed" );
            return;
        }

        // The buffer size is known, so an exact content length can be sent.
        response.setContentType( PDFMIME );
        response.setStatus( HttpServletResponse.SC_OK );
        response.setContentLength( buffer.size( ) );
        buffer.writeTo( response.getOutputStream( ) );
        response.getOutputStream( ).flush( );

        long duration = System.nanoTime( ) - startTime;
        FCDocConverter.logger.info( "Watermark added in " + (duration / 1000000) + "ms" );
    }

    /**
     * Requires a multipart request, since getParts fails otherwise. Parts whose names do not start
     * with infile are ignored. The rest are ordered by the numeric suffix, so infile10, infile2,
     * infile0 combine as 0, 2, 10. A repeated index keeps the last part seen. A suffix that does
     * not parse, such as infileA or a bare "infile", aborts with 400.
     */
    private void combinePDFs(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Collect the infileN parts, keyed by index so they combine in order.
        TreeMap<Integer, Part> ordered = new TreeMap<Integer, Part>( );
        for( Part part : request.getParts( ) ) {
            String name = part.getName( );
            if( name == null || !name.startsWith( COMBINE_PART_PREFIX ) ) {
                continue;
            }

            try {
                int index = Integer.parseInt( name.substring( COMBINE_PART_PREFIX.length( ) ) );
                ordered.put( index, part );
            }
            catch( NumberFormatException e ) {
                sendError( response, HttpServletResponse.SC_BAD_REQUEST,
                    "PDF combine failed: malformed part name " + escapeHtml( name ) );
                return;
            }
        }

        if( ordered.isEmpty( ) ) {
            FCDocConverter.logger.severe( "combinePDFs: no input documents supplied" );
            sendError( response, HttpServletResponse.SC_BAD_REQUEST, "PDF combine failed" );
            return;
        }

        long startTime = System.nanoTime( );
        ByteArrayOutputStream buffer = new ByteArrayOutputStream( );

        boolean success;
        // Every stream is opened before combining and closed in the finally even if combining
        // throws. An IOException from getInputStream or combinePDFs is not caught here and leaves
        // the method, which is also why success is always assigned when execution reaches the
        // check below.
        List<InputStream> sources = new ArrayList<InputStream>( );
        try {
            for( Map.Entry<Integer, Part> entry : ordered.entrySet( ) ) {
                sources.add( entry.getValue( ).getInputStream( ) );
            }
            success = PDFBoxAdapter.combinePDFs( sources, buffer );
        }
        finally {
            for( InputStream source : sources ) {
                try {
                    source.close( );
                }
                catch( IOException e ) {
                    // ignore cleanup errors
                }
            }
        }

        if( !success ) {
            FCDocConverter.logger.severe( "Failed to combine pdfs" );
            sendError( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PDF combine failed" );
            return;
        }

        response.setContentType( PDFMIME );
        response.setStatus( HttpServletResponse.SC_OK );
        response.setContentLength( buffer.size( ) );
        buffer.writeTo( response.getOutputStream( ) );
        response.getOutputStream( ).flush( );

        long duration = System.nanoTime( ) - startTime;
        FCDocConverter.logger.info( "Combined " + ordered.size( ) + " files in " + (duration / 1000000) + "ms" );
    }

    /**
     * Renders each page at the requested width and height (default 800x600) into a zip held in
     * memory. Both an I/O failure and a false result are answered with 400.
     */
    private void convertPDFToImages(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        int width = readIntParam( request, "width", 800 );
        int height = readIntParam( request, "height", 600 );

        long startTime = System.nanoTime( );

        // Buffer the zip so an I/O failure can be reported before any bytes are
        // committed to the response.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
        boolean success;
        try( InputStream in = documentStream( request ) ) {
            success = PDFBoxAdapter.pdfToImages( in, width, height, buffer );
        }
        catch( IOException e ) {
            FCDocConverter.logger.severe( "convertPDFToImages failed: " + e.getMessage( ) );
            sendError( response, HttpServletResponse.SC_BAD_REQUEST, "Unable to convert PDF to images" );
            return;
        }

        if( !success ) {
            FCDocConverter.logger.severe( "Unable to convert PDF document to images" );
            sendError( response, HttpServletResponse.SC_BAD_REQUEST, "Unable to convert PDF to images" );
            return;
        }

        response.setContentType( ZIPMIME );
        response.setStatus( HttpServletResponse.SC_OK );
        response.setContentLength( buffer.size( ) );
        buffer.writeTo( response.getOutputStream( ) );
        response.getOutputStream( ).flush( );

        long duration = System.nanoTime( ) - startTime;
        FCDocConverter.logger.info( "Converted PDF to images of size (" + width + "x+" + height + ") in "
            + (duration / 1000000) + "ms" );
    }

    /**
     * Returns the uploaded document bytes: the multipart upload's file part, or
     * the raw request body when the upload is not multipart.
     */
    private InputStream documentStream(HttpServletRequest request)
        throws IOException, ServletException {
        // The content type is compared case-insensitively, so "Multipart/form-data" also selects
        // the part branch.
        String contentType = request.getContentType( );
        if( contentType != null && contentType.toLowerCase( ).startsWith( "multipart/" ) ) {
            for( Part part : request.getParts( ) ) {
                // Only file parts carry a submitted filename, so plain form fields are skipped and
                // the first file part is returned; the caller owns and closes the stream.
                if( part.getSubmittedFileName( ) != null ) {
                    return part.getInputStream( );
                }
            }
            throw new IOException( "No document part found in multipart request" );
        }
        return new BufferedInputStream( request.getInputStream( ) );
    }

    /**
     * Streams a temp file to the response with a known content length, so a
     * large conversion result never has to be buffered whole in memory.
     */
    private void streamFileToResponse(File file, HttpServletResponse response) throws IOException {
        // The length is set before any bytes are written, while headers can still change.
        response.setContentLengthLong( file.length( ) );
        OutputStream out = response.getOutputStream( );
        Files.copy( file.toPath( ), out );
        out.flush( );
    }

    /**
     * Reads the (untrusted) optional ext parameter, accepting only short
     * alphanumeric extensions.
     */
    private String readExtension(HttpServletRequest request, String fallback) {
        // Returns the fallback when ext is absent or fails the pattern. For example, "docx"
        // passes, while "tar.gz" or "../x" fail because dots and slashes are not alphanumeric.
        if( !request.getParameterMap( ).containsKey( "ext" ) ) {
            return fallback;
        }

        String ext = request.getParameter( "ext" );
        return (ext != null && SAFE_EXTENSION.matcher( ext ).matches( )) ? ext : fallback;
    }

    /**
     * Any parse failure, including an empty or non-numeric value, yields the fallback; zero and
     * negative numbers are returned as given.
     */
    private int readIntParam(HttpServletRequest request, String name, int fallback) {
        if( request.getParameterMap( ).containsKey( name ) ) {
            try {
                return Integer.parseInt( request.getParameter( name ) );
            }
            catch( Exception e ) {
                return fallback;
            }
        }
        return fallback;
    }

    private void sendError(HttpServletResponse response, int status, String message) throws IOException {
        // After commit the status and headers are already sent, so the message can only be logged.
        if( response.isCommitted( ) ) {
            FCDocConverter.logger.severe( "Response already committed, cannot report: " + message );
            return;
        }

        response.setStatus( status );
        response.setContentType( "text/html" );
        PrintWriter out = response.getWriter( );
        out.println( message );
        out.flush( );
    }

    private void deleteQuietly(File file) {
        // Skips null or nonexistent files and logs instead of throwing when deletion fails, so
        // cleanup in a finally block cannot mask the original outcome.
        if( file != null && file.exists( ) && !file.delete( ) ) {
            FCDocConverter.logger.warning( "Unable to delete temporary file " + file.getAbsolutePath( ) );
        }
    }

    private static String escapeHtml(String str) {
        // Null becomes the empty string; otherwise the value is URL-encoded in UTF-8, e.g. "<b>"
        // becomes "%3Cb%3E".
        if( str == null ) {
            return "";
        }
        return URLEncoder.encode( str, StandardCharsets.UTF_8 );
    }
}
