/*
 * Static helpers over PDFBox and ImageIO that turn PDFs and raster images into size-bounded
 * thumbnails, render every PDF page into a ZIP of PNGs, merge PDFs, write a blank A4 PDF and stamp
 * text watermarks. Every raster path ends in resizeImage, which uses getScaledDimension to shrink
 * an image into a width/height box while keeping its aspect ratio. Watermarking loads the input,
 * builds a one-page overlay sized like its first page through createOverlay, and lays that overlay
 * in the foreground of every page. The overlay draws light-gray, partly transparent text turned
 * about the crop-box centre, either once or tiled; Arabic text first gets an embedded font and is
 * shaped and put into visual order. The private static fields are settings read by many methods
 * and are never reassigned in this class.
 */
package com.zalralia.tools.pdfbox;

import com.zalralia.tools.FCDocConverter;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

public class PDFBoxAdapter {
    /**
     * Upper bound in points for the computed watermark font size, applied before
     * fontSizeMultiplier, so a multiplier above 1 can still exceed it.
     */
    private static int maxFontSize = 50;
    /**
     * Render resolution for PDF pages; at 96 dpi a 595x842 pt A4 page renders to roughly 793x1123
     * pixels before resizing.
     */
    private static int dpi = 96;
    /**
     * One-based page number for thumbnails; pdfToThumb subtracts one because PDFRenderer page
     * indexes start at zero.
     */
    private static int pageNoToConvert = 1;
    /**
     * Degrees of rotation applied about the crop-box centre; positive angles turn counterclockwise
     * in PDF user space.
     */
    private static float rotationAngle = 45f;
    /**
     * Runs of ASCII letters, digits, underscore, at-sign, dot and caret that handleTextReordering
     * keeps in logical order, such as user names, e-mail addresses or numbers inside Arabic text.
     */
    private static final Pattern ltrChunkPattern = Pattern.compile("([a-zA-Z0-9_@.\\^]+)");

    /**
     * Private so the class, which has only static members, is never instantiated.
     */
    private PDFBoxAdapter() {
    }

    /**
     * Picks the decoder from ext alone, compared case-sensitively: the five listed raster
     * extensions go through ImageIO, and anything else, including null or "TIF", is parsed as a
     * PDF and will fail there if the stream is not one.
     */
    public static BufferedImage fileToThumb(InputStream file, String ext, int width, int height) throws IOException {
        if ("tif".equals(ext) || "tiff".equals(ext) ||
                "psd".equals(ext) || "sgi".equals(ext) ||
                "tga".equals(ext)
        ) {
            return imagesToThumb(file, width, height);
        }
        return pdfToThumb(file, width, height);
    }

    /**
     * Renders only the page chosen by pageNoToConvert (the first) at dpi in RGB, then shrinks it
     * into the box; the temp-file-only memory setting keeps parsed data off the heap, and the
     * finally block closes the document even when loading or rendering throws.
     */
    public static BufferedImage pdfToThumb(InputStream pdfFile, int width, int height) throws IOException {
        PDDocument document = null;
        try {
            document = PDDocument.load(pdfFile, MemoryUsageSetting.setupTempFileOnly());
            PDFRenderer renderer = new PDFRenderer(document);
            BufferedImage image = renderer.renderImageWithDPI(pageNoToConvert - 1, dpi, ImageType.RGB);
            return resizeImage(image, width, height);
        } finally {
            if (document != null) {
                document.close();
            }
        }
    }

