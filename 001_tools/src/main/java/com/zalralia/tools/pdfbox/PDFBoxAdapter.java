/*
 * Provides static helpers over PDFBox and ImageIO that render PDF pages or read raster images,
 * shrink them to fit a box, zip every page of a PDF as PNGs, merge PDFs and stamp a text
 * watermark. Each image path ends in resizeImage, which takes its target size from
 * getScaledDimension. The watermark path builds a one-page overlay with createOverlay, which calls
 * addTransparency and then addWaterMark, and lays that overlay over every page of the input. The
 * only shared state is three static settings: the font size cap, the render DPI and the 1-based
 * page used for thumbnails.
 */
package com.zalralia.tools.pdfbox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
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
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

public class PDFBoxAdapter {

	/**
	 * Upper bound applied by getMaxFontSize, so short watermark texts are not drawn huge.
	 */
	private static int maxFontSize = 50;
	private static int dpi = 96;
	/**
	 * Stored 1-based, which is why pdfToThumb subtracts one before passing it to PDFRenderer's
	 * 0-based page index.
	 */
	private static int pageNoToConvert = 1;
	
	
	private PDFBoxAdapter() {
		
	}
	
	public static BufferedImage fileToThumb(String file, String ext, int width, int height) throws IOException{
		
		// The comparison is case-sensitive, so "TIF" or any other extension falls through to the
		// PDF path.
		if( "tif".equals(ext) || "tiff".equals(ext) || "psd".equals(ext) || "sgi".equals(ext) || "tga".equals(ext)){
			
			return imagesToThumb(file, width, height);
			
		}else{
			
			return pdfToThumb(file, width, height);
		}
	}

	public static BufferedImage pdfToThumb(String pdfFile, int width, int height) throws IOException{
		
		PDDocument document = null;
		try {
			document = PDDocument.load( new File(pdfFile));
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			// PDFRenderer scales by dpi/72, so a 612-point-wide page renders 816 pixels wide at 96
			// DPI before it is shrunk.
			BufferedImage image = pdfRenderer.renderImageWithDPI(pageNoToConvert - 1, dpi, ImageType.RGB);
			return resizeImage(image, width, height);
		} finally {
			if (document != null) {
				document.close();
			}
		}
	}

	public static boolean pdfToImages(String pdfFile, int width, int height, OutputStream out) throws IOException {
		
		PDDocument document = null;
		try {
			document = PDDocument.load( new File(pdfFile));
			
			int pageCount = document.getNumberOfPages();
			// An empty document returns false before any zip data is written to out.
			if(pageCount <= 0) return false;
			
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			
			ZipOutputStream zos = new ZipOutputStream(out);
			
			for(int p = 0; p < pageCount; p++){
				BufferedImage image = pdfRenderer.renderImageWithDPI(p, dpi, ImageType.RGB);
				// Entry names are 1-based: page1.png, page2.png and so on, in page order.
				ZipEntry entry = new ZipEntry("page"+(p+1)+".png");
				zos.putNextEntry(entry);
				ImageIO.write(resizeImage(image, width, height), "png", zos);
				zos.closeEntry();
			}
			
			// Closing the ZipOutputStream writes the zip's central directory and also closes the
			// caller's stream.
			zos.close();
			return true;
		} finally {
			if (document != null) {
				document.close();
			}
		}
	}

	public static BufferedImage imagesToThumb(String tifFile, int width, int height) throws IOException{
		
		BufferedImage image = ImageIO.read(new File(tifFile));
		return resizeImage(image, width, height);
	}
	
	public static boolean combinePDFs(String[] infiles, String outfile){
		
		try{
			PDFMergerUtility mergePdf = new PDFMergerUtility();
			mergePdf.setDestinationFileName(outfile);
			for (String infile : infiles) {
				mergePdf.addSource(infile);
			}
			// Buffers merge data in temporary files instead of main memory.
			mergePdf.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
			
			return true;
		}catch(Exception E){
			
			// Any failure is reported only as false and the exception is dropped.
			return false;
		}		
	}
	
	private static BufferedImage resizeImage(BufferedImage srcImage, int iWidth, int iHeight) {

		// Example: a 1000x500 source with a 200x200 box gives 200x100, and a 500x1000 source gives
		// 100x200.
		Dimension newDimension = getScaledDimension(srcImage.getWidth(), srcImage.getHeight(), iWidth, iHeight);
		int w = (int) newDimension.getWidth();
		int h = (int) newDimension.getHeight();
		// The BufferedImage constructor rejects TYPE_CUSTOM, so such sources are drawn into a 3-byte
		// BGR image instead.
		BufferedImage newimg = new BufferedImage(w, h, srcImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_3BYTE_BGR : srcImage.getType());
		Graphics2D g = newimg.createGraphics();
		// Src replaces destination pixels outright instead of blending with the blank new image.
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(srcImage, 0, 0, w, h, null);
		g.dispose();
		return newimg;
	}

	private static Dimension getScaledDimension(int original_width, int original_height, int resize_width, int resize_height) {

		int new_width = original_width;
		int new_height = original_height;
		// Images are only shrunk, never enlarged, and a bound of zero or less leaves that axis
		// unlimited.
		if( resize_width > 0 && original_width > resize_width){
			new_width = resize_width;
			new_height =  ((new_width * original_height) / original_width);
		}
		// Runs after the width step, so the height check uses the already reduced height and both
		// bounds end up honored.
		if( resize_height > 0 && new_height > resize_height){
			new_height = resize_height;
			new_width =  ((new_height * original_width) / original_height);
		}
		return new Dimension(new_width, new_height);
	}
	
	
	public static void watermarkPDF(String infile, String outfile, String text) throws IOException {
		
		try (PDDocument overlayDoc = createOverlay(text)) {
			try (PDDocument baseDoc = PDDocument.load(new File(infile))) {
				// Encrypted input is rejected with an IOException before any overlay work is done.
				if (baseDoc.isEncrypted()) {
					throw new IOException("Encrypted documents are not supported for this example");
				}
				Overlay overlay = new Overlay();
				// An empty guide sets no per-page overlays, so the all-pages overlay is applied to
				// every page.
				HashMap<Integer, String> overlayGuide = new HashMap<>();

				overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
				overlay.setInputPDF(baseDoc);
				overlay.setAllPagesOverlayPDF(overlayDoc);

				overlay.overlay(overlayGuide).save(outfile);
				baseDoc.close();
				overlayDoc.close();
			}
		}	
	}
	
