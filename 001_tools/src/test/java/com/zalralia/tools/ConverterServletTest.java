/*
 * Integration tests for the older converter server. One run of the class launches the server as a
 * separate JVM in a temporary working directory, with an ini that sets the security key, and sends
 * HTTP requests to /fcconverter/ on a free port. Documents are passed as absolute, URL-encoded
 * file paths in the query rather than in the body. The tests therefore write their inputs into the
 * shared directory and read the server's outputs back from disk with PDFBox. All tests share the
 * one server, which start launches and stop ends.
 */
package com.zalralia.tools;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The older server, started as its README starts it, on files that the tests name by path.
 */
class ConverterServletTest {

	/**
	 * Sent in the key header by every request built through request; it must match the value
	 * written to the ini in start.
	 */
	private static final String KEY = "test-key";
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * Shared by all tests and used as the server's working directory, so files written here lie
	 * inside the area the server accepts; each test uses its own file names so the tests do not
	 * collide.
	 */
	@TempDir
	static Path dir;

	static Process server;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		Files.writeString(dir.resolve("fcdocconverter.ini"), "FCDOCCONVERTER_SECURITY_KEY=" + KEY + "\n");
		// Binding port 0 asks the OS for a free port; the socket is closed at once so the server
		// can bind that port.
		try( ServerSocket socket = new ServerSocket(0) ) {
			port = socket.getLocalPort();
		}
		// Uses the test JVM's java executable and class path, so the server runs the classes under
		// test; its output goes to stdout.txt, which the failure message below reads.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "com.zalralia.tools.FCDocConverter", String.valueOf(port))
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("stdout.txt").toFile()).start();
		// Up to 120 tries half a second apart, about a minute; a ConnectException means nothing is
		// listening yet, while any other error ends start at once.
		for( int i = 0; i < 120; i++ ) {
			try {
				get("op=ping");
				return;
			}
			catch( ConnectException e ) {
				Thread.sleep(500);
			}
		}
		throw new IllegalStateException("server did not start: " + Files.readString(dir.resolve("stdout.txt")));
	}

	@AfterAll
	static void stop() throws Exception {
		// waitFor makes sure the server JVM has exited before the test run moves on.
		server.destroy();
		server.waitFor();
	}

	@Test
	void pingNamesVersionWatermarkAndImageReaders() throws Exception {
		String ping = new String(get("op=ping").body(), StandardCharsets.UTF_8);
		// The reply begins with a version marker and the watermark feature flag, then names the
		// image reader formats separated by hyphens.
		assertTrue(ping.startsWith("SERVEROK-V20221110-|WATERMARK|-"), ping);
		assertTrue(ping.contains("-tga") && ping.contains("-psd") && ping.contains("-sgi"), ping);
	}

	@Test
	void requestsWithoutTheKeyAreDeniedAndUnknownOpsRefused() throws Exception {
		// Built directly rather than through request, so it carries no key header.
		HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(
				URI.create("http://localhost:" + port + "/fcconverter/?op=ping")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(401, response.statusCode());
		assertEquals(400, get("op=unknown").statusCode());
		// A POST getthumb gets the same 400 as an unknown op.
		assertEquals(400, post("op=getthumb").statusCode());
	}

	@Test
	void getthumbDrawsPdfsAndPluginImages() throws Exception {
		Path pdf = write("thumb.pdf", pdf("thumb"));
		// In a 100x100 box, a default PDFBox page of 612 by 792 points is limited by its height:
		// 100 high and 100*612/792 = 77 wide after integer division.
		HttpResponse<byte[]> response = get("op=getthumb&width=100&height=100&file=" + encode(pdf));
		assertEquals(200, response.statusCode());
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(response.body()));
		assertEquals(100, thumb.getHeight());
		assertEquals(100 * 612 / 792, thumb.getWidth());

		Path tga = dir.resolve("image.tga");
		// Relies on a TGA writer being registered with ImageIO; without one, ImageIO.write returns
		// false and writes nothing.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_3BYTE_BGR), "tga", tga.toFile());
		// Only width is given: 300x200 scaled to 150 wide keeps the 3:2 ratio, so the height is
		// 100.
		response = get("op=getthumb&ext=tga&width=150&file=" + encode(tga));
		assertEquals(200, response.statusCode());
		thumb = ImageIO.read(new ByteArrayInputStream(response.body()));
		assertEquals(150, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
	}

	@Test
	void converttopdfWritesTheLibreOfficePdfToOutpdf() throws Exception {
		Path rtf = write("letter.rtf", "{\\rtf1\\ansi Converted for the old server.\\par}".getBytes(StandardCharsets.US_ASCII));
		// An empty file already at outpdf must be replaced by the converted PDF; newpdf below
		// covers a path that does not exist yet.
		Path outpdf = write("letter.pdf", new byte[0]);
		HttpResponse<byte[]> response = get("op=converttopdf&infile=" + encode(rtf) + "&outpdf=" + encode(outpdf));
		assertEquals(200, response.statusCode());
		assertEquals("PDF conversion success", new String(response.body(), StandardCharsets.UTF_8).trim());
		assertTrue(text(outpdf).contains("Converted for the old server."));

		Path newpdf = dir.resolve("new-letter.pdf");
		assertEquals(200, get("op=converttopdf&infile=" + encode(rtf) + "&outpdf=" + encode(newpdf)).statusCode());
		assertTrue(text(newpdf).contains("Converted for the old server."));
	}

	@Test
	void converttopdfRefusesAMissingInfile() throws Exception {
		Path outpdf = write("missing.pdf", new byte[0]);
		// Both an infile that does not exist and a request with no infile parameter are refused.
		assertEquals(400, get("op=converttopdf&infile=" + encode(dir.resolve("nothing.docx")) + "&outpdf=" + encode(outpdf)).statusCode());
		assertEquals(400, get("op=converttopdf&outpdf=" + encode(outpdf)).statusCode());
	}

	@Test
	void requestsNamingFilesOutsideTheWorkingDirectoryAreRefused(@TempDir Path elsewhere) throws Exception {
		// elsewhere is a second temporary directory, outside the server's working directory.
		Path outside = Files.write(elsewhere.resolve("outside.pdf"), pdf("outside"));
		assertEquals(400, get("op=getthumb&file=" + encode(outside)).statusCode());
		Path inside = write("inside.pdf", pdf("inside"));
		Path out = elsewhere.resolve("combined.pdf");
		// Here only the output lies outside, and the refusal must come before anything is written
		// there.
		assertEquals(400, post("op=combinepdf&count=1&infile0=" + encode(inside) + "&outfile=" + encode(out)).statusCode());
		assertFalse(Files.exists(out));
	}

	@Test
	void convertpdftoimagesZipsOnePngAPage() throws Exception {
		Path pdf = write("pages.pdf", pdf("one", "two", "three"));
		Path zip = write("pages.zip", new byte[0]);
		// The zip is named in the request and filled by the server; three pages give three
		// entries.
		assertEquals(200, get("op=convertpdftoimages&width=200&height=200&infile=" + encode(pdf) + "&outzip=" + encode(zip)).statusCode());
		List<String> names = new ArrayList<>();
		try( ZipInputStream in = new ZipInputStream(Files.newInputStream(zip)) ) {
			for( ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				names.add(entry.getName());
				// ImageIO.read on the ZipInputStream reads only the current entry's PNG; a 612x792
				// page fitted to the 200x200 box is 200 high and 200*612/792 = 154 wide.
				BufferedImage page = ImageIO.read(in);
				assertEquals(200, page.getHeight());
				assertEquals(200 * 612 / 792, page.getWidth());
			}
		}
		assertEquals(List.of("page1.png", "page2.png", "page3.png"), names);
	}

	@Test
	void combinepdfMergesTheFilesInOrder() throws Exception {
		Path first = write("first.pdf", pdf("first"));
		Path second = write("second.pdf", pdf("second"));
		Path out = dir.resolve("combined.pdf");
		HttpResponse<byte[]> response = post("op=combinepdf&count=2&infile0=" + encode(first) + "&infile1=" + encode(second) + "&outfile=" + encode(out));
		assertEquals(200, response.statusCode());
		// (?s) lets \s span line breaks; the pattern demands first before second with only
		// whitespace around them.
		assertTrue(text(out).matches("(?s)\\s*first\\s+second\\s*"));
	}

	@Test
	void combinepdfRefusesNoCountAZeroCountOrAMissingPath() throws Exception {
		Path first = write("only.pdf", pdf("only"));
		String out = "&outfile=" + encode(dir.resolve("never.pdf"));
		// Each request lacks one thing in turn: the count, a positive count, an infile for every
		// index below count, or the outfile.
		assertEquals(400, post("op=combinepdf&infile0=" + encode(first) + out).statusCode());
		assertEquals(400, post("op=combinepdf&count=0" + out).statusCode());
		assertEquals(400, post("op=combinepdf&count=2&infile0=" + encode(first) + out).statusCode());
		assertEquals(400, post("op=combinepdf&count=1&infile0=" + encode(first)).statusCode());
	}

	@Test
	void watermarkpdfWritesTheTextOverEveryPage() throws Exception {
		Path in = write("plain.pdf", pdf("page one", "page two"));
		Path out = write("marked.pdf", new byte[0]);
		HttpResponse<byte[]> response = post("op=watermarkpdf&watermark=CONFIDENTIAL&infile=" + encode(in) + "&outfile=" + encode(out));
		assertEquals(200, response.statusCode());
		// The diagonal text comes back broken into lines.
		String text = text(out).replaceAll("\\s", "");
		// split with limit -1 keeps trailing empty strings, so the number of parts minus one
		// counts occurrences even when the text ends with the word: aXbX split on X gives a, b and
		// an empty string, 3 - 1 = 2, one watermark per page.
		assertEquals(2, text.split("CONFIDENTIAL", -1).length - 1, text);
		// The overlay form must not change the transformation matrix between BT and ET.
		assertFalse(transformsInsideText(out));
	}

	@Test
	void watermarkpdfRefusesMissingText() throws Exception {
		Path in = write("untouched.pdf", pdf("x"));
		Path out = write("untouched-out.pdf", new byte[0]);
		assertEquals(400, post("op=watermarkpdf&infile=" + encode(in) + "&outfile=" + encode(out)).statusCode());
	}

	private static HttpResponse<byte[]> get(String query) throws IOException, InterruptedException {
		return send(request(query).GET());
	}

	private static HttpResponse<byte[]> post(String query) throws IOException, InterruptedException {
		// POST with an empty body, since every parameter travels in the query.
		return send(request(query).POST(HttpRequest.BodyPublishers.noBody()));
	}

	private static HttpRequest.Builder request(String query) {
		// Every request goes to /fcconverter/ and carries the key header.
		return HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/fcconverter/?" + query))
				.header("X-FCDOCCONVERTER-SECURITY-KEY", KEY);
	}

	private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String encode(Path path) {
		// Absolute path, URL-encoded so separators and spaces survive as one query value.
		return URLEncoder.encode(path.toAbsolutePath().toString(), StandardCharsets.UTF_8);
	}

	private static Path write(String name, byte[] content) throws IOException {
		return Files.write(dir.resolve(name), content);
	}

	/** A PDF with one page for each text. */
	private static byte[] pdf(String... pageTexts) throws IOException {
		// Each page is a default PDFBox page with its text in 24-point Helvetica near the top
		// left.
		try( PDDocument document = new PDDocument() ) {
			for( String text : pageTexts ) {
				PDPage page = new PDPage();
				document.addPage(page);
				try( PDPageContentStream content = new PDPageContentStream(document, page) ) {
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 24);
					content.newLineAtOffset(72, 700);
					content.showText(text);
					content.endText();
				}
			}
			// Saved through a temporary file inside dir and read back as bytes; that file stays in
			// dir until the directory is removed.
			Path file = Files.createTempFile(dir, "made", ".pdf");
			document.save(file.toFile());
			return Files.readAllBytes(file);
		}
	}

	/** Whether a form drawn on the first page, such as the watermark overlay, uses cm inside BT ... ET. */
	private static boolean transformsInsideText(Path pdf) throws IOException {
		// Only the first page's XObjects are examined, and among them only forms; a form nested
		// inside a form is not opened.
		try( PDDocument document = PDDocument.load(pdf.toFile()) ) {
			PDResources resources = document.getPage(0).getResources();
			for( COSName name : resources.getXObjectNames() ) {
				if( resources.getXObject(name) instanceof PDFormXObject form ) {
					PDFStreamParser parser = new PDFStreamParser(form);
					boolean inText = false;
					for( Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken() ) {
						if( token instanceof Operator operator ) {
							// BT opens a text object and ET closes it; every other operator leaves
							// the flag as it was.
							inText = operator.getName().equals("BT") || inText && !operator.getName().equals("ET");
							if( inText && operator.getName().equals("cm") ) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private static String text(Path pdf) throws IOException {
		try( PDDocument document = PDDocument.load(pdf.toFile()) ) {
			return new PDFTextStripper().getText(document);
		}
	}
}
