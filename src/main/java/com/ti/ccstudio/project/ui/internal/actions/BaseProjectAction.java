package com.ti.ccstudio.project.ui.internal.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the plug-in's action delegates on project resources. It serves both as a workbench
 * window action (menus, tool bars) and as an object contribution (pop-up menus), and keeps the
 * workbench window the action runs in.
 */
public abstract class BaseProjectAction implements IWorkbenchWindowActionDelegate, IObjectActionDelegate
{
    /**
     * The window the action runs in. It starts as the active window (subclasses that override
     * {@link #run(IAction)} rely on it) and is replaced by the window the delegate is initialized
     * for.
     */
    protected IWorkbenchWindow window;

    protected BaseProjectAction()
    {
        this.window = findWindow();
    }

    @Override
    public void init(IWorkbenchWindow window)
    {
        this.window = window;
    }

    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {
        if ((targetPart != null) && (targetPart.getSite() != null))
        {
            this.window = targetPart.getSite().getWorkbenchWindow();
        }
    }

    @Override
    public void dispose()
    {
        // Nothing to release
    }

    @Override
    public void run(IAction action)
    {
        if (window == null)
        {
            window = findWindow();
        }

        doRun(action);
    }

    /**
     * Returns the active workbench window, else the first one, else null (no workbench).
     */
    private static IWorkbenchWindow findWindow()
    {
        if (!PlatformUI.isWorkbenchRunning())
        {
            return null;
        }

        IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (activeWindow == null)
        {
            IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
            if (windows.length > 0)
            {
                activeWindow = windows[0];
            }
        }
        return activeWindow;
    }

    /**
     * Performs the action on the current selection; called by {@link #run(IAction)} once the
     * window is known.
     */
    protected abstract void doRun(IAction action);

    @Override
    public abstract void selectionChanged(IAction action, ISelection selection);
}
