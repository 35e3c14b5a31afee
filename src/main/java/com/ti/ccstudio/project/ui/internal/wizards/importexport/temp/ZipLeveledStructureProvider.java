package com.ti.ccstudio.project.ui.internal.wizards.importexport.temp;

import java.util.zip.ZipFile;

/**
 * The import structure of a zip archive: its entries are {@link java.util.zip.ZipEntry} objects,
 * folders included, and their paths can be stripped of leading segments.
 */
@SuppressWarnings("restriction")
public class ZipLeveledStructureProvider
        extends org.eclipse.ui.internal.wizards.datatransfer.ZipLeveledStructureProvider
        implements ILeveledImportStructureProvider {

    public ZipLeveledStructureProvider(ZipFile zipFile) {
        super(zipFile);
    }
}
