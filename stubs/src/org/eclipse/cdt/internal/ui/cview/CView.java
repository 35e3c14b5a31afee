/*
 * Stand-in for CDT's C/C++ Projects view (org.eclipse.cdt.ui, view id org.eclipse.cdt.ui.CView):
 * a tree of the workspace's projects and their resources; a double click opens a file.
 */
package org.eclipse.cdt.internal.ui.cview;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.model.WorkbenchViewerComparator;
import org.eclipse.ui.part.ViewPart;

public class CView extends ViewPart {
  public static final String ID = "org.eclipse.cdt.ui.CView"; //$NON-NLS-1$

  private TreeViewer viewer;

  @Override
  public void createPartControl(Composite parent) {
    viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    // Plain workbench resource providers: the tree holds only projects, folders and files, without
    // the C model elements such as includes and binaries that CDT's view adds.
    viewer.setContentProvider(new WorkbenchContentProvider());
    viewer.setLabelProvider(new WorkbenchLabelProvider());
    viewer.setComparator(new WorkbenchViewerComparator());
    viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
    viewer.addDoubleClickListener(event -> {
      Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
      if (element instanceof IFile) {
        try {
          IDE.openEditor(getSite().getPage(), (IFile) element);
        } catch (PartInitException e) {
          getSite().getShell().getDisplay().beep();
        }
      } else if (element != null) {
        viewer.setExpandedState(element, !viewer.getExpandedState(element));
      }
    });
    getSite().setSelectionProvider(viewer);
  }

  /** The view's tree of workspace resources. */
  public TreeViewer getViewer() {
    return viewer;
  }

  @Override
  public void setFocus() {
    if (viewer != null) viewer.getControl().setFocus();
  }
}