    /**
     * Returns false without writing anything when the PDF has no pages; otherwise every page
     * becomes an entry named page1.png, page2.png and so on, each fitted into width x height.
     */
    public static boolean pdfToImages(InputStream pdfFile, int width, int height, OutputStream out) throws IOException {
        PDDocument document = null;
        try {
            document = PDDocument.load(pdfFile, MemoryUsageSetting.setupTempFileOnly());
            int pageCount = document.getNumberOfPages();
            if (pageCount <= 0) {
                return false;
            }

            PDFRenderer renderer = new PDFRenderer(document);

            // Create the zip output stream
            ZipOutputStream zos = new ZipOutputStream(out);

            for (int index = 0; index < pageCount; index++) {
                // Render the page image
                BufferedImage image = renderer.renderImageWithDPI(index, dpi, ImageType.RGB);

                // Add the image as a ZIP entry
                ZipEntry entry = new ZipEntry("page" + (index + 1) + ".png");
                // Each entry must be opened before ImageIO writes into zos and closed afterwards,
                // otherwise consecutive page images would run into one entry.
                zos.putNextEntry(entry);

                // Write the image, fitted into width x height, to the zip entry stream
                ImageIO.write(resizeImage(image, width, height), "png", zos);
                zos.closeEntry();
            }

            // Finish writing the ZIP file
            zos.finish();

            return true;
        } finally {
            if (document != null) {
                document.close();
            }
        }
    }

    /**
     * ImageIO.read returns null rather than throwing when no installed reader recognises the
     * bytes, which is turned into UnsupportedImageFormatException, an IOException subtype.
     */
    public static BufferedImage imagesToThumb(InputStream tifFile, int width, int height) throws IOException {

        BufferedImage image = ImageIO.read(tifFile);
        // Throw an exception if there are no reader plugins
        if (image == null) {
            throw new UnsupportedImageFormatException("No ImageIO reader available for " + tifFile);
        }

        // Generate a thumbnail and return it
        return resizeImage(image, width, height);
    }

