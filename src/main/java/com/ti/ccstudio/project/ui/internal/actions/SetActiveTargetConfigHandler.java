/*
 * Takes the first selected element and, when it is a file, stores its project-relative path
 * through TargetConfigurationManager as the project's active target configuration property. It
 * then refreshes the active view's viewer so the change shows.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;

import org.eclipse.cdt.internal.ui.cview.CView;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.views.navigator.ResourceNavigator;

public class SetActiveTargetConfigHandler
    extends AbstractHandler
{
    @Override
    public Object execute(ExecutionEvent event)
        throws ExecutionException
    {
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection ssel = (IStructuredSelection) sel;
            // Only the first element counts; other elements are ignored, and a non-file selection
            // does nothing.
            Object element = ssel.getFirstElement();

            if (element instanceof IFile) {
                IFile file = (IFile) element;
                // The stored value is relative to the project, so a file at folder/name in the
                // project gives folder/name.
                String filename = file.getProjectRelativePath().toString();
                IProject project = file.getProject();
                TargetConfigurationManager.INSTANCE.setActiveTargetConfigurationProperty(
                        project, filename);

                refreshViewer(part);
            }
        }
        return null;
    }

    // Refreshes the viewer of the active navigator view.
    @SuppressWarnings("restriction")
    private void refreshViewer(IWorkbenchPart part)
    {
        if (part instanceof IViewPart) {
            IViewPart view = (IViewPart) part;
            
            // Only these three view kinds are refreshed; any other active part is left alone.
            if(view instanceof CView)
                ((CView)view).getViewer().refresh();
            else if(view instanceof ResourceNavigator)
                ((ResourceNavigator)view).getViewer().refresh();            
            else if(view instanceof CommonNavigator)
                ((CommonNavigator)view).getCommonViewer().refresh();
        }
    }
}
