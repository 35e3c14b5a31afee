package com.ti.ccstudio.project.ui.internal.wizards.importexport.temp;

/**
 * The import structure of a {@link TarFile}: its entries are the platform's tar entries, folders
 * included, and their paths can be stripped of leading segments.
 */
@SuppressWarnings("restriction")
public class TarLeveledStructureProvider
        extends org.eclipse.ui.internal.wizards.datatransfer.TarLeveledStructureProvider
        implements ILeveledImportStructureProvider {

    private final TarFile tarFile;

    public TarLeveledStructureProvider(TarFile tarFile) {
        super(tarFile.getPlatformTarFile());
        this.tarFile = tarFile;
    }

    /**
     * @return the archive this structure is read from
     */
    TarFile getArchive() {
        return tarFile;
    }
}