    /**
     * Pages are merged in list order; any exception, including an unreadable source, is logged and
     * reported as false instead of thrown, so out may hold partial output on failure.
     */
    public static boolean combinePDFs(List<InputStream> ins, OutputStream out) {
        try {
            // Create the PDFMergerUtility object
            PDFMergerUtility mergePdf = new PDFMergerUtility();

            // Set the destination stream
            mergePdf.setDestinationStream(out);

            // Add each input stream (each representing a PDF file)
            for (InputStream in : ins) {
                mergePdf.addSource(in);
            }

            // Merge the documents with temp file only memory usage setting
            mergePdf.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());

            return true;
        } catch (Exception e) {
            FCDocConverter.logger.severe("combinePDFs failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The result is never larger than the source, because getScaledDimension only scales down.
     */
    private static BufferedImage resizeImage(BufferedImage srcImage, int width, int height) {
        // compute the new image size (as Dimension)
        Dimension newDimension = getScaledDimension(srcImage.getWidth(), srcImage.getHeight(), width, height);
        int w = (int) newDimension.getWidth();
        int h = (int) newDimension.getHeight();

        // create new image; custom-typed sources fall back to 3-byte BGR
        BufferedImage newimg = new BufferedImage(w, h, srcImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_3BYTE_BGR : srcImage.getType());
        Graphics2D g = newimg.createGraphics();

        // scale the original image into the scaled image
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // and resize the source image to new image
        g.drawImage(srcImage, 0, 0, w, h, null);
        g.dispose();

        return newimg;

    }

    /**
     * Fits the size inside the box in two passes with integer division, so results truncate; a
     * bound of zero or less leaves that axis unconstrained. Example: 2000x1000 into 500x400 gives
     * width 500 and height 500*1000/2000 = 250, which fits, so 500x250. For 1000x2000 into 500x400
     * the first pass gives 500x1000; 1000 exceeds 400, so height becomes 400 and width
     * 400*1000/2000 = 200, giving 200x400.
     */
    private static Dimension getScaledDimension(int original_width, int original_height, int resize_width, int resize_height) {

        int new_width = original_width;
        int new_height = original_height;

        // first check if we need to scale width
        if (resize_width > 0 && original_width > resize_width) {
            //scale width to fit
            new_width = resize_width;
            //scale height to maintain aspect ratio
            new_height = (new_width * original_height) / original_width;
        }

        // then check if we need to scale even with the new height
        if (resize_height > 0 && new_height > resize_height) {
            //scale height to fit instead
            new_height = resize_height;
            //scale width to maintain aspect ratio
            new_width = (new_height * original_width) / original_height;
        }

        return new Dimension(new_width, new_height);
    }


    /**
     * Encrypted input is rejected before any overlay is built; both documents are closed by
     * try-with-resources after the merged result has been saved to out.
     */
    public static void watermarkPDF(InputStream in, OutputStream out, String text, String template, float fontSizeMultiplier, float opacity) throws IOException {
        try (PDDocument baseDoc = PDDocument.load(in, MemoryUsageSetting.setupTempFileOnly())) {
            if (baseDoc.isEncrypted()) {
                throw new IOException("Encrypted documents are not supported for watermarking");
            }
            // The overlay is sized from the base document's first page and reused for every page,
            // so pages of other sizes get the same overlay geometry.
            try (PDDocument overlayDoc = createOverlay(text, template, fontSizeMultiplier, opacity, baseDoc)) {
                Overlay overlay = new Overlay();
                // An empty guide means no page gets a page-specific overlay; the all-pages overlay
                // set below applies everywhere.
                HashMap<Integer,String > overlayGuide = new HashMap<>();
                overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
                overlay.setInputPDF(baseDoc);
                overlay.setAllPagesOverlayPDF(overlayDoc);
                overlay.overlay(overlayGuide).save(out);
            }
        }
    }
    /**
     * Convenience overload on file paths; both streams are closed after the stream version returns
     * or throws, and the output file is created or truncated even if watermarking then fails.
     */
    public static void watermarkPDF(String infile, String outfile, String text, String template, float fontSizeMultiplier, float opacity) throws IOException {
        try (InputStream in = new FileInputStream(infile);
             OutputStream out = new FileOutputStream(outfile)) {
            watermarkPDF(in, out, text, template, fontSizeMultiplier, opacity);
        }
    }
    /**
     * Requires baseDoc to have at least one page, since get(0) reads its first page. The returned
     * document is owned by the caller, who must close it.
     */
    public static PDDocument createOverlay(String text, String template, float fontSizeMultiplier, float opacity, PDDocument baseDoc) throws IOException {
        // Create the overlay document
        PDDocument document = new PDDocument();

        PDPage baseDocFirstPage = baseDoc.getDocumentCatalog().getPages().get(0);
        PDPage page = new PDPage(baseDocFirstPage.getMediaBox());

        document.addPage(page);
        // The font must be chosen before drawing because Arabic text needs the embedded Type 0
        // font, which is loaded into this overlay document.
        PDFont font = loadFont(document, text);
        // Append the contentStream to add watermark
        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        // Transparency is set before the text is drawn so the fill alpha applies to every glyph
        // shown afterwards.
        addTransparency(contentStream, page, opacity);
        if ("multiline".equals(template)) {
            addMultilineWaterMark(text, font, contentStream, page, fontSizeMultiplier);
        } else {
            addWaterMark(text, font, contentStream, page, fontSizeMultiplier);
        }
        // The stream must be closed before saving, or its drawing operators are not written into
        // the page.
        contentStream.close();

        // Save to a temporary file and load it back as the overlay document
        File tempFile = File.createTempFile("watermark", ".pdf");
        document.save(tempFile);
        document.close();
        document = PDDocument.load(tempFile);
        tempFile.delete();

        return document;
    }
    /**
     * Sets only the non-stroking alpha, which is what filled text uses. If the page resources
     * already hold a graphics state named by COSName.TRANSPARENCY, that state is applied instead
     * and opacity is ignored.
     */
    private static void addTransparency(PDPageContentStream contentStream, PDPage page, float opacity) throws IOException {
        PDResources resources = page.getResources();
        if (resources != null) {
            PDExtendedGraphicsState extendedGraphicsState = new PDExtendedGraphicsState();
            extendedGraphicsState.setNonStrokingAlphaConstant(opacity);
            PDExtendedGraphicsState graphicsState = resources.getExtGState(COSName.TRANSPARENCY);
            if (graphicsState == null) {
                graphicsState = extendedGraphicsState;
            }
            contentStream.setGraphicsStateParameters(graphicsState);
        }
    }
    private static void addWaterMark(String text, PDFont font, PDPageContentStream content, PDPage page, float fontSizeMultiplier) throws IOException {
        // The size is truncated to whole points after the multiplier. Example: a text width of
        // 5000 font units on a 595 pt page gives 1000*595/5000 = 119, capped to 50, and with
        // multiplier 0.5 becomes 25.
        int fontSize = (int) (getMaxFontSize(text, font, (int) page.getMediaBox().getWidth()) * fontSizeMultiplier);
        content.setNonStrokingColor(Color.LIGHT_GRAY);
        content.setFont(font, fontSize);
        // Rotates the current transformation by rotationAngle about the crop-box centre, which
        // turns the watermark diagonal. Centering below uses the media box. The transformation
        // cannot change inside a text object, so this comes before beginText.
        rotatePage(content, page);
        content.beginText();
        boolean pageIsLandscape = isLandscape(page);
        Point2D.Float pageCenter = getCenter(page);
        Point2D.Float offset = new Point2D.Float(0, 0);

        // Handle Arabic text selectively
        String reorderedText = text;
        if (hasArabicCharacters(text)) {
            reorderedText = handleTextReordering(text);
        }

        // Logs the original and the reordered string at info level on every call.
        FCDocConverter.logger.info("text " + text);
        FCDocConverter.logger.info("reorderedText " + reorderedText);

        // getStringWidth returns thousandths of an em, so multiplying by fontSize and dividing by
        // 1000 gives points: 5000 units at 25 pt is 125 pt.
        float textWidth = font.getStringWidth(reorderedText) * fontSize / 1000f;
        if (pageIsLandscape) {
            float textX = pageCenter.x - (textWidth / 2) + offset.x;
            float textY = pageCenter.y - offset.y;
            // For pages rotated 90 or 270 degrees the text is turned a further quarter turn and
            // its position is given with the x and y values swapped to match the rotated page.
            content.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, textY, textX));
        } else {
            float textX = pageCenter.x - (textWidth / 2) + offset.x;
            float textY = pageCenter.y + offset.y;
            // Starts the text at half its width left of centre with the baseline on the centre, so
            // the string is horizontally centred on the page centre.
            content.setTextMatrix(Matrix.getTranslateInstance(textX, textY));
        }

        content.showText(reorderedText);
        content.endText();
    }

