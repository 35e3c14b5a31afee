package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The plug-in's import wizard (File &gt; Import): it imports existing projects, project specs and
 * import specs from a folder or an archive through the {@link ProjectImportPage}.
 */
public class ImportCCSProjectWizard extends Wizard implements IImportWizard {

    private ProjectImportPage page_projectImport;

    public ImportCCSProjectWizard() {
        setNeedsProgressMonitor(true);
        // The page keeps its own section in the plug-in's settings, shared with the import page
        // of the new project wizard.
        setDialogSettings(ProjectUIPlugin.getDefault().getDialogSettings());
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle(ProjectUIMessages.importCCSProjectWizard_title);
        setDefaultPageImageDescriptor(ProjectUIPlugin.getImageDescriptor(ProjectUIImages.BAN__IMPORT_PROJ));
    }

    @Override
    public void addPages() {
        // The page has no project settings page here, so it imports without a device context.
        addPage(page_projectImport = new ProjectImportPage());
    }

    @Override
    public boolean performFinish() {
        return page_projectImport.createProjects();
    }
}
