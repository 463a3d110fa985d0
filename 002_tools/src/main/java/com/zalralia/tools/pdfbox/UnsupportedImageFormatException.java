package com.zalralia.tools.pdfbox;

import java.io.IOException;

/**
 * An exception to signal that there is no plugin for processing the detected content.
 */
public class UnsupportedImageFormatException extends IOException
{
	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	public UnsupportedImageFormatException(String message)
    {
        super(message);
    }
}
