/*
 * Watches text editors for changes to their dirty flag and, when an editor becomes clean (as after
 * a save), asks the CDT index manager to update projects. Listeners are added in handlePartOpened
 * and removed in handlePartClosed, and propertyChanged reacts to them. For a workspace file only
 * its own project is reindexed. For an external or file-store input every workspace project is
 * reindexed.
 */
package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.ui.internal.decorations.DecorationDelegate;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.internal.ui.util.ExternalEditorInput;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Re-indexes the affected projects whenever a text editor is saved.
 */
@SuppressWarnings({ "restriction", "hiding" })
public class CEditorInputListener extends DecorationDelegate implements IPropertyListener {
    @Override
    public void handlePartOpened(IWorkbenchPart part) {
        // Only text editors get the listener, which is what makes the ITextEditor casts in
        // propertyChanged valid.
        if (!(part instanceof ITextEditor)) { return; }
        part.addPropertyListener(this);
    }

    @Override
    public void handlePartClosed(IWorkbenchPart part) {
        part.removePropertyListener(this);
    }

    @Override
    public void propertyChanged(Object part, int property) {
        if (property != IWorkbenchPartConstants.PROP_DIRTY) { return; }

        // A dirty editor still holds unsaved edits, so only the change to clean leads to
        // reindexing.
        if (((ITextEditor) part).isDirty()) { return; }

        IProject[] affectedProjects = null;

        IEditorInput ei = ((ITextEditor) part).getEditorInput();
        // These inputs have no owning workspace project, so every project is updated rather than
        // picking one.
        if (ei instanceof ExternalEditorInput || ei instanceof FileStoreEditorInput) {
            affectedProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        }
        else if (ei instanceof FileEditorInput) {
            affectedProjects = new IProject[] { ((FileEditorInput) ei).getFile().getProject() };
        }

        if (affectedProjects != null) {
            for (IProject project : affectedProjects) {
                try {
                    // UPDATE_EXTERNAL_FILES_FOR_PROJECT also refreshes external files the project
                    // uses; a CoreException for one project is ignored so the loop still updates
                    // the rest.
                    CCorePlugin.getIndexManager().update(
                            new ICElement[]{ CoreModel.getDefault().create(project) },
                            IIndexManager.UPDATE_ALL | IIndexManager.UPDATE_EXTERNAL_FILES_FOR_PROJECT);
                }
                catch (CoreException ce) {}
            }
        }
    }
}
