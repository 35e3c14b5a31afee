/*
 * Opens UpgradeCodegenToolVersionDialog on the managed projects found during the last enablement
 * check. setEnabled enables the handler only when every selected element adapts to an accessible
 * CCS project with a managed project. All of those projects must share the same project type, by
 * identity, and the same codegen toolchain. Execution reads the field set by the latest setEnabled
 * call.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;

@SuppressWarnings ("restriction")
public class UpgradeCodegenToolVersionAction
    extends AbstractHandler
{
    // This set is null whenever the current selection does not qualify.
    private Set<IManagedProject> projects;

    public Object execute(ExecutionEvent event)
        throws ExecutionException
    {
        new UpgradeCodegenToolVersionDialog(projects,
                HandlerUtil.getActiveShell(event)).open();
        return null;
    }

    public void setEnabled(Object context)
    {
        // context is IEvaluationContext.
        // We need to determine the set of projects selected in the Project Explorer.
        // If they have the same project type and codegen tool, we can allow the dialog 
        // to operate on them.
        if (!(context instanceof IEvaluationContext))
            return;

        Object selection = ((IEvaluationContext) context).getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME);
        // Clearing first makes every early return below disable the handler.
        projects = null;
        try {
            if (!(selection instanceof IStructuredSelection))
                return;

            IProjectType commonProjectType = null;
            ICommonTypes.ToolChain commonToolChain = null;
            Set<IManagedProject> selectedProjects = new LinkedHashSet<IManagedProject>();
            Iterator<Object> i = ((IStructuredSelection) selection).iterator();
            while (i.hasNext()) {
                Object o = i.next();
                // One unsuitable element disables the handler for the whole selection; it is not
                // just skipped.
                if (!(o instanceof IAdaptable))
                    return;

                IProject p = ((IAdaptable) o).getAdapter(IProject.class);
                if (p == null || !p.isAccessible())
                    return;

                if (!ProjectCoreUtils.isCCSProject(p))
                    return;
                
                IManagedProject mP = CTIProjectCoreUtils.getManagedProject(p);
                if (mP == null)
                    return;

                // The first project fixes the type, and the others must match it by reference.
                if (commonProjectType == null) {
                    commonProjectType = mP.getProjectType();
                }
                if (mP.getProjectType() != commonProjectType)
                    return;

                Version codegenToolVersion = ProjectCoreUtils
                        .getCodegenVersion(p);
                if (codegenToolVersion == null)
                    return;
                
                // The first project's toolchain is the reference. If A and B use different
                // toolchains, the check fails at B and the handler is disabled.
                if (commonToolChain == null) {
                    commonToolChain = codegenToolVersion.toolChain;
                }
                if (codegenToolVersion.toolChain != commonToolChain)
                    return;

                selectedProjects.add(mP);
            }

            // An empty selection leaves projects null, so the handler stays disabled.
            if (!selectedProjects.isEmpty())
                projects = selectedProjects;

        }finally{
            // The finally block sets the enablement on every path, including each early return.
            setBaseEnabled(projects != null);
        }
    }
}
