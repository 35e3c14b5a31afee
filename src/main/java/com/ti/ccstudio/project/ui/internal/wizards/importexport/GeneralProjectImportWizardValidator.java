package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;

import java.lang.reflect.Field;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;

/**
 * Watches the platform's general "Existing Projects into Workspace" import page: when projects of
 * the IDE (projects with the IDE's project nature) are checked there, the page shows
 * {@link ProjectUIMessages#generalProjectImportWizardValidator_msg} and cannot finish; the
 * plug-in's own import wizard imports them instead.
 */
@SuppressWarnings("restriction")
public class GeneralProjectImportWizardValidator {

    public static final GeneralProjectImportWizardValidator INSTANCE = new GeneralProjectImportWizardValidator();

    /** The project nature of the IDE's projects. */
    private static final String CCS_NATURE_ID = "com.ti.ccstudio.core.ccsnature"; //$NON-NLS-1$

    /** Shell data key marking a wizard dialog as watched. */
    private static final String DATA__IS_WATCHED = "CCS.IMPORT_VALIDATOR_WATCHED"; //$NON-NLS-1$

    /** Control data key marking an import page's project list as watched. */
    private static final String DATA__IS_HOOKED = "CCS.IMPORT_VALIDATOR_HOOKED"; //$NON-NLS-1$

    private boolean isInitialized;

    /** The description field of the import page's project records, found once. */
    private Field fDescription;

    private boolean isDescriptionFieldMissing;

    private GeneralProjectImportWizardValidator() {
        // Use INSTANCE
    }

    /**
     * Starts watching the shells of the workbench; idempotent, callable from any thread.
     */
    public synchronized void initialize() {
        if (isInitialized) {
            return;
        }
        isInitialized = true;

        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                Display.getCurrent().addFilter(SWT.Activate, new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        if (event.widget instanceof Shell) {
                            try {
                                watchShell((Shell) event.widget);
                            } catch (RuntimeException e) {
                                ProjectUIPlugin.log(e);
                            }
                        }
                    }
                });
            }
        });
    }

    private void watchShell(Shell shell) {
        if (!(shell.getData() instanceof WizardDialog) || shell.getData(DATA__IS_WATCHED) == Boolean.TRUE) {
            return;
        }
        shell.setData(DATA__IS_WATCHED, Boolean.TRUE);

        WizardDialog dialog = (WizardDialog) shell.getData();
        // The import page is a page of a wizard chosen inside the dialog, so it shows up later.
        dialog.addPageChangedListener(new IPageChangedListener() {
            @Override
            public void pageChanged(PageChangedEvent event) {
                if (event.getSelectedPage() instanceof WizardProjectsImportPage) {
                    watchPage((WizardProjectsImportPage) event.getSelectedPage());
                }
            }
        });
        if (dialog.getCurrentPage() instanceof WizardProjectsImportPage) {
            watchPage((WizardProjectsImportPage) dialog.getCurrentPage());
        }
    }

    private void watchPage(final WizardProjectsImportPage page) {
        final CheckboxTreeViewer projectsList = page.getProjectsList();
        if (projectsList == null) {
            return;
        }
        Control control = projectsList.getControl();
        if (control.isDisposed() || control.getData(DATA__IS_HOOKED) == Boolean.TRUE) {
            return;
        }
        control.setData(DATA__IS_HOOKED, Boolean.TRUE);

        projectsList.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                validate(page);
            }
        });
        // A new search refills and checks the list without check events; it is repainted then.
        control.addListener(SWT.Paint, new Listener() {
            @Override
            public void handleEvent(Event event) {
                validate(page);
            }
        });
        validate(page);
    }

    private void validate(WizardProjectsImportPage page) {
        if (page.getControl() == null || page.getControl().isDisposed()) {
            return;
        }

        boolean hasIDEProjects = false;
        for (Object element : page.getProjectsList().getCheckedElements()) {
            if (isIDEProject(element)) {
                hasIDEProjects = true;
                break;
            }
        }

        String msg = ProjectUIMessages.generalProjectImportWizardValidator_msg;
        if (hasIDEProjects) {
            if (!msg.equals(page.getErrorMessage())) {
                page.setErrorMessage(msg);
            }
            if (page.isPageComplete()) {
                page.setPageComplete(false);
            }
        } else if (msg.equals(page.getErrorMessage())) {
            page.setErrorMessage(null);
            // The page's own rule: complete when a project is checked.
            page.setPageComplete(page.getProjectsList().getCheckedElements().length > 0);
        }
    }

    /**
     * @return whether the record of the import page describes a project of the IDE
     */
    private boolean isIDEProject(Object record) {
        if (!(record instanceof WizardProjectsImportPage.ProjectRecord)) {
            return false;
        }
        IProjectDescription description = getDescription((WizardProjectsImportPage.ProjectRecord) record);
        return description != null && description.hasNature(CCS_NATURE_ID);
    }

    private synchronized IProjectDescription getDescription(WizardProjectsImportPage.ProjectRecord record) {
        if (isDescriptionFieldMissing) {
            return null;
        }
        try {
            if (fDescription == null) {
                fDescription = WizardProjectsImportPage.ProjectRecord.class.getDeclaredField("description"); //$NON-NLS-1$
                fDescription.setAccessible(true);
            }
            return (IProjectDescription) fDescription.get(record);
        } catch (Exception e) {
            // A platform without the field: nothing is validated from now on.
            isDescriptionFieldMissing = true;
            ProjectUIPlugin.log(e);
            return null;
        }
    }
}
