/*
 * Stand-in for the host's advice view (id com.ti.ccstudio.project.ui.views.AdviceView): a plain view
 * listing the workspace's problem markers of severity INFO (description, resource, path, location),
 * kept up to date as markers change; a double click opens the marker's resource at the marker.
 */
package com.ti.ccstudio.ui.internal.views;

import com.ti.ccstudio.ui.internal.CCStudioUIMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

public class AdviceView extends ViewPart {

  public static final String ID = "com.ti.ccstudio.project.ui.views.AdviceView"; //$NON-NLS-1$

  private TableViewer viewer;

  private final UIJob refreshJob = new UIJob("Refreshing the advice view") { //$NON-NLS-1$
    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
      refresh();
      return Status.OK_STATUS;
    }
  };

  private final IResourceChangeListener markerListener = new IResourceChangeListener() {
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
      IMarkerDelta[] deltas = event.findMarkerDeltas(IMarker.PROBLEM, true);
      if (deltas.length > 0) {
        refreshJob.schedule(200);
      }
    }
  };

  @Override
  public void createPartControl(Composite parent) {
    viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    viewer.getTable().setHeaderVisible(true);
    viewer.getTable().setLinesVisible(true);
    viewer.setContentProvider(ArrayContentProvider.getInstance());

    addColumn(CCStudioUIMessages.adviceView_col_description, 400, new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return ((IMarker) element).getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
      }

      @Override
      public Image getImage(Object element) {
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK);
      }
    });
    addColumn(CCStudioUIMessages.adviceView_col_resource, 150, new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return ((IMarker) element).getResource().getName();
      }
    });
    addColumn(CCStudioUIMessages.adviceView_col_path, 200, new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        IResource parent = ((IMarker) element).getResource().getParent();
        return parent != null ? parent.getFullPath().toString() : ""; //$NON-NLS-1$
      }
    });
    addColumn(CCStudioUIMessages.adviceView_col_location, 100, new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        IMarker marker = (IMarker) element;
        String location = marker.getAttribute(IMarker.LOCATION, null);
        if (location != null) {
          return location;
        }
        int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
        return line >= 0 ? NLS.bind(CCStudioUIMessages.adviceView_lineNumber, line) : ""; //$NON-NLS-1$
      }
    });

    viewer.addDoubleClickListener(e -> {
      Object element = viewer.getStructuredSelection().getFirstElement();
      if (element instanceof IMarker) {
        IWorkbenchPage page = getSite().getPage();
        try {
          IDE.openEditor(page, (IMarker) element);
        } catch (PartInitException x) {
          Platform.getLog(AdviceView.class).log(x.getStatus());
        }
      }
    });
    getSite().setSelectionProvider(viewer);

    refreshJob.setSystem(true);
    ResourcesPlugin.getWorkspace().addResourceChangeListener(markerListener, IResourceChangeEvent.POST_CHANGE);
    refresh();
  }

  private void addColumn(String title, int width, ColumnLabelProvider labelProvider) {
    TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
    column.getColumn().setText(title);
    column.getColumn().setWidth(width);
    column.setLabelProvider(labelProvider);
  }

  private void refresh() {
    if (viewer == null || viewer.getControl().isDisposed()) {
      return;
    }
    List<IMarker> infos = new ArrayList<>();
    try {
      for (IMarker marker : ResourcesPlugin.getWorkspace().getRoot().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
        if (marker.exists() && marker.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_INFO) {
          infos.add(marker);
        }
      }
    } catch (CoreException e) {
      Platform.getLog(AdviceView.class).log(e.getStatus());
    }
    infos.sort(Comparator.comparing((IMarker m) -> m.getResource().getFullPath().toString())
        .thenComparing(m -> m.getAttribute(IMarker.LINE_NUMBER, -1)));
    viewer.setInput(infos);
    setContentDescription(NLS.bind(CCStudioUIMessages.adviceView_msg_items, infos.size()));
  }

  @Override
  public void setFocus() {
    viewer.getControl().setFocus();
  }

  @Override
  public void dispose() {
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(markerListener);
    refreshJob.cancel();
    super.dispose();
  }
}
