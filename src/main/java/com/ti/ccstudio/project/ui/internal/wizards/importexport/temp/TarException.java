package com.ti.ccstudio.project.ui.internal.wizards.importexport.temp;

/**
 * Thrown when a file is not a valid tar archive.
 */
public class TarException extends Exception {

    private static final long serialVersionUID = 1L;

    public TarException(String message) {
        super(message);
    }

    public TarException(String message, Throwable cause) {
        super(message, cause);
    }
}
