package com.ti.ccstudio.project.ui.internal.wizards.importexport.temp;

/**
 * An import structure provider over an archive whose entries can be imported with leading path
 * segments stripped (the platform's interface of the same name, for the archive providers of this
 * package).
 */
public interface ILeveledImportStructureProvider
        extends org.eclipse.ui.internal.wizards.datatransfer.ILeveledImportStructureProvider {
    // All members come from the platform's interface: getRoot, setStrip, getStrip, closeArchive
    // and the IImportStructureProvider members.
}
