/*
 * Integration tests for the current server, which takes documents in the request body and answers
 * with the result instead of reading and writing paths. One server JVM, started through
 * TestSupport with only the security key in its ini, serves every test in the class. The tests
 * check status codes, content types, and results parsed with PDFBox and ImageIO.
 */
package com.zalralia.tools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The current server's operations, sent to a running server that checks a security key.
 */
class ConverterServletTest {

    /**
     * Working directory for the shared server; the tests read nothing from it.
     */
    @TempDir
    static Path dir;

    static TestSupport.Server server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestSupport.Server(dir, "FCDOCCONVERTER_SECURITY_KEY=" + TestSupport.KEY + "\n");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void pingNamesVersionFeaturesReadersAndLibreOfficeStatus() throws Exception {
        Properties properties = new Properties();
        // The expected version is read from application.properties on the test class path, so the
        // check follows whatever value is set there.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("application.properties")) {
            properties.load(in);
        }
        String version = properties.getProperty("app.version");
        assertTrue(version.matches("\\d[\\w.-]*"), version);

        String ping = server.ping();
        assertTrue(ping.startsWith("SERVEROK-V" + version + "-|WATERMARK|-|STREAM|-"), ping);
        // Hyphens on both sides make each format name match as a whole entry of the list.
        assertTrue(ping.contains("-tga-") && ping.contains("-psd-") && ping.contains("-sgi-"), ping);
        assertTrue(ping.contains("-LibreOffice Status: Pool[size=1"), ping);
    }

    @Test
    void requestsWithoutTheSecurityKeyAreDenied() throws Exception {
        // A bare builder carries no key header, so the server must refuse even ping.
        HttpResponse<byte[]> response = server.send(HttpRequest.newBuilder(
            URI.create("http://localhost:" + server.port + "/fcconverter/?op=ping")));
        assertEquals(401, response.statusCode());
    }

    @Test
    void documentOperationsNeedPostAndAKnownOp() throws Exception {
        // request builds a GET, which document operations answer with 405.
        assertEquals(405, server.send(server.request("op=getthumb")).statusCode());
        // An unknown op is refused with 400 even when it is sent as a proper POST.
        assertEquals(400, server.post("op=unknown", TestSupport.pdf("x")).statusCode());
    }

    @Test
    void getthumbFitsPdfsAndPluginImagesIntoTheBox() throws Exception {
        // The 612x792 page fits the 100x100 box by its height: 100 high and 77 wide.
        HttpResponse<byte[]> response = server.post("op=getthumb&width=100&height=100", TestSupport.pdf("thumb"));
        assertEquals(200, response.statusCode());
        assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(response.body()));
        assertEquals(100, thumb.getHeight());
        assertEquals(100 * 612 / 792, thumb.getWidth());

        ByteArrayOutputStream tga = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_3BYTE_BGR), "tga", tga);
        // Only width is given, so 300x200 becomes 150 wide and 100 high.
        response = server.post("op=getthumb&ext=tga&width=150", tga.toByteArray());
        assertEquals(200, response.statusCode());
        thumb = ImageIO.read(new ByteArrayInputStream(response.body()));
        assertEquals(150, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
    }

    @Test
    void getthumbRefusesAnImageNoReaderTakes() throws Exception {
        // Three bytes that no reader can decode as TGA give 415.
        assertEquals(415, server.post("op=getthumb&ext=tga", new byte[] { 1, 2, 3 }).statusCode());
    }

    @Test
    void converttopdfReturnsTheDocumentAsPdf() throws Exception {
        byte[] rtf = "{\\rtf1\\ansi Converted by the pool.\\par}".getBytes(StandardCharsets.US_ASCII);
        HttpResponse<byte[]> response = server.post("op=converttopdf&ext=rtf", rtf);
        assertEquals(200, response.statusCode());
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(""));
        assertTrue(TestSupport.text(response.body()).contains("Converted by the pool."));
    }

    @Test
    void converttopdfRefusesAnEmptyBody() throws Exception {
        // An empty body is refused with 400 for a document conversion.
        assertEquals(400, server.post("op=converttopdf&ext=docx", new byte[0]).statusCode());
    }

    @Test
    void convertpdftoimagesZipsOnePngAPage() throws Exception {
        // The zip comes back as the response body, with each page 200 high and 154 wide.
        HttpResponse<byte[]> response = server.post("op=convertpdftoimages&width=200&height=200", TestSupport.pdf("one", "two"));
        assertEquals(200, response.statusCode());
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
                BufferedImage page = ImageIO.read(zip);
                assertEquals(200, page.getHeight());
                assertEquals(200 * 612 / 792, page.getWidth());
            }
        }
        assertEquals(List.of("page1.png", "page2.png"), names);
    }

    @Test
    void combinepdfJoinsPartsInIndexOrder() throws Exception {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        // infile1 is put into the map first, and the map keeps that order in the body; a
        // first-then-second result therefore shows the server orders parts by the number in their
        // names, not by arrival.
        parts.put("infile1", TestSupport.pdf("second"));
        parts.put("infile0", TestSupport.pdf("first"));
        HttpResponse<byte[]> response = server.postParts("op=combinepdf", parts);
        assertEquals(200, response.statusCode());
        assertEquals(2, TestSupport.pageCount(response.body()));
        assertTrue(TestSupport.text(response.body()).matches("(?s)\\s*first\\s+second\\s*"));
    }

    @Test
    void combinepdfRefusesMissingOrMalformedParts() throws Exception {
        // A part name outside the infile pattern, and one whose suffix is not a number, are both
        // refused.
        assertEquals(400, server.postParts("op=combinepdf", Map.of("other", TestSupport.pdf("x"))).statusCode());
        assertEquals(400, server.postParts("op=combinepdf", Map.of("infileA", TestSupport.pdf("x"))).statusCode());
    }

    @Test
    void watermarkpdfDrawsTheTextOnceOrAcrossThePage() throws Exception {
        byte[] pdf = TestSupport.pdf("page one", "page two");
        HttpResponse<byte[]> response = server.post("op=watermarkpdf&watermark=CONFIDENTIAL", pdf);
        assertEquals(200, response.statusCode());
        assertEquals(2, TestSupport.pageCount(response.body()));
        // With the default template, the word appears once on each of the two pages.
        assertEquals(2, count(TestSupport.text(response.body()), "CONFIDENTIAL"));
        assertFalse(TestSupport.transformsInsideText(response.body()));

        // The multiline template at half size repeats DRAFT across each page, more than 20 times
        // over the two pages' text.
        response = server.post("op=watermarkpdf&watermark=DRAFT&template=multiline&size=0.5&opacity=0.2", pdf);
        assertEquals(200, response.statusCode());
        assertTrue(count(TestSupport.text(response.body()), "DRAFT") > 20);
    }

    @Test
    void watermarkpdfShapesArabicTextWithItsLatinRuns() throws Exception {
        // Arabic words around a Latin placeholder, URL-encoded for the query.
        String watermark = URLEncoder.encode("تمت مشاهدته ^USERNAME^ بواسطة", StandardCharsets.UTF_8);
        HttpResponse<byte[]> response = server.post("op=watermarkpdf&watermark=" + watermark, TestSupport.pdf("x"));
        assertEquals(200, response.statusCode());
        // ISO-8859-1 maps each byte to one char, so the raw PDF can be searched for the embedded
        // font's name; the plus is the character that follows a subset tag in an embedded subset
        // font's name.
        assertTrue(new String(response.body(), StandardCharsets.ISO_8859_1).contains("+NotoSansArabic"));
        // The diagonal text comes back broken into lines.
        String text = TestSupport.text(response.body()).replaceAll("\\s", "");
        // Both the Latin run and at least one character from the Arabic block U+0600 to U+06FF
        // must come back as text.
        assertTrue(text.contains("USERNAME^"), text);
        assertTrue(text.matches(".*[\u0600-\u06FF].*"), text);
    }

    @Test
    void watermarkpdfRefusesMissingTextAndBadOptions() throws Exception {
        byte[] pdf = TestSupport.pdf("x");
        // Refused in turn: no watermark, an unknown template name, a size beyond the accepted
        // range, a size that is not a number, and an opacity above 1.
        assertEquals(400, server.post("op=watermarkpdf", pdf).statusCode());
        assertEquals(400, server.post("op=watermarkpdf&watermark=x&template=diagonal", pdf).statusCode());
        assertEquals(400, server.post("op=watermarkpdf&watermark=x&size=2.5", pdf).statusCode());
        assertEquals(400, server.post("op=watermarkpdf&watermark=x&size=big", pdf).statusCode());
        assertEquals(400, server.post("op=watermarkpdf&watermark=x&opacity=1.5", pdf).statusCode());
    }

    /** Occurrences of word, with the line breaks of diagonal text taken out. */
    private static int count(String text, String word) {
        // split with limit -1 keeps trailing empty strings, so the number of parts minus one is
        // the number of occurrences.
        return text.replaceAll("\\s", "").split(word, -1).length - 1;
    }
}
