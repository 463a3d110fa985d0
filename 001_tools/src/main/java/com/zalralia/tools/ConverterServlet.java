/*
 * Serves an HTTP front end for document work: thumbnails and page images from PDFs, office
 * documents to PDF, merging PDFs and stamping watermark text, with the real work handed to the
 * PDFBox and LibreOffice adapters. doGet and doPost run the same two gates in the same order, then
 * dispatch on the op parameter to one private handler. The first gate compares a request header
 * with the key FCDocConverter read from its ini file; the second requires every file path
 * parameter to resolve under the working directory. Each handler reads its own parameters, answers
 * 400 when one is missing or unusable, and times the adapter call for the log.
 */
package com.zalralia.tools;

import com.zalralia.tools.libreoffice.LibreOfficeAdapter;
import com.zalralia.tools.pdfbox.PDFBoxAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConverterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The format name given to ImageIO.write and the MIME type sent as Content-Type must name the
	 * same encoding, or clients would be told one type while receiving another.
	 */
	private static final String THUMBFORMAT = "png";
	private static final String THUMBMIME = "image/png";

	
	/**
	 * GET dispatches ping, getthumb, converttopdf and convertpdftoimages; op defaults to ping, so
	 * a bare GET with no parameters acts as a health check once the key check passes.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		
		// The key check runs before the path check, so a request that fails both is answered 401,
		// not 400.
		if( ! checkSecurity(request, response) ) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().write("FC Docconverter access denied");
			return;
		} 
		
		// All path parameters are checked here once, so the handlers below can open and create the
		// files they name without repeating the folder test.
		if( ! pathsInsideWorkingDir(request) ) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write("Files must lie inside the converter's working directory");
			return;
		}
		
		String op = "ping";
		if( request.getParameterMap().containsKey("op") ) {
			op = request.getParameter("op");
		}

		if("ping".equals(op)) {
			this.respondToPing(request, response);
		}
		else if ("getthumb".equals(op)) {
			this.convertPDFToImage(request, response);
		}
		else if ("converttopdf".equals(op)) {
			this.convertDocToPDF(request, response);
		}
		else if ("convertpdftoimages".equals(op)) {
			this.convertPDFToImages(request, response);
		}
		else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write("Unknown operation:" + op);
		}
	}

	/**
	 * POST dispatches combinepdf and watermarkpdf; unlike GET, a missing op stays empty and falls
	 * through to the unknown operation answer rather than a ping.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		
		if( ! checkSecurity(request, response) ) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().write("FC Docconverter access denied");
			return;
		} 
		
		if( ! pathsInsideWorkingDir(request) ) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write("Files must lie inside the converter's working directory");
			return;
		}
		
		String op = "";
		if( request.getParameterMap().containsKey("op") ) {
			op = request.getParameter("op");
		}

		if("combinepdf".equals(op)) {
			this.combinePDFs(request, response);
		}
		else if ("watermarkpdf".equals(op)) {
			this.watermarkPDF(request, response);
		}
		else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write("Unknown operation:" + op);
		}
	}
	
	private boolean checkSecurity(HttpServletRequest request, HttpServletResponse response) {
		  
	  // With no key loaded from the ini file the check is skipped and every request passes; when a
	  // key is set, a missing header and a header with any other value are both refused.
	  if (FCDocConverter.FCDOCCONVERTER_SECURITY_KEY != null) {
	    String incomingkey = request.getHeader("X-FCDOCCONVERTER-SECURITY-KEY");
	    if (incomingkey == null || !incomingkey.equals(FCDocConverter.FCDOCCONVERTER_SECURITY_KEY)) {
	      return false;
	    }
	  }
	  return true;
	}
	
	/**
	 * The files a request names, to read or to write, must resolve inside the working directory
	 * the converter runs in.
	 */
	private boolean pathsInsideWorkingDir(HttpServletRequest request) throws IOException {
		// The canonical form of the empty path is the current working directory with links and dot
		// segments resolved, so both sides of the comparison below are in the same form.
		Path folder = new File("").getCanonicalFile().toPath();
		for( String name : request.getParameterMap().keySet() ) {
			// Only parameters named file, or starting with infile or out, are treated as paths;
			// this covers infile, infile0, infile1 and so on, as well as outpdf, outfile and
			// outzip.
			if( name.equals("file") || name.startsWith("infile") || name.startsWith("out") ) {
				// Path.startsWith compares whole name elements after canonicalisation, so with
				// working directory /srv/conv the value ../other/x.pdf becomes /srv/other/x.pdf
				// and fails, /srv/conv2/x.pdf fails too, while sub/x.pdf passes.
				if( ! new File(request.getParameter(name)).getCanonicalFile().toPath().startsWith(folder) ) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * A file that does not exist yet can be written when its folder can.
	 */
	private static boolean canWrite(File file) {
		// The absolute form is taken first because a bare relative name such as out.pdf has no
		// parent in its File, so getParentFile would give null; made absolute, its parent is the
		// working directory.
		return file.exists() ? file.canWrite() : file.getAbsoluteFile().getParentFile().canWrite();
	}

	private void respondToPing(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The reply is one dash-separated line: the version, a marker telling the caller that
		// watermarking is available, then each image file suffix ImageIO can read in this JVM,
		// each prefixed with a dash, so the suffix list depends on the installed readers.
		String pingResponse = "SERVEROK-V" + FCDocConverter.VERSION;
		
		pingResponse += "-|WATERMARK|";
		
		String readers[] = ImageIO.getReaderFileSuffixes();
		for( int i=0; i<readers.length;i++) {
			pingResponse += "-" + readers[i];
		}
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().write(pingResponse);
		response.getWriter().flush();
		response.getWriter().close();
	}
	
	private void convertPDFToImage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// The file parameter is required; a request without it gets a bare 400 with no body.
		String file = null;
		if( request.getParameterMap().containsKey("file") ) {
			file = request.getParameter("file");
		}
		else {
			FCDocConverter.logger.severe("Missing file " + file);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// ext tells the adapter the source type and defaults to pdf.
		String ext = "pdf";
		if( request.getParameterMap().containsKey("ext") ) {
			ext = request.getParameter("ext");
		}
		
		// Width and height default to 128 pixels; a value that does not parse as an int is ignored
		// and the default kept, so width=abc yields a 128 pixel wide thumbnail rather than an
		// error.
		int width = 128;
		if( request.getParameterMap().containsKey("width") ) {
			try {
				width = Integer.parseInt(request.getParameter("width"));
			}
			catch(Exception ex) {
				//Do nothing
			}
		}
		
		int height = 128;
		if( request.getParameterMap().containsKey("height") ) {
			try {
				height = Integer.parseInt(request.getParameter("height"));
			}
			catch(Exception ex) {
				//Do nothing
			}
		}
				
		long startTime = System.nanoTime();
		BufferedImage image = PDFBoxAdapter.fileToThumb(file, ext, width, height);
		// A null image means the adapter could not render the file, answered with 500 and no body.
		if( image == null ) {
			FCDocConverter.logger.severe("Unable to convert file to image: " + file);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		// The content type is set before the output stream is written, since headers can no longer
		// change once the body has started.
		response.setContentType(THUMBMIME);
		
		
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, THUMBFORMAT, out);
		out.close();
		long endTime = System.nanoTime();
		// Nanoseconds become whole milliseconds by integer division, so 2,499,999 ns logs as 2 ms.
		long duration = endTime - startTime;
		
		FCDocConverter.logger.info("Converted " + file + " (" + width + "x+" + height + ") in " + (duration/1000000) + "ms");
		
	}
	
	private void convertDocToPDF(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String infile = null;
		// The writer is taken up front so every outcome, success or failure, answers with a line
		// of text.
		PrintWriter outstream = response.getWriter();
		if( request.getParameterMap().containsKey("infile") ) {
			infile = request.getParameter("infile");
			File inFile = new File(infile);
			// Readability is checked here so an unreadable input gets a 400 naming the cause
			// instead of reaching LibreOffice and coming back as a 500.
			if( ! inFile.canRead() ) {
				FCDocConverter.logger.severe("convertDocToPDF: Unable to read file " + infile + ". Check if converter has read permissions");
				
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				outstream.println("Unable to read file. PDF conversion failed");
				return;
			} 
		}
		else {
			FCDocConverter.logger.severe("convertDocToPDF: Missing file " + infile);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			outstream.println("PDF conversion failed");
			return;
		}
		
	
		
		String outfile = null;
		if( request.getParameterMap().containsKey("outpdf") ) {
			outfile = request.getParameter("outpdf");
			File outFile = new File(outfile);
			// canWrite accepts an output that does not exist yet as long as its folder is
			// writable, which is the usual case for a fresh PDF.
			if( ! canWrite(outFile) ) {
				FCDocConverter.logger.severe("convertDocToPDF: Out file has no write permissions :" + outfile);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				outstream.println("Unable to create preview. PDF conversion failed");
				return;
			} 
		}
		else {
			FCDocConverter.logger.severe("convertDocToPDF: Missing output pdf " + infile);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			outstream.println("PDF conversion failed");
			return;
		}
				
		long startTime = System.nanoTime();
		
		FCDocConverter.logger.info("Converting " + infile + " to pdf");
		// LibreOffice runs only after both files pass their checks; its boolean result alone
		// decides between 500 and 200.
		boolean success = LibreOfficeAdapter.convertFile(infile, outfile);
		if( ! success ) {
			FCDocConverter.logger.severe("Failed to convert file to pdf: " + infile);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			outstream.println("PDF conversion failed");
		}
		else {
			long endTime = System.nanoTime();
			long duration = endTime - startTime;
			response.setStatus(HttpServletResponse.SC_OK);
			outstream.println("PDF conversion success");
			FCDocConverter.logger.info("Converted " + infile + " in " + (duration/1000000) + "ms");
		}
		
	}
	
	
	/**
	 * Takes the source PDF from infile, writes the stamped copy to outfile and uses the watermark
	 * parameter as the text; all three are required, and a missing or unusable one gets a 400.
	 */
	private void watermarkPDF(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String infile = null;
		PrintWriter outstream = response.getWriter();
		if( request.getParameterMap().containsKey("infile") ) {
			infile = request.getParameter("infile");
			File inpdfFile = new File(infile);
			if( ! inpdfFile.canRead() ) {
				FCDocConverter.logger.severe("watermarkPDF: Unable to read file " + infile + ". Check if converter has read permissions");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				outstream.println("Unable to read file. Watermark failed");
				return;
			} 
		}
		else {
			FCDocConverter.logger.severe("watermarkPDF: Missing file " + infile);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			outstream.println("Watermark failed");
			return;
		}
			
		String outpdf = null;
		if( request.getParameterMap().containsKey("outfile") ) {
			outpdf = request.getParameter("outfile");
			File outFile = new File(outpdf);
			if( ! canWrite(outFile) ) {
				FCDocConverter.logger.severe("watermarkPDF: No write permissions :" + outpdf);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				outstream.println("Unable to write to file. Watermark failed");
				return;
			} 
		}
		else {
			FCDocConverter.logger.severe("convertDocToPDF: Missing output pdf " + outpdf);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			outstream.println("PDF conversion failed");
			return;
		}
		
		String watermark = null;
		if (request.getParameterMap().containsKey("watermark")) {
		  watermark = request.getParameter("watermark");
		}
		else {
      FCDocConverter.logger.severe("watermarkPDF: Missing watermark text");
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      outstream.println("Watermark failed");
      return;
		}
		
		long startTime = System.nanoTime();
		//Now add the watermark
		FCDocConverter.logger.info("Adding watermark " + watermark);
		
		
		if( watermark != null  ) {
			FCDocConverter.logger.info("Adding watermark to the PDF");
			PDFBoxAdapter.watermarkPDF(infile, outpdf, watermark);
		}
		long endTime = System.nanoTime();
		long duration = endTime - startTime;
		response.setStatus(HttpServletResponse.SC_OK);
		outstream.println("Watermark added successfully");
		FCDocConverter.logger.info("Watermark added to " + infile + " in " + (duration/1000000) + "ms");
	}
	
	/**
	 * Inputs come from the numbered parameters infile0 up to infile(count-1), so count=3 reads
	 * infile0, infile1 and infile2, and they go to the adapter in that order together with
	 * outfile.
	 */
	private void combinePDFs(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		int count = 0;
		PrintWriter outstream = response.getWriter();
		
		if( request.getParameterMap().containsKey("count") ) {
			try {
				count = Integer.parseInt(request.getParameter("count"));
			}
			catch(NumberFormatException ex) {
				// A count that is not a number is treated as zero
			}
			
			// Each file needs its own parameter, so a larger count can never be satisfied.
			if( count <= 0 || count > request.getParameterMap().size() ) {
				FCDocConverter.logger.severe("combinePDFs: No valid number of files to combine: " + count);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				outstream.println("PDF combine failed");
				return;
			}
			else {
				// The array is allocated only after count is bounded by the parameter count; a
				// request with op, count, outfile, infile0 and infile1 has five parameters, so
				// count=2 gets here while count=6 was refused above.
				String infiles[] = new String[count];
				for(int i=0; i<count;i++) {
					String param = "infile" + i;
					if( ! request.getParameterMap().containsKey(param)) {
						FCDocConverter.logger.severe("combinePDFs: Missing file path: " + param);
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						outstream.println("PDF combine failed");
						return;
					}
					infiles[i] = request.getParameter(param);
				}
				
				if( request.getParameterMap().containsKey("outfile") ) {
					String outfile = request.getParameter("outfile");
					
					long startTime = System.nanoTime();
					boolean success = PDFBoxAdapter.combinePDFs(infiles, outfile);
					if( ! success ) {
						FCDocConverter.logger.severe("Failed to combile pdfs");
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						outstream.println("PDF conversion failed");
					}
					else {
						long endTime = System.nanoTime();
						long duration = endTime - startTime;
						response.setStatus(HttpServletResponse.SC_OK);
						outstream.println("PDF conversion success");
						FCDocConverter.logger.info("Combined " + count + " files in " + (duration/1000000) + "ms");
					}
				
					// This return keeps the missing outfile answer below from being sent as well
					// after a merge has run.
					return;
				}
				FCDocConverter.logger.severe("combinePDFs: Missing output file path: ");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				outstream.println("PDF combine failed");
				return;
			}
		}
		else {
			FCDocConverter.logger.severe("combinePDFs: Missing number of files to combine");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			outstream.println("PDF combine failed");
			return;
		}
		
	}
	
	/**
	 * Renders the PDF named by infile at width by height, default 800 by 600, and the adapter
	 * writes its output into a stream opened on the file named by outzip.
	 */
	private void convertPDFToImages(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String infile = null;
		PrintWriter outstream = response.getWriter();
		if( request.getParameterMap().containsKey("infile") ) {
			infile = request.getParameter("infile");
			
		}
		else {
			FCDocConverter.logger.severe("Missing file " + infile);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			outstream.println("Missing infile parameter");
			return;
		}
	
		
		String outfile = null;
		if( request.getParameterMap().containsKey("outzip") ) {
			outfile = request.getParameter("outzip");
			File outFile = new File(outfile);
			if( ! canWrite(outFile) ) {
				FCDocConverter.logger.severe("convertPDFToImages: Out file has no write permissions :" + outfile);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				outstream.println("Unable to create zip file. PDF to image conversion failed");
				return;
			} 
		}
		else {
			FCDocConverter.logger.severe("convertPDFToImages: Missing output zip " + infile);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			outstream.println("PDF to image conversion failed");
			return;
		}
		
		
		int width = 800;
		if( request.getParameterMap().containsKey("width") ) {
			try {
				width = Integer.parseInt(request.getParameter("width"));
			}
			catch(Exception ex) {
				//Do nothing
			}
		}
		
		int height = 600;
		if( request.getParameterMap().containsKey("height") ) {
			try {
				height = Integer.parseInt(request.getParameter("height"));
			}
			catch(Exception ex) {
				//Do nothing
			}
		}
				
		long startTime = System.nanoTime();
		// Opening the stream creates or truncates the output file before conversion starts, so
		// after a failed conversion the file may exist with partial or no content; the stream is
		// closed on both paths.
		FileOutputStream fos = new FileOutputStream(outfile);
		
		
		boolean success = PDFBoxAdapter.pdfToImages(infile, width, height, fos);
		if( ! success ) {
			FCDocConverter.logger.severe("Unable to convert PDF file to images: " + infile);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			outstream.println("ConvertPDFToImages: Unable to convert PDF file to images: " + infile);
			fos.close();
			return;
		}
		
		fos.close();
				
		long endTime = System.nanoTime();
		long duration = endTime - startTime;
		
		FCDocConverter.logger.info("Converted " + infile + " to images of size (" + width + "x+" + height + ") in " + (duration/1000000) + "ms");
		
		
	}
	
}
