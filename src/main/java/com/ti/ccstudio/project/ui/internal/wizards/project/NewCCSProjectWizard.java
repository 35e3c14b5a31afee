/*
 * Runs an Eclipse new-project wizard whose single added page, ProjectSettingsPage, reaches a
 * template-settings page and a project-import page through its own next-page logic. Finishing
 * either hands off to the import page, or builds one CCS project per selected device inside one
 * workspace operation and collects problems on a shared callback. An error-severity summary
 * removes the projects named for the selected devices from the workspace and keeps the wizard
 * open. The createdProject field is written inside the operation and read afterwards to reveal the
 * result.
 */
package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

@SuppressWarnings("restriction")
public class NewCCSProjectWizard extends Wizard implements INewWizard, IExecutableExtension {

    private IWorkbench workbench;
    private IConfigurationElement configurationElement;

    private ProjectSettingsPage page_ProjectSettings;
    private final CCSProjectCreationCommand cmd;
    private IProject createdProject;

    /**
     * Default path with no initial command; ProjectSettingsPage then also shows the
     * resource-explorer and import-wizard links.
     */
    public NewCCSProjectWizard() {
        this(null);
    }

    /**
     * A non-null command pre-populates the settings page and is cloned for its own device when
     * projects are built.
     */
    public NewCCSProjectWizard(CCSProjectCreationCommand cmd) {
        this.cmd = cmd;

        // Shows Back and Next even though only one page is added here, so the settings page can
        // lead on to its child pages.
        setForcePreviousAndNextButtons(true);
        setNeedsProgressMonitor(true);

        // Must be set before addPages, because addPage hands the wizard to the page and the page
        // reads its settings section from these dialog settings.
        setDialogSettings(ProjectUIPlugin.getDefault().getDialogSettings());
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.workbench = workbench;

        setWindowTitle(ProjectUIMessages.newCCSProjectWizard_title);
        setDefaultPageImageDescriptor(ProjectUIPlugin.getImageDescriptor("icons/wizban/new_ccs_project_wiz.png")); //$NON-NLS-1$
    }

    @Override
    public void setInitializationData(IConfigurationElement configurationElement, String propertyName, Object data) {
        // Kept only so performFinish can pass it to updatePerspective.
        this.configurationElement = configurationElement;
    }

    @Override
    public void addPages() {
        // The field stays null until addPages runs, so performCancel and performFinish rely on the
        // container having added the pages.
        addPage(page_ProjectSettings = new ProjectSettingsPage(cmd));
    }

    /**
     * Walks the chain from the starting page through getNextPage until a page returns null,
     * refusing finish at the first incomplete page.
     */
    @Override
    public boolean canFinish() {
        // Start progression from the first page.
        IWizardPage page = getStartingPage();

        // Cycle through each page, only allowing finish if all are complete.
        while (page != null) {
            if (!page.isPageComplete()) {
                return false;
            }
            page = page.getNextPage();
        }

        return true;
    }

    @Override
    public boolean performCancel() {
        // Passes false so the viewer knows settings are being saved on cancel rather than on
        // finish.
        page_ProjectSettings.persistPageSettings(false);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean performFinish() {
        // Saved before branching, so both the import path and the create path persist the page
        // settings.
        page_ProjectSettings.persistPageSettings(true);

        // If project import, pass onto project import page
        if (getContainer().getCurrentPage() == page_ProjectSettings.getProjectImportPage()) {
            // The import page's result becomes the wizard's result; no CCS project is built on
            // this path.
            return page_ProjectSettings.getProjectImportPage().createProjects();
        } else {
            // Perform page-specific processing.
            page_ProjectSettings.onFinish_pre();

            // Return bit.
            boolean result = true;

            // Create a service handler and a working progress dialog.
            final CommonServiceCallback callback = new CommonServiceCallback();
            try {
                // fork=false runs the operation on the UI thread and cancelable=true allows
                // cancel; wrapping it in a WorkspaceModifyOperation batches all resource changes
                // of the loop.
                getContainer().run(false, true, new WorkspaceModifyOperation() {

                    @Override
                    protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException,
                            InterruptedException {
                        for (Device device : page_ProjectSettings.getSelectedDevices()) {
                            // Each pass overwrites the field, so after the loop it holds the
                            // project returned for the last device iterated.
                            createdProject = createProject(device, callback, monitor);
                        }
                    }
                });

                // If we created a project, then update the current perspective and reveal the project.
                if (createdProject != null) {
                    // Uses the configuration element from setInitializationData and the workbench
                    // from init, so both must have been supplied.
                    BasicNewProjectResourceWizard.updatePerspective(configurationElement);
                    BasicNewProjectResourceWizard.selectAndReveal(createdProject, workbench.getActiveWorkbenchWindow());
                }
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                // Unwraps the exception thrown inside the operation and records it on the same
                // callback, so it shows up in the summary dialog below.
                callback.handleError(t.getLocalizedMessage(), -1, new Object[] { t });
            } catch (InterruptedException e) {
                // Cancellation returns false, which keeps the wizard open and skips the summary
                // dialog.
                return false;
            }

            // The dialog appears whenever the callback holds issues, whether they came from the
            // creation service or from a caught exception.
            if (!callback.issues.isEmpty()) {
                IStatus status = callback.getMultiStatus();

                ErrorDialog.openError(getShell(), CommonProjectUIMessages.summaryDialog_title,
                        CommonProjectUIMessages.summaryDialog_msg_projectCreation, status);

                // Only error severity triggers cleanup and keeps the wizard open; lesser
                // severities still finish with true after the dialog.
                if (status.getSeverity() == IStatus.ERROR) {
                    try {
                        // Try to clear out any bad projects
                        Target target = page_ProjectSettings.getSelectedTarget();
                        for (Device device : target.getDevices()) {
                            // Handles are looked up by name for the devices of the selected
                            // target that projects were created for; a project named for another
                            // device is not the wizard's. The first exception ends the loop and
                            // is ignored.
                            if (!page_ProjectSettings.getSelectedDevices().contains(device)) {
                                continue;
                            }
                            // Removes the project from the workspace without deleting its contents
                            // on disk and without forcing.
                            page_ProjectSettings.getProjectHandle(device).delete(false, false, null);
                        }
                    } catch (Exception e) {
                        // Nothing to do.
                    }

                    // Leave wizard open
                    result = false;
                }
            }

            return result;
        }
    }

    private IProject createProject(Device device, IServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        CCSProjectCreationCommand cmd = page_ProjectSettings.getProjectCreationCommand(device);
        // Reset to zero on every command, including one cloned from the initial command.
        cmd.wizardFlags = 0;
        // Each device gets its own command, built by the settings page from the initial command or
        // from scratch.
        return ProjectCreator.INSTANCE.createCCSProject(cmd, callback, monitor);
    }

    public IProject getCreatedProject() {
        // Null until performFinish has created a project; otherwise the last one created.
        return createdProject;
    }
}
