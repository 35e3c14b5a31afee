/*
 * Stand-in for CDT's C/C++ content in Project Explorer, for the part that the other content under
 * projects rests on: CDT refreshes a C project's node when its build settings are applied and when
 * a build adds or removes files (its build output shows under the project), so every content
 * extension contributing under projects is asked again. The files come from the platform's
 * resource content; this one adds no elements of its own.
 */
package org.eclipse.cdt.internal.ui.navigator;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class CNavigatorContentProvider
    implements ITreeContentProvider, ICProjectDescriptionListener, IResourceChangeListener {

  private static final Object[] NONE = new Object[0];

  private StructuredViewer viewer;

  @Override
  public void inputChanged(Viewer v, Object oldInput, Object newInput) {
    if (viewer == null && v instanceof StructuredViewer) {
      viewer = (StructuredViewer) v;
      CoreModel.getDefault().addCProjectDescriptionListener(this, CProjectDescriptionEvent.APPLIED);
      ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
    }
  }

  @Override
  public void dispose() {
    CoreModel.getDefault().removeCProjectDescriptionListener(this);
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    viewer = null;
  }

  @Override
  public void handleEvent(CProjectDescriptionEvent event) {
    Set<IProject> projects = new LinkedHashSet<IProject>();
    projects.add(event.getProject());
    refresh(projects);
  }

  /** After a build: the projects in which files were added or removed. */
  @Override
  public void resourceChanged(IResourceChangeEvent event) {
    IResourceDelta root = event.getDelta();
    if (root == null) {
      return;
    }
    Set<IProject> projects = new LinkedHashSet<IProject>();
    for (IResourceDelta projectDelta : root.getAffectedChildren(IResourceDelta.CHANGED)) {
      if (projectDelta.getResource() instanceof IProject && addsOrRemoves(projectDelta)) {
        projects.add((IProject) projectDelta.getResource());
      }
    }
    refresh(projects);
  }

  private static boolean addsOrRemoves(IResourceDelta delta) {
    if (delta.getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.REMOVED).length > 0) {
      return true;
    }
    for (IResourceDelta child : delta.getAffectedChildren(IResourceDelta.CHANGED)) {
      if (addsOrRemoves(child)) {
        return true;
      }
    }
    return false;
  }

  private void refresh(Set<IProject> projects) {
    StructuredViewer v = viewer;
    if (v == null || projects.isEmpty() || v.getControl() == null || v.getControl().isDisposed()) {
      return;
    }
    v.getControl().getDisplay().asyncExec(() -> {
      Control c = v.getControl();
      if (c == null || c.isDisposed()) {
        return;
      }
      for (IProject p : projects) {
        if (p != null && p.isAccessible()) {
          v.refresh(p);
        }
      }
    });
  }

  @Override
  public Object[] getElements(Object input) {
    return NONE;
  }

  @Override
  public Object[] getChildren(Object parent) {
    return NONE;
  }

  @Override
  public Object getParent(Object element) {
    return null;
  }

  @Override
  public boolean hasChildren(Object element) {
    return false;
  }
}
