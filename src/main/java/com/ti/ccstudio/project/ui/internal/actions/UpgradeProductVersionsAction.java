/*
 * Command handler that enables itself only when every element of the current selection adapts to
 * an accessible project with a managed build project. On execute it opens
 * UpgradeProductVersionsDialog with the collected set.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;

public class UpgradeProductVersionsAction extends AbstractHandler {

    /**
     * Null while disabled; filled by setEnabled and read by execute.
     */
    private Set<IManagedProject> projects;

    public Object execute(ExecutionEvent event) throws ExecutionException {
        new UpgradeProductVersionsDialog(projects, HandlerUtil.getActiveShell(event)).open();
        return null;
    }

    @Override
    public void setEnabled(Object context) {
        // Other context types return before the reset below, leaving the previous set and
        // enablement untouched.
        if (!(context instanceof IEvaluationContext)) return;

        Object selection = ((IEvaluationContext)context).getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME);

        // Reset before the try, so every early return leaves it null and the finally disables the
        // handler.
        projects = null;
        try {
            if (!(selection instanceof IStructuredSelection)) return;
            // Keeps selection order and drops duplicate managed projects.
            Set<IManagedProject> tempProjects = new LinkedHashSet<IManagedProject>();
            for (Iterator<?> i = ((IStructuredSelection)selection).iterator(); i.hasNext(); ) {
                Object element = i.next();
                // A single unusable element disables the command for the whole selection.
                if (!(element instanceof IAdaptable)) return;

                IProject project = ((IAdaptable)element).getAdapter(IProject.class);
                if (project == null || !project.isAccessible()) return;

                IManagedProject managedProject = CTIProjectCoreUtils.getManagedProject(project);
                if (managedProject == null) return;
                tempProjects.add(managedProject);
            }
            // An empty selection leaves projects null, so the handler is disabled.
            if (!tempProjects.isEmpty()) {
                projects = tempProjects;
            }

        } finally {
            setBaseEnabled(projects != null);
        }
    }
}