    /**
     * Translating to the crop-box centre, rotating, then translating back makes the rotation pivot
     * on that centre rather than the page origin, and the change stays in effect for the rest of
     * the stream unless wrapped in save/restore.
     */
    private static void rotatePage(PDPageContentStream content, PDPage page) throws IOException {
        PDRectangle cropBox = page.getCropBox();
        float tx = (cropBox.getLowerLeftX() + cropBox.getUpperRightX()) / 2f;
        float ty = (cropBox.getLowerLeftY() + cropBox.getUpperRightY()) / 2f;

        content.transform(Matrix.getTranslateInstance(tx, ty));
        content.transform(Matrix.getRotateInstance(Math.toRadians(rotationAngle), 0, 0));
        content.transform(Matrix.getTranslateInstance(-tx, -ty));
    }
    /**
     * Only a /Rotate of 90 or 270 counts; 0 and 180 keep the media box's width and height.
     */
    private static boolean isLandscape(PDPage page) {
        int rotation = page.getRotation();
        return rotation == 90 || rotation == 270;
    }

    /**
     * Swaps width and height for quarter-turned pages so the centre is given in the orientation
     * the page is viewed in.
     */
    private static Point2D.Float getCenter(PDPage page) {
        PDRectangle pageSize = page.getMediaBox();
        boolean rotated = isLandscape(page);
        float pageWidth;
        float pageHeight;
        if (rotated) {
            pageWidth = pageSize.getHeight();
            pageHeight = pageSize.getWidth();
        } else {
            pageWidth = pageSize.getWidth();
            pageHeight = pageSize.getHeight();
        }
        return new Point2D.Float(pageWidth / 2, pageHeight / 2);
    }
    /**
     * If getStringWidth throws, for example for a character the font cannot encode, or returns
     * under 1 so the integer division divides by zero, the caught exception leaves the 36 pt
     * default. Results above maxFontSize are clamped to it.
     */
    private static int getMaxFontSize(String text, PDFont font, int pageWidth) {
        // Start at 36pt if the text width can't be used
        int fontsize = 36;
        try {
            // Font size = (box width (1000) * page width) / text width
            fontsize = (1000 * pageWidth) / (int) font.getStringWidth(text);
        } catch (Exception e) {
            // just incase
        }
        if (fontsize > maxFontSize) {
            fontsize = maxFontSize;
        }
        return fontsize;
    }
    /**
     * Tiles the text in a staggered grid large enough to cover the page after rotation. For an A4
     * portrait page at 45 degrees both effective dimensions are (595+842)*0.7071, about 1016 pt;
     * at 25 pt with 125 pt text, horizontal spacing is 137.5 and line height 75, giving
     * ceil(7.39)+2 = 10 columns and ceil(13.55)+2 = 16 rows, 160 strings in all.
     */
    public static void addMultilineWaterMark(String text, PDFont font, PDPageContentStream content, PDPage page, float fontSizeMultiplier) throws IOException {
        int fontSize = (int) (getMaxFontSize(text, font, (int) page.getMediaBox().getWidth()) * fontSizeMultiplier);
        content.setNonStrokingColor(Color.LIGHT_GRAY);
        content.setFont(font, fontSize);

        boolean pageIsLandscape = isLandscape(page);
        Point2D.Float pageCenter = getCenter(page);

        // Handle Arabic text selectively
        String reorderedText = text;
        if (hasArabicCharacters(text)) {
            reorderedText = handleTextReordering(text);
        }

        float textWidth = font.getStringWidth(reorderedText) * fontSize / 1000f;
        float lineHeight = fontSize * 3.0f;
        float horizontalSpacing = textWidth * 1.1f;

        // Apply rotation to the content stream
        content.saveGraphicsState();
        rotatePage(content, page);

        // Computing dimensions after rotation
        PDRectangle mediaBox = page.getMediaBox();
        float pageWidth = pageIsLandscape ? mediaBox.getHeight() : mediaBox.getWidth();
        float pageHeight = pageIsLandscape ? mediaBox.getWidth() : mediaBox.getHeight();

        float rotationRadians = (float) Math.toRadians(rotationAngle);
        float cosRotation = (float) Math.abs(Math.cos(rotationRadians));
        float sinRotation = (float) Math.abs(Math.sin(rotationRadians));
        // Width and height of the rotated page's bounding box, so the grid still reaches the
        // corners that rotation swings outward.
        float effectiveWidth = pageWidth * cosRotation + pageHeight * sinRotation;
        float effectiveHeight = pageWidth * sinRotation + pageHeight * cosRotation;
        // Two extra columns and rows pad the grid so the half-spacing stagger and the centring do
        // not leave bare strips at the edges.
        int horizontalLines = (int) Math.ceil(effectiveWidth / horizontalSpacing) + 2;
        int verticalLines = (int) Math.ceil(effectiveHeight / lineHeight) + 2;

        for (int j = 0; j < horizontalLines; j++) {
            // Calculate the horizontal offset of each column across the page
            float xOffset = (j - (horizontalLines - 1) / 2.0f) * horizontalSpacing;

            for (int i = 0; i < verticalLines; i++) {
                // Begin a new text line
                content.beginText();

                // Calculate the vertical position for each row
                float yOffset = (i - (verticalLines - 1) / 2.0f) * lineHeight;

                // Odd rows are shifted by half the spacing to stagger them
                float rowOffset = (i % 2 == 1) ? horizontalSpacing / 2 : 0;

                float finalXOffset = xOffset + rowOffset;

                if (pageIsLandscape) {
                    float textX = pageCenter.x - (textWidth / 2) + finalXOffset;
                    float textY = pageCenter.y - yOffset;
                    content.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, textY, textX));
                } else {
                    float textX = pageCenter.x - (textWidth / 2) + finalXOffset;
                    float textY = pageCenter.y + yOffset;
                    content.setTextMatrix(Matrix.getTranslateInstance(textX, textY));
                }

                // Show the rotated text
                content.showText(reorderedText);
                // Each tile is its own text object, so setTextMatrix places every string
                // absolutely instead of relative to the previous one.
                content.endText();
            }
        }
        content.restoreGraphicsState();
    }

    /**
     * Keeps each ASCII run from ltrChunkPattern in logical order with a space added on each side,
     * and sends every gap between runs, and the tail, through processRTLChunk. For an Arabic run,
     * then "id_7", then another Arabic run, the result is the first run reordered, " id_7 ", then
     * the second run reordered; the chunks themselves are not reordered against each other.
     */
    public static String handleTextReordering(String text) {
        // Left-to-right chunks include @ and other special characters
        Matcher matcher = ltrChunkPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        int last = 0;

        while (matcher.find()) {
            // Handle Arabic text before English chunk
            String arabicChunk = text.substring(last, matcher.start());
            sb.append(processRTLChunk(arabicChunk));

            // Add the English chunk as is
            sb.append(" ").append(matcher.group(1)).append(" ");
            last = matcher.end();
        }

        // Handle remaining text
        sb.append(processRTLChunk(text.substring(last)));
        return sb.toString();
    }

    /**
     * Empty or whitespace-only chunks are returned unchanged. showText lays glyphs left to right
     * in string order, so Arabic letters are first converted to their contextual presentation
     * forms and then placed in visual order.
     */
    private static String processRTLChunk(String chunk) {
        if (chunk == null || chunk.isEmpty() || chunk.trim().isEmpty()) {
            return chunk;
        }

        try {
            ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shaped = shaping.shape(chunk);

            // The default right-to-left direction applies when the chunk has no strong directional
            // character; DO_MIRRORING swaps paired characters such as parentheses to suit the
            // reversed order.
            Bidi bidi = new Bidi(shaped, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException ase) {
            // On a shaping failure the chunk is used unshaped and in logical order rather than
            // aborting the watermark.
            return chunk;
        }
    }
    private static boolean hasArabicCharacters(String text) {
        // True when at least one character lies in the basic Arabic block U+0600 to U+06FF; it
        // decides both the font choice and whether reordering happens.
        return text.matches(".*[\u0600-\u06FF].*");
    }

    /**
     * Text without Arabic characters uses the standard Helvetica font, which needs no embedding.
     * Arabic text loads the bundled TrueType font from the classpath and embeds it in pdDocument;
     * if the resource is missing or fails to load, the error is logged and Helvetica is returned.
     */
    private static PDFont loadFont(PDDocument pdDocument, String text) {
        PDFont font = PDType1Font.HELVETICA;
        if (!hasArabicCharacters(text)) {
            return font;
        }
        try {
            // Use resource path within the jar to load the font
            InputStream fontStream = PDFBoxAdapter.class.getClassLoader().getResourceAsStream("fonts/NotoSansArabic.ttf");
            if (fontStream == null) {
                throw new IOException("Font NotoSansArabic.ttf not found in classpath");
            }
            font = PDType0Font.load(pdDocument, fontStream);
            fontStream.close(); // Close the stream after loading the font
        } catch (IOException e) {
            FCDocConverter.logger.severe("[Watermark]: Error loading font: " + e.getMessage());
        }
        return font;
    }

    /**
     * Writes a single A4 page, creating or overwriting outputPath; the document is closed by
     * try-with-resources even if saving fails.
     */
    public static void createBlankPDF(String outputPath) throws IOException {
        try (PDDocument document = new PDDocument()) {
            // Create a page with a standard A4 size.
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);

            // Open a content stream on the page.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                // Set the fill color to white.
                contentStream.setNonStrokingColor(Color.WHITE);

                // Fill a 1x1 white rectangle in the corner of the page.
                contentStream.addRect(0, 0, 1, 1);
                // A 1x1 white square at the origin gives the page a non-empty content stream while
                // it still looks blank.
                contentStream.fill();
            }

            // save the document.
            document.save(outputPath);
        }
    }

}
