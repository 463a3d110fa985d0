package com.zalralia.tools.logger;

import java.util.logging.Formatter;
import java.util.logging.SimpleFormatter;

/**
 * Logging helpers shared by the converter's entry points.
 */
public final class LoggerUtils {

    private LoggerUtils() {
    }

    /**
     * Formatter for converter.log: one timestamped record per entry.
     */
    public static Formatter getFormatter() {
        return new SimpleFormatter();
    }
}
