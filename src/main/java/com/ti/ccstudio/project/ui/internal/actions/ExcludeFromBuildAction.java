/*
 * A checkable action that excludes or re-includes buildable files and folders in the active build
 * configuration of their projects. selectionChanged filters the selection into resources and sets
 * the enabled and checked state. run applies the action's checked state to each resource, then
 * saves build info once for each affected project.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

@SuppressWarnings ("restriction")
public class ExcludeFromBuildAction
    extends BaseProjectAction
{
    // This set is null whenever the last selection held nothing usable.
    protected Set<IResource> resources;

    public void run(IAction action)
    {
        if (resources == null)
            return;

        doRun(action);
    }

    protected void doRun(IAction action)
    {
        // The linked set saves each project once, in the order its first resource appeared.
        Set<IProject> affectedProjects = new LinkedHashSet<IProject>();
        for (IResource r : resources) {
            IConfiguration configuration = CTIProjectCoreUtils
                    .getActiveBuildConfiguration(r.getProject());
            // A resource whose project has no active configuration is skipped, and that project is
            // not saved for it.
            if (configuration == null)
                continue;

            affectedProjects.add(r.getProject());
            // The action's checked state decides the direction: checked excludes, unchecked
            // includes.
            ProjectCoreUtils.excludeFromBuild(r, configuration,
                    action.isChecked());
        }

        // Persist the exclusion changes
        for (IProject p : affectedProjects) {
            CTIProjectCoreUtils.saveBuildInfo(p);
        }
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        // The set is reset first, so every early return below leaves the action disabled.
        resources = null;
        boolean allExcluded = true;

        try{
            if (selection == null)
                return;
    
            if (!(selection instanceof IStructuredSelection))
                return;
        
            IStructuredSelection multiSel = (IStructuredSelection) selection;
            if (multiSel.size() == 0)
                return;
    
            resources = new LinkedHashSet<IResource>();
            for (Object node : multiSel.toList()) {
                if (node instanceof IAdaptable) {
                    IResource r = ((IAdaptable) node).getAdapter(IResource.class);
                    // Elements that do not adapt to a resource, or whose project is closed, are
                    // left out.
                    if (r == null || !r.getProject().isAccessible())
                        continue;
    
                    if (r instanceof IFile && !CTIProjectCoreUtils.isBuildableFile((IFile)r))
                        continue;
                    else if (r instanceof IFolder && !CTIProjectCoreUtils.isBuildableResource(r))
                        continue;
    
                    resources.add(r);
                    // allExcluded stays true only if every kept resource is already excluded. One
                    // excluded file and one included file give an unchecked action.
                    if (allExcluded && !CTIProjectCoreUtils.isExcludedFromBuild(r))
                        allExcluded = false;
                }
            }
        }finally{
            action.setEnabled(resources != null && !resources.isEmpty());
            // The action is checked only when it is enabled, so an empty selection never shows as
            // checked even though allExcluded starts true.
            action.setChecked(action.isEnabled() && allExcluded);
        }
    }
}
