/*
 * Handles the navigator's Open action for SysConfig script files. When the first selected element
 * adapts to a file of the script content type, it gathers every collaborating script through
 * ProjectCoreUtils. If any of them already has a SysConfig editor open, that editor is brought to
 * the front; otherwise the first collaborating script is opened in its default editor. Before that
 * open, the selected script is stored in a static field, which getMostRecentlyOpenedScriptFile
 * hands out once and then clears. init must run before fillActionBars, because fillActionBars
 * registers the action that init builds.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.common.core.internal.CommonCorePlugin;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Provides the script file selected in the SysConfig Editor when the .sysconfig file editor is
 * opened.
 */
public class SysConfigFileOpenActionProvider extends CommonActionProvider {

    /**
     * Set only just before an editor is opened for a script that has no SysConfig editor open yet;
     * because it is static, every provider instance shares it.
     */
    private static IFile mostRecentlyOpenedScriptFile = null;

    /**
     * Returns the stored script and resets the field to null, so a second call returns null until
     * another open stores a file again.
     */
    public static IFile getMostRecentlyOpenedScriptFile() {
        IFile file = mostRecentlyOpenedScriptFile;
        mostRecentlyOpenedScriptFile = null;
        return file;
    }

    /**
     * Built in init and installed as the global Open handler in fillActionBars; it stays null
     * until init has run.
     */
    private Action openAction;

    @Override
    public void init(ICommonActionExtensionSite aSite) {
        // The action is created with an empty label and no image.
        openAction =
                new Action("", null) { //$NON-NLS-1$
                    @Override
                    public void run() {
                        // Only the first element of a structured selection is considered; any
                        // other kind of selection leaves this null, and the action returns at the
                        // next check.
                        Object selection = null;
                        ISelection context = getContext().getSelection();
                        if (context instanceof IStructuredSelection) {
                            selection = ((IStructuredSelection) context).getFirstElement();
                        }

                        if (!(selection instanceof IAdaptable)) {
                            return;
                        }

                        // Elements that do not adapt to a file, such as folders or projects, end
                        // the action with nothing opened.
                        IResource resource = ((IAdaptable) selection).getAdapter(IResource.class);
                        if (!(resource instanceof IFile)) {
                            return;
                        }
                        IFile file = (IFile) resource;
                        // Only files whose name matches the SysConfig script content type go
                        // further; any other file ends the action here.
                        if (!CommonCorePlugin.isFileOfContentType(file.getName(), "com.ti.common.core.sysConfigScript")) { //$NON-NLS-1$
                            return;
                        }

                        IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                        IWorkbenchPage activePage = activeWindow.getActivePage();

                        try {
                            // The lookup returns a map whose values are sets of scripts; merging
                            // them into a LinkedHashSet drops duplicates and keeps discovery
                            // order, so the script opened below is chosen the same way each time.
                            Set<IFile> allCollaboratingScriptFiles = new LinkedHashSet<>();
                            for (Set<IFile> collaboratingScriptFiles :
                                    ProjectCoreUtils.findAllCollaboratingSysConfigScripts(file).values()) {
                                allCollaboratingScriptFiles.addAll(collaboratingScriptFiles);
                            }

                            IEditorReference activeSysConfigEditor = null;
                            // Stops at the first script that already has an editor open matching
                            // both its file input and the SysConfig editor id.
                            for (IFile scriptFile : allCollaboratingScriptFiles) {
                                IEditorReference[] sysConfigEditors =
                                        activePage.findEditors(
                                                new FileEditorInput(scriptFile),
                                                "com.ti.ccstudio.project.ui.webcontent.SysConfigEditor",
                                                IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
                                if (sysConfigEditors.length > 0) {
                                    activeSysConfigEditor = sysConfigEditors[0];
                                    break;
                                }
                            }
                            if (activeSysConfigEditor == null) {
                                // Set the file to be processed in the .sysconfig editor
                                mostRecentlyOpenedScriptFile = file;

                                // Opens the first collaborating script rather than necessarily the
                                // selected one, which reaches the editor only through the static
                                // field set above; if the set is empty, next() throws and the
                                // exception is logged below.
                                IDE.openEditor(activePage, allCollaboratingScriptFiles.iterator().next());
                            } else {
                                // getEditor(true) restores the editor if needed; a null result
                                // means it could not be restored, and then nothing is activated.
                                IEditorPart editorPart = activeSysConfigEditor.getEditor(true);
                                if (editorPart != null) {
                                    activePage.activate(editorPart);
                                }
                            }
                        } catch (Exception x) {
                            // Any failure while searching for or opening editors is logged here
                            // instead of escaping from run.
                            ProjectUIPlugin.log(x);
                        }
                    }
                };
    }

    @Override
    public void fillActionBars(IActionBars actionBars) {
        // Registers the action under the common Open id, so the navigator's Open request runs it
        // for the current selection.
        actionBars.setGlobalActionHandler(ICommonActionConstants.OPEN, openAction);
    }
}
