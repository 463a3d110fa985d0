/*
 * Converts one document to PDF by running soffice headless against a fresh temporary directory,
 * then moving the PDF it produced to the requested path. The only public method returns true on
 * success and false after logging a failure. Whenever the temporary directory was created, the
 * finally block walks it and deletes it along with whatever soffice left there.
 */
package com.zalralia.tools.libreoffice;

import com.zalralia.tools.FCDocConverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Converts documents to PDF with a headless soffice process.
 */
public class LibreOfficeAdapter {

	private LibreOfficeAdapter() {
		
	}
	
	public static boolean convertFile(String infile, String outfile) {
		
		Path tempDir = null;
		try {
			tempDir = Files.createTempDirectory("fcdocconverter_");
			File inFile = new File(infile).getCanonicalFile();
			// A private profile keeps this conversion apart from any other running office.
			ProcessBuilder pb = new ProcessBuilder("soffice", "--headless",
					"-env:UserInstallation=" + tempDir.resolve("profile").toUri(),
					"--convert-to", "pdf", "--outdir", tempDir.toString(), inFile.getPath());
			pb.redirectErrorStream(true);
			// Discarding the merged output leaves no pipe unread, which could otherwise fill up
			// and stall soffice before waitFor returns.
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			int exitCode = pb.start().waitFor();
			
			String name = inFile.getName();
			int dot = name.lastIndexOf('.');
			// soffice names its output after the input with the last extension swapped, so
			// report.v2.docx becomes report.v2.pdf, while a name whose only dot is its first
			// character, such as .notes, keeps the whole name and gets .pdf appended.
			File pdf = tempDir.resolve((dot > 0 ? name.substring(0, dot) : name) + ".pdf").toFile();
			if( exitCode != 0 || ! pdf.exists() ) {
				FCDocConverter.logger.severe("soffice did not convert " + infile + " (exit code " + exitCode + ")");
				return false;
			}
			Files.move(pdf.toPath(), new File(outfile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch( IOException | InterruptedException e ) {
			FCDocConverter.logger.severe("PDF conversion of " + infile + " failed: " + e);
			return false;
		}
		finally {
			if( tempDir != null ) {
				try( Stream<Path> paths = Files.walk(tempDir) ) {
					// Reverse order lists each entry before the directory that holds it, so files
					// are deleted before their directories.
					paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
				catch( IOException e ) {
					FCDocConverter.logger.warning("Unable to delete " + tempDir);
				}
			}
		}
	}
}
