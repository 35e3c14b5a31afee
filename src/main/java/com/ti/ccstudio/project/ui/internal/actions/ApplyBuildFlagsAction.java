/*
 * Command handler that opens ApplyBuildFlagsDialog for a set of selected projects. setEnabled
 * examines the current selection and stores the projects only when every element adapts to an
 * accessible CCS project, shares the first project's ISA family, and has a codegen version with
 * the same tool chain. Any element that fails a check disables the handler. execute passes the
 * stored set, so it depends on setEnabled having run for the current selection.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * ApplyBuildFlags 'action' handler, enabled for CCS projects that share the same ISA
 * family and code generation tool chain.
 */
public class ApplyBuildFlagsAction extends AbstractHandler
{
    /**
     * Null while the handler is disabled; a LinkedHashSet keeps selection order and drops
     * duplicate projects.
     */
    private Set<IProject> projects;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        ApplyBuildFlagsDialog applyBuildFlagsDialog = new ApplyBuildFlagsDialog(projects,
                HandlerUtil.getActiveShell(event));
        applyBuildFlagsDialog.open();

        return null;
    }

    @Override
    public void setEnabled(Object context)
    {
        // For any other context the method returns without touching projects or the enabled state,
        // so the previous state stays.
        if (!(context instanceof IEvaluationContext))
        {
            return;
        }

        Object selection = ((IEvaluationContext) context).getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME);

        try
        {
            // Cleared before the checks so every early return leaves the handler disabled through
            // the finally block.
            projects = null;

            // Check for a valid selection
            if (!(selection instanceof IStructuredSelection))
            {
                return;
            }

            ISAFamily commonISAFamily = null;
            ICommonTypes.ToolChain commonToolChain = null;
            Set<IProject> selectedProjects = new LinkedHashSet<IProject>();

            // Validate all selected projects
            for (Iterator<Object> i = ((IStructuredSelection) selection).iterator(); i.hasNext();)
            {
                Object o = i.next();

                if (!(o instanceof IAdaptable))
                {
                    return;
                }

                IProject p = ((IAdaptable) o).getAdapter(IProject.class);
                if ((p == null) || !p.isAccessible())
                {
                    return;
                }

                if (!ProjectCoreUtils.isCCSProject(p))
                {
                    return;
                }

                // Check if ISA families match
                if (commonISAFamily == null)
                {
                    // The first project's family becomes the reference, and later families are
                    // compared by reference equality.
                    commonISAFamily = ProjectCoreUtils.getISAFamily(p);
                }

                if (ProjectCoreUtils.getISAFamily(p) != commonISAFamily)
                {
                    return;
                }

                // Check if tool chains are matching
                Version codegenToolVersion = ProjectCoreUtils.getCodegenVersion(p);
                // A project with no codegen version disables the handler for the whole selection.
                if (codegenToolVersion == null)
                {
                    return;
                }

                if (commonToolChain == null)
                {
                    // As with the ISA family, the first project's tool chain becomes the reference
                    // that every later project must match.
                    commonToolChain = codegenToolVersion.toolChain;
                }

                if (codegenToolVersion.toolChain != commonToolChain)
                {
                    return;
                }

                selectedProjects.add(p);
            }

            // An empty selection leaves projects null, so the handler stays disabled.
            if (!selectedProjects.isEmpty())
            {
                projects = selectedProjects;
            }
        }
        finally
        {
            setBaseEnabled(projects != null);
        }
    }
}