	public static PDDocument createOverlay(String text) throws IOException {
		PDDocument document = new PDDocument();

		// A PDPage built this way gets PDFBox's default US Letter media box, and this size drives
		// the font size and the centering.
		PDPage page = new PDPage();
		document.addPage(page);

		PDFont font = PDType1Font.HELVETICA;
		PDPageContentStream contentStream = new PDPageContentStream(document, page);

		try {
			addTransparency(contentStream, page);
			
			addWaterMark(text, font, contentStream,  page);

			contentStream.close();
		}
		catch( IOException | RuntimeException e ) {
			// The caller never gets the document, so it is closed here.
			document.close();
			throw e;
		}
		return document;
	}

	private static void addTransparency(PDPageContentStream contentStream, PDPage page) throws IOException {
		PDResources resources = page.getResources();
		if (resources != null) {
			PDExtendedGraphicsState extendedGraphicsState = new PDExtendedGraphicsState();
			extendedGraphicsState.setNonStrokingAlphaConstant(0.5f);
			// If the page has no graphics state stored under that name, the new state is used, and
			// its fill alpha of 0.5 makes the gray text half transparent.
			PDExtendedGraphicsState graphicsState = resources.getExtGState(COSName.TRANSPARENCY);
			if (graphicsState == null) {
				graphicsState = extendedGraphicsState;
			}
			contentStream.setGraphicsStateParameters(graphicsState);
		}	
	}
	
	private static void addWaterMark(String text, PDFont font, PDPageContentStream content, PDPage page) throws IOException {
		
		// Sizes the font so the text spans about the page width, capped at maxFontSize.
		int fontSize = getMaxFontSize(text, font, (int) page.getMediaBox().getWidth());

		content.setNonStrokingColor(Color.LIGHT_GRAY);
		content.setFont(font, fontSize);
		// The transformation cannot change inside a text object, so the page is turned first.
		rotatePage(content, page);
		content.beginText();
		
		boolean pageIsLandscape = isLandscape(page);		
		Point2D.Float pageCenter = getCenter(page);
		Point2D.Float offset = new Point2D.Float(0, 0);
		
		// PDFBox string widths are in thousandths of a unit per point of font size, so dividing by
		// 1000 gives the width in points.
		float textWidth = font.getStringWidth(text) * fontSize / 1000;
		// For pages rotated 90 or 270 degrees, the text is turned a quarter turn and the
		// translation takes its x and y in swapped order.
		if (pageIsLandscape) {
			float x = pageCenter.x - textWidth / 2 + offset.x;
			float y = pageCenter.y - offset.y;
			content.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, y , x));
		}
		else {
			// With a zero offset the text starts at the page center, moved left by half its width
			// so that it is centered.
			float x = pageCenter.x - textWidth / 2 + offset.x;
			float y = pageCenter.y + offset.y;
			content.setTextMatrix(Matrix.getTranslateInstance(x, y));
		}

		content.showText(text);
		content.endText();
	}

	private static void rotatePage(PDPageContentStream content, PDPage page) throws IOException {

		PDRectangle cropBox = page.getCropBox();
		float x = (cropBox.getLowerLeftX() + cropBox.getUpperRightX()) / 2;
		float y = (cropBox.getLowerLeftY() + cropBox.getUpperRightY()) / 2;
		// Moving the crop box center to the origin, rotating 45 degrees and then moving back turns
		// the drawing about the crop box center.
		content.transform(Matrix.getTranslateInstance(x, y));
		content.transform(Matrix.getRotateInstance(Math.toRadians(45), 0, 0));
		content.transform(Matrix.getTranslateInstance(-x, -y));
	}
	
	// is text to be rotated?
	private static boolean isLandscape(PDPage page) {
		int rotation = page.getRotation();
		// Only these two rotations count as landscape, so 0, 180 and any other value are treated
		// as portrait.
		return rotation == 90 || rotation == 270;
	}
	
	private static Point2D.Float getCenter(PDPage page) {
		PDRectangle pageSize = page.getMediaBox();
		final boolean rotated = isLandscape(page);
		// Swaps the sides for rotated pages, so a portrait Letter page gives a center of (306,
		// 396).
		float x = rotated ? pageSize.getHeight() : pageSize.getWidth();
		float y = rotated ? pageSize.getWidth() : pageSize.getHeight();
		return new Point2D.Float(x / 2, y / 2);
	}

	private static int getMaxFontSize(String text, PDFont font , int pageWidth) {
		int fontsize = 36;
		try {
			// Example: on a 612-point page, text 20000 units wide gives size 30, while text 4000
			// units wide gives 153, which the cap lowers to 50; a width below 1 becomes 0, and the
			// resulting division by zero is caught, so the size stays 36.
			fontsize = (1000 * pageWidth) / (int) font.getStringWidth(text);
		} catch (Exception e) {
			// keep the default size
		}
		if (fontsize > maxFontSize) {
			fontsize = maxFontSize;
		}	
		return fontsize;
	}
	

}
