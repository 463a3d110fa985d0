/*
 * Shared helpers for the integration tests. run starts a main class in a separate JVM. Server
 * builds on it: it writes an ini, starts FCDocConverter on a free port and wraps HTTP calls that
 * carry the security key. The static builders make PDF and docx inputs and read PDF results with
 * PDFBox, and managedOffices lets tests check that no soffice started with a socket accept
 * argument outlives the server.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the converter's programs the way the README does, in their own working directory, and
 * makes the documents the tests send.
 */
final class TestSupport {

    /**
     * request sends this key on every call, whatever the ini says.
     */
    static final String KEY = "test-key";
    static final String KEY_HEADER = "X-FCDOCCONVERTER-SECURITY-KEY";

    private TestSupport() {
    }

    /** Runs a main class of this module as its own JVM in dir; its output goes to dir/stdout.txt. */
    static Process run(Path dir, String mainClass, String... args) throws IOException {
        // Uses the test JVM's own java executable and class path, so the child runs the classes
        // under test.
        List<String> command = new ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        // stderr is merged into stdout, and both are written to stdout.txt in dir, which callers
        // read to explain failures.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("stdout.txt").toFile()).start();
    }

    /** The soffice processes that a UNO pool starts, found by their accept argument. */
    static List<ProcessHandle> managedOffices() {
        // info().commandLine() is empty for processes whose details the OS does not expose, and
        // those count as not managed.
        return ProcessHandle.allProcesses()
            .filter(p -> p.info().commandLine().map(c -> c.contains("-accept=socket")).orElse(false))
            .collect(Collectors.toList());
    }

    static final class Server {
        final Process process;
        final int port;

        /** Writes the ini into dir, starts FCDocConverter on a free port and waits for its ping. */
        Server(Path dir, String ini) throws Exception {
            Files.writeString(dir.resolve("fcdocconverter.ini"), ini);
            // Port 0 asks the OS for a free port; closing the socket leaves that port for the
            // server to bind.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            process = run(dir, "com.zalralia.tools.FCDocConverter", String.valueOf(port));
            // About a minute of polling; only ConnectException is retried, so any other failure
            // surfaces at once.
            for (int i = 0; i < 120; i++) {
                try {
                    ping();
                    return;
                } catch (ConnectException e) {
                    Thread.sleep(500);
                }
            }
            throw new IllegalStateException("server did not start: " + Files.readString(dir.resolve("stdout.txt")));
        }

        HttpRequest.Builder request(String query) {
            return HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/fcconverter/?" + query))
                .header(KEY_HEADER, KEY);
        }

        /** A client a request: the server closes a connection whose body it answered without reading. */
        HttpResponse<byte[]> send(HttpRequest.Builder request) throws IOException, InterruptedException {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        String ping() throws IOException, InterruptedException {
            return new String(send(request("op=ping")).body(), StandardCharsets.UTF_8);
        }

        HttpResponse<byte[]> post(String query, byte[] body) throws IOException, InterruptedException {
            // Raw bytes sent as an octet-stream, while the query carries the op and its options.
            return send(request(query).header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)));
        }

        /** Posts each entry as a multipart file part named by its key, in the map's order. */
        HttpResponse<byte[]> postParts(String query, Map<String, byte[]> parts)
            throws IOException, InterruptedException {
            // Parts are separated by --boundary lines and closed by --boundary--, with CRLF line
            // ends; no part's bytes may contain the boundary line itself.
            String boundary = "fcboundary";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                // Each part's filename is its key plus .pdf, and its declared type is
                // application/pdf, whatever the bytes hold.
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                    + "\"; filename=\"" + part.getKey() + ".pdf\"\r\nContent-Type: application/pdf\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
                body.writeBytes(part.getValue());
                body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(request(query).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        }

        /** SIGTERM, as a service manager stops it, then waits for the JVM to end. */
        void stop() throws InterruptedException {
            process.destroy();
            // The result of waitFor is not checked, so after 90 seconds stop returns even if the
            // JVM is still running.
            process.waitFor(90, TimeUnit.SECONDS);
        }
    }

    /** A PDF with one page for each text. */
    static byte[] pdf(String... pageTexts) throws IOException {
        // Default PDFBox pages of 612 by 792 points, each with its text in 24-point Helvetica at
        // (72, 700).
        try (PDDocument document = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 24);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Saved to memory, so nothing is written to disk.
            document.save(out);
            return out.toByteArray();
        }
    }

    static String text(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /** Whether a form drawn on the first page, such as a watermark overlay, uses cm inside BT ... ET. */
    static boolean transformsInsideText(byte[] pdf) throws IOException {
        // Only the first page's form XObjects are scanned; a form inside a form is not opened.
        try (PDDocument document = PDDocument.load(pdf)) {
            PDResources resources = document.getPage(0).getResources();
            for (COSName name : resources.getXObjectNames()) {
                if (resources.getXObject(name) instanceof PDFormXObject form) {
                    PDFStreamParser parser = new PDFStreamParser(form);
                    boolean inText = false;
                    for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
                        if (token instanceof Operator operator) {
                            // BT sets the flag, ET clears it, and every other operator keeps it.
                            inText = operator.getName().equals("BT") || inText && !operator.getName().equals("ET");
                            if (inText && operator.getName().equals("cm")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    static int pageCount(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    /** A minimal Word document holding one paragraph. */
    static byte[] docx(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Namespace prefix shared by the three parts below.
            String ns = "http://schemas.openxmlformats.org/";
            // Three parts: the content types, the package relationship that points to the main
            // document, and the document with one run of text.
            entry(zip, "[Content_Types].xml", "<Types xmlns=\"" + ns + "package/2006/content-types\">"
                + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                + "<Override PartName=\"/word/document.xml\" ContentType=\"application/"
                + "vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/></Types>");
            entry(zip, "_rels/.rels", "<Relationships xmlns=\"" + ns + "package/2006/relationships\">"
                + "<Relationship Id=\"rId1\" Type=\"" + ns + "officeDocument/2006/relationships/officeDocument\""
                + " Target=\"word/document.xml\"/></Relationships>");
            // text goes in unescaped, so it must not contain XML markup characters such as < or &.
            entry(zip, "word/document.xml", "<w:document xmlns:w=\"" + ns + "wordprocessingml/2006/main\">"
                + "<w:body><w:p><w:r><w:t>" + text + "</w:t></w:r></w:p></w:body></w:document>");
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String xml) throws IOException {
        // Each part is written as UTF-8 and its entry closed before the next one starts.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
