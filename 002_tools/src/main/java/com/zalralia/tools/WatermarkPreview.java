/*
 * Writes a watermarked copy of input.pdf in the working directory to output.pdf through
 * PDFBoxAdapter, first creating a blank input.pdf if none exists, using a right-to-left text
 * containing a ^USERNAME^ placeholder.
 */
package com.zalralia.tools;

import com.zalralia.tools.pdfbox.PDFBoxAdapter;

import java.io.File;
import java.io.IOException;

public class WatermarkPreview {
    public static void main(String[] args) throws IOException {

        String inputPath = "input.pdf";
        String outPath = "output.pdf";
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            PDFBoxAdapter.createBlankPDF(inputPath);
        }

        FCDocConverter.initializelogging();
        String watermarkText = "Viewed by Admin";
        watermarkText = "وأنت ^USERNAME^ تمت مشاهدته بواسطة";

        PDFBoxAdapter.watermarkPDF(inputPath, outPath, watermarkText, "default", 1.0f, 0.5f);

    }
}
