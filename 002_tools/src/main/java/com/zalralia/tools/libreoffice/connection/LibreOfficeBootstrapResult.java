/*
 * Holds the UNO component context, the started process and the pipe name from a LibreOffice
 * bootstrap, all set once by the constructor and only read afterwards.
 */
package com.zalralia.tools.libreoffice.connection;

import com.sun.star.uno.XComponentContext;

/**
 * Result of bootstrapping LibreOffice
 */
public class LibreOfficeBootstrapResult {
    private final XComponentContext context;
    private final Process process;
    private final String pipeName;
    
    public LibreOfficeBootstrapResult(XComponentContext context, Process process, String pipeName) {
        this.context = context;
        this.process = process;
        this.pipeName = pipeName;
    }
    
    public XComponentContext getContext() {
        return context;
    }
    
    public Process getProcess() {
        return process;
    }
    
    public String getPipeName() {
        return pipeName;
    }
    
    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running, so
     * check that it has ended before calling this.
     */
    public int getProcessExitValue() {
        return process.exitValue();
    }
}
