package com.ti.ccstudio.project.ui.internal.wizards.importexport.temp;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Archive helpers of the project import: tells tar from zip archives and keeps one open structure
 * provider per archive kind, so that scanning an archive and importing from it later read the same
 * open archive.
 */
@SuppressWarnings("restriction")
public class ArchiveFileManipulations {

    private static TarLeveledStructureProvider tarProviderCache;

    private static ZipLeveledStructureProvider zipProviderCache;

    private ArchiveFileManipulations() {
        // Static helpers only
    }

    /**
     * @return whether the file opens as a tar archive (gzip-compressed or not); the file is
     *         closed again
     */
    public static boolean isTarFile(String fileName) {
        return org.eclipse.ui.internal.wizards.datatransfer.ArchiveFileManipulations.isTarFile(fileName);
    }

    /**
     * @return whether the file opens as a zip archive; the file is closed again
     */
    public static boolean isZipFile(String fileName) {
        return org.eclipse.ui.internal.wizards.datatransfer.ArchiveFileManipulations.isZipFile(fileName);
    }

    /**
     * Returns the structure provider of the tar archive. The cached provider is reused when it
     * reads the same archive (the archive just opened is closed then); a provider of another
     * archive is closed and replaced.
     *
     * @param shell the shell for the error dialog when an archive cannot be closed
     */
    public static synchronized TarLeveledStructureProvider getTarStructureProvider(TarFile tarFile, Shell shell) {
        if (tarProviderCache == null) {
            tarProviderCache = new TarLeveledStructureProvider(tarFile);
        } else if (!tarProviderCache.getArchive().getName().equals(tarFile.getName())) {
            clearTarProvider(shell);
            tarProviderCache = new TarLeveledStructureProvider(tarFile);
        } else if (tarProviderCache.getArchive() != tarFile) {
            closeFile(tarFile, shell);
        }
        return tarProviderCache;
    }

    /**
     * Returns the structure provider of the zip archive, cached like
     * {@link #getTarStructureProvider(TarFile, Shell)}.
     */
    public static synchronized ZipLeveledStructureProvider getZipStructureProvider(ZipFile zipFile, Shell shell) {
        if (zipProviderCache == null) {
            zipProviderCache = new ZipLeveledStructureProvider(zipFile);
        } else if (!zipProviderCache.getZipFile().getName().equals(zipFile.getName())) {
            clearZipProvider(shell);
            zipProviderCache = new ZipLeveledStructureProvider(zipFile);
        } else if (zipProviderCache.getZipFile() != zipFile) {
            closeFile(zipFile, shell);
        }
        return zipProviderCache;
    }

    /**
     * Closes the cached archives and empties the cache.
     */
    public static synchronized void clearProviderCache(Shell shell) {
        clearTarProvider(shell);
        clearZipProvider(shell);
    }

    private static void clearTarProvider(Shell shell) {
        if (tarProviderCache != null) {
            closeFile(tarProviderCache.getArchive(), shell);
            tarProviderCache = null;
        }
    }

    private static void clearZipProvider(Shell shell) {
        if (zipProviderCache != null) {
            closeFile(zipProviderCache.getZipFile(), shell);
            zipProviderCache = null;
        }
    }

    private static boolean closeFile(Closeable file, Shell shell) {
        try {
            file.close();
        } catch (IOException e) {
            displayErrorDialog(shell);
            return false;
        }
        return true;
    }

    private static void displayErrorDialog(final Shell shell) {
        Display display = (shell != null && !shell.isDisposed()) ? shell.getDisplay() : Display.getDefault();
        display.syncExec(new Runnable() {
            @Override
            public void run() {
                MessageDialog.openError(shell, ProjectUIMessages.MessageBox_errorTitle,
                    ProjectUIMessages.projectImportPage_closeFileError);
            }
        });
    }
}
