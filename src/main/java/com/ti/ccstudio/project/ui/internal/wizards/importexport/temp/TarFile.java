package com.ti.ccstudio.project.ui.internal.wizards.importexport.temp;

import java.io.Closeable;
import java.io.IOException;

/**
 * A tar archive opened for import (optionally gzip-compressed). It reads the archive through the
 * platform's tar reader and reports a file that is not a tar archive with this package's
 * {@link TarException}.
 */
@SuppressWarnings("restriction")
public class TarFile implements Closeable {

    private final org.eclipse.ui.internal.wizards.datatransfer.TarFile tarFile;

    /**
     * Opens the archive.
     *
     * @throws TarException if the file is not a tar archive
     * @throws IOException if the file cannot be read
     */
    public TarFile(String fileName) throws TarException, IOException {
        try {
            this.tarFile = new org.eclipse.ui.internal.wizards.datatransfer.TarFile(fileName);
        } catch (org.eclipse.ui.internal.wizards.datatransfer.TarException e) {
            throw new TarException(e.getMessage(), e);
        }
    }

    /**
     * @return the path of the archive file
     */
    public String getName() {
        return tarFile.getName();
    }

    /**
     * Closes the archive.
     */
    @Override
    public void close() throws IOException {
        tarFile.close();
    }

    /**
     * @return the platform's reader of this archive
     */
    org.eclipse.ui.internal.wizards.datatransfer.TarFile getPlatformTarFile() {
        return tarFile;
    }
}
