package com.ti.ccstudio.project.ui.util;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.internal.navigator.SystemContentProvider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BuildAction;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.internal.part.NullEditorInput;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * This class represents utilities and other static helper methods for the user interface portions of TI Projects.
 *
 * @see ProjectCoreUtils
 */
@SuppressWarnings("restriction")
public class ProjectUIUtils extends ProjectCoreUtils {

    /**
     * Opens the Properties Dialog on the given Project and option.
     *
     * @param project
     *            Project to open the Properties Dialog.
     * @param option
     *            Option to set focus on.
     */
    public static void openPropertiesDialog(IProject project, IOption option) {
        String categoryId = option.getCategory().getId();
        // The page id is the build property page prefix, the root tool's id and the last
        // dot-separated segment of the category id. For example, a category id "a.b.Cat" gives
        // "Cat", and an id with no dot is used whole because lastIndexOf returns -1. The option
        // holder must be an ITool, or the cast throws.
        String pageId = "com.ti.ccstudio.project.ui.properties.build/" + //$NON-NLS-1$
                getRootSuperClass((ITool) option.getOptionHolder()).getId() + '/' +
                categoryId.substring(categoryId.lastIndexOf('.') + 1);
        openPropertiesDialog(project, pageId, null);
    }

    /**
     * Opens the Properties Dialog.
     *
     * @param project
     *            Project to open the Properties Dialog.
     * @param pageId
     *            Page id to show.
     * @param tabId
     *            Unique id of the tab to show. Null parameter will show the first tab.
     */
    public static void openPropertiesDialog(IProject project, String pageId, String tabId) {
        // This can return null, for example when no property page applies to the project. In that
        // case nothing is shown.
        PreferenceDialog propertiesDialog = PreferencesUtil.createPropertyDialogOn(null, project, pageId, null, tabId);
        if (propertiesDialog != null) {
            // Both keys are set before open(), which blocks until the dialog closes. tabId may be
            // null and is stored as is.
            propertiesDialog.getShell().setData("FLAG__PRESELECT_TREE_NODE", pageId); //$NON-NLS-1$
            propertiesDialog.getShell().setData("FLAG__SELECT_TAB", tabId); //$NON-NLS-1$
            propertiesDialog.open();
        }
    }

    /**
     * Opens any important files of the Project.
     *
     * @param project
     *            Project in question.
     */
    public static void openImportantFiles(IProject project) {
        // When there is nothing to open, no UI work is scheduled.
        final Set<IFile> filesToOpen = CCSProjectSettings.getFilesToOpen(project);
        if (filesToOpen.isEmpty()) {
            return;
        }

        // The files are opened later on the UI thread. One try wraps the whole loop, so an
        // exception on one file, including a missing active window, skips the files after it.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    for (IFile fileToOpen : filesToOpen) {
                        IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), //
                                fileToOpen);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        });
    }

    /**
     * Open Resource explorer. If open already, bring to top.
     */
    public static void openResourceExplorer() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
            return;
        }

        IWorkbenchPage page = window.getActivePage();
        if (page == null) {
            return;
        }

        try {
            // Open Resource Explorer as separate editor.
            for (IEditorReference editorRef : page.getEditorReferences()) {
                // An editor is matched by id only. A reference whose part has not been created
                // yet, as after a restart, is restored rather than opened a second time.
                if (editorRef.getId().equals(TIREX_EDITOR_ID)) {
                    IEditorPart editor = editorRef.getEditor(true);
                    if (editor != null) {
                        page.bringToTop(editor);
                        editor.setFocus();
                    }
                    return;
                }
            }

            page.openEditor(TIREX_EDITOR_INPUT, TIREX_EDITOR_ID);
        } catch (PartInitException x) {
            ProjectUIPlugin.log(x);
        }
    }

    // Determine the current context IProject by examining the current selection.
    /**
     * Finds the current context project by examining the selection.
     *
     * @return Project found.
     */
    public static IProject findContextProject() {
        IResource resource = findContextResource();
        // A null resource gives a null project.
        return resource == null ? null : resource.getProject();
    }

    // Determine the current resource from the selection.
    /**
     * Finds the current context resource by examining the current selection.
     *
     * @return Resource found.
     */
    public static IResource findContextResource() {
        Set<IResource> resources = getSelectedResources();
        // The LinkedHashSet keeps selection order, so this is the first selected resource, or null
        // when none is selected.
        return resources.isEmpty() ? null : resources.iterator().next();
    }

    /**
     * Returns the projects of the project configurations selected in the Project Explorer.
     *
     * @return Projects of the project configurations selected in the Project Explorer.
     */
    public static Set<IProject> getSelectedProjectConfigurations() {
        final Set<IProject> projects = new LinkedHashSet<IProject>();
        // syncExec fills the set before it is returned. When called on the UI thread it runs
        // inline.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                // No window is active while another application or a dialog has the focus.
                IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IWorkbenchPage page = workbenchWindow == null ? null : workbenchWindow.getActivePage();
                IViewPart viewPart = null;

                if (page != null) {
                    viewPart = page.findView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
                }

                if (viewPart != null) {
                    ISelectionProvider selectionProvider = viewPart.getSite().getSelectionProvider();
                    ISelection selection = selectionProvider.getSelection();

                    if (selection instanceof IStructuredSelection) {
                        for (Object o : ((IStructuredSelection) selection).toList()) {
                            // Only SystemViewNodeData wrappers count; other selected elements are
                            // ignored. Several configurations of one project collapse to one entry
                            // in the set.
                            if (o instanceof SystemContentProvider.SystemViewNodeData) {
                                SystemContentProvider.SystemViewNodeData wrapper = (SystemContentProvider.SystemViewNodeData) o;
                                if (wrapper.obj instanceof SystemProjectSettings.ProjectConfiguration) {
                                    SystemProjectSettings.ProjectConfiguration pc =
                                            (SystemProjectSettings.ProjectConfiguration) wrapper.obj;
                                    projects.add(pc.project);
                                } else if (wrapper.obj instanceof IProject) {
                                    projects.add((IProject) wrapper.obj);
                                }
                            }
                        }
                    }
                }
            }
        });
        return projects;
    }

    /**
     * Returns the projects of the currently selected resources.
     *
     * @return Projects of the currently selected resources.
     */
    public static Set<IProject> getSelectedProjects() {
        // Several resources in one project yield that project once, in order of first appearance.
        Set<IProject> projects = new LinkedHashSet<IProject>();

        for (IResource resource : getSelectedResources()) {
            projects.add(resource.getProject());
        }

        return projects;
    }

    // Returns the selected resources.
    /**
     * Retrieves the currently selected resources.
     *
     * @return The currently selected resources.
     */
    public static Set<IResource> getSelectedResources() {
        final Set<IResource> resources = new LinkedHashSet<IResource>();

        // syncExec fills the set before it is returned. When called on the UI thread it runs
        // inline.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

                if (workbenchWindow == null) {
                    return;
                }

                ISelection selection = workbenchWindow.getSelectionService().getSelection();

                // The users current selection is of highest importance. Use it if available.
                if (selection instanceof IStructuredSelection) {
                    for (Object elem : ((IStructuredSelection) selection).toList()) {
                        if (elem instanceof IResource) {
                            resources.add((IResource) elem);
                        } else if (elem instanceof IAdaptable) {
                            IResource resource = adaptToIResource((IAdaptable) elem);
                            if (resource != null) {
                                resources.add(resource);
                            }
                        }
                    }
                } else {
                    // use the context from the active part.
                    IWorkbenchPart activePart = workbenchWindow.getPartService().getActivePart();

                    if (activePart instanceof IEditorPart) {
                        IEditorInput editorInput = ((IEditorPart) activePart).getEditorInput();
                        IResource resource = adaptToIResource(editorInput);
                        if (resource != null) {
                            resources.add(resource);
                        }
                    } else {
                        IResource resource = adaptToIResource(activePart);
                        if (resource != null) {
                            resources.add(resource);
                        }
                    }
                }

                // This Project Explorer fallback only runs when neither the selection nor the
                // active part yielded a resource.
                if (resources.isEmpty()) {
                    // Check project explorer selection
                    selection = workbenchWindow.getSelectionService().getSelection("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
                    // Use it if available.
                    if (selection instanceof IStructuredSelection) {
                        for (Object elem : ((IStructuredSelection) selection).toList()) {
                            if (elem instanceof IResource) {
                                resources.add((IResource) elem);
                            } else if (elem instanceof IAdaptable) {
                                IResource resource = adaptToIResource((IAdaptable) elem);
                                if (resource != null) {
                                    resources.add(resource);
                                }
                            }
                        }
                    }
                }
            }
        });

        return resources;
    }

    /**
     * Selects and reveals a project. Toggles focus in the Project Explorer.
     *
     * @param project
     *            Project to select and reveal.
     * @param callback
     *            Run after the project is selected and revealed. Can be {@code null}.
     */
    public static void selectAndReveal(final IProject project, final Runnable callback) {
        // A null project returns at once, and the callback is not run.
        if (project == null) {
            return;
        }

        // The work runs on the UI thread after a 100 ms delay. The callback runs in the finally
        // block, so it runs on every path: already selected, PartInitException, or success.
        new WorkbenchJob("") { //$NON-NLS-1$
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                try {
                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

                    ISelection currentSelection =
                            window.getSelectionService().getSelection("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$

                    // Case: IProject is already selected.
                    if (currentSelection instanceof IStructuredSelection &&
                            project.equals(((IStructuredSelection) currentSelection).getFirstElement())) {
                        return Status.OK_STATUS;
                    }

                    // showView opens the Project Explorer if needed and activates it.
                    IViewPart viewPart = window.getActivePage().showView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
                    viewPart.setFocus();

                    // Try to select IProject
                    ISetSelectionTarget selectionTarget = null;

                    if (viewPart instanceof ISetSelectionTarget) {
                        selectionTarget = (ISetSelectionTarget) viewPart;
                    } else if (viewPart instanceof IAdaptable) {
                        selectionTarget =
                                viewPart.getAdapter(ISetSelectionTarget.class);
                    }

                    if (selectionTarget != null) {
                        selectionTarget.selectReveal(new StructuredSelection(project));
                    }
                } catch (PartInitException e) {
                    // A failure to show the view is reported as OK. Only the selection step is
                    // skipped.
                    return Status.OK_STATUS;
                } finally {
                    if (callback != null) {
                        callback.run();
                    }
                }

                return Status.OK_STATUS;
            }
        }.schedule(100);
    }

    /**
     * Selects and reveals a file in the Project Explorer.
     *
     * @param file
     *            File to select.
     * @param force
     *            Force reveal.
     * @param callback
     *            Run after the file is selected and revealed. Can be {@code null}.
     */
    public static void selectAndReveal(final IFile file, final boolean force, final Runnable callback) {
        // A null file returns at once, and the callback is not run.
        if (file == null) {
            return;
        }

        new WorkbenchJob("") { //$NON-NLS-1$
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                try {
                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

                    ISelection currentSelection =
                            window.getSelectionService().getSelection("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$

                    // Case: IFile is already selected.
                    if (currentSelection instanceof IStructuredSelection &&
                            file.equals(((IStructuredSelection) currentSelection).getFirstElement())) {
                        return Status.OK_STATUS;
                    }

                    IViewPart viewPart = window.getActivePage().showView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
                    // Without force, a Project Explorer that has linking disabled is shown but not
                    // focused, and its selection is left alone. The callback still runs.
                    if (!force && viewPart instanceof CommonNavigator &&
                            !((CommonNavigator) viewPart).isLinkingEnabled()) {
                        return Status.OK_STATUS;
                    }

                    viewPart.setFocus();

                    // Try to select IFile
                    ISetSelectionTarget selectionTarget = null;

                    if (viewPart instanceof ISetSelectionTarget) {
                        selectionTarget = (ISetSelectionTarget) viewPart;
                    } else if (viewPart instanceof IAdaptable) {
                        selectionTarget =
                                viewPart.getAdapter(ISetSelectionTarget.class);
                    }

                    if (selectionTarget != null) {
                        selectionTarget.selectReveal(new StructuredSelection(file));
                    }
                } catch (PartInitException e) {
                    // A failure to show the view is reported as OK. Only the selection step is
                    // skipped.
                    return Status.OK_STATUS;
                } finally {
                    if (callback != null) {
                        callback.run();
                    }
                }

                return Status.OK_STATUS;
            }
        }.schedule(100);
    }

    /**
     * Returns the status of the project name validity.
     *
     * @param projectName
     *            Project name to validate.
     * @return Status of the project name validity.
     */
    public static IStatus validateProjectName(String projectName) {
        // Any char above 0x7F makes the name invalid, so only ASCII names pass. Each half of a
        // surrogate pair is above 0x7F as well. An empty name returns OK, and a null name throws.
        for (int i = 0; i < projectName.length(); i++) {
            int c = projectName.charAt(i);
            if (c > 0x7F) {
                return new Status(Status.ERROR, "com.ti.ccstudio.project.ui", //$NON-NLS-1$
                        ProjectUIMessages.projectSettingsPage_error_invalidProjectName);
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Saves dirty Editors associated with the given projects. Saves all dirty editors if {@code projects == null}.
     *
     * @param projects
     *            Projects associated with the Editors to save. Can be {@code null}.
     */
    public static void saveEditors(Collection<IProject> projects) {
        // Nothing is saved unless the workbench preference to save all modified resources before a
        // build is on.
        if (!BuildAction.isSaveAllSet()) {
            return;
        }

        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                if (projects != null) {
                    for (IEditorPart editor : page.getDirtyEditors()) {
                        // When projects are given, dirty editors whose input is not a workspace
                        // file are skipped.
                        IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
                        if (inputFile != null && projects.contains(inputFile.getProject())) {
                            // false saves without asking the user for confirmation.
                            page.saveEditor(editor, false);
                        }
                    }
                } else {
                    // A null collection means every dirty editor in every page of every window is
                    // saved.
                    page.saveAllEditors(false);
                }
            }
        }
    }

    /**
     * Equality treats this constant and any input whose class name ends with
     * "ResourceExplorerEditorInput" as the same input. This lets openEditor match a Resource
     * Explorer editor that was opened with a different input object.
     */
    private static final IEditorInput TIREX_EDITOR_INPUT = new NullEditorInput() {

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }

            if (other == TIREX_EDITOR_INPUT || other.getClass().getName().endsWith("ResourceExplorerEditorInput")) { //$NON-NLS-1$
                return true;
            }

            return false;
        }
    };

    /**
     * This id is compared against open editor references and used to open the Resource Explorer
     * editor.
     */
    private static final String TIREX_EDITOR_ID = "com.ti.rex.ccsplugin.rexEditor"; //$NON-NLS-1$
}
