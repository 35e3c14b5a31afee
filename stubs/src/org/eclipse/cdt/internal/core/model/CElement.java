// Stand-in for CDT's C model element implementation: a handle identified by its path; adapts to its
// resource and to a workbench adapter (label, image) for viewers.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

public abstract class CElement implements ICElement {
  private final ICElement parent;

  protected CElement(ICElement parent) {
    this.parent = parent;
  }

  @Override
  public ICElement getParent() {
    return parent;
  }

  @Override
  public <T> T getAdapter(Class<T> adapter) {
    if (adapter == IWorkbenchAdapter.class) {
      return adapter.cast(WORKBENCH_ADAPTER);
    }
    IResource res = getResource();
    if (res != null && adapter.isInstance(res)) {
      return adapter.cast(res);
    }
    return Platform.getAdapterManager().getAdapter(this, adapter);
  }

  /** The shared workbench image shown for this element. */
  protected abstract String getSharedImageName();

  @Override
  public boolean equals(Object o) {
    // Equality here is by class and path alone, whereas CDT's CElement compares element type, name
    // and parent.
    return o != null && o.getClass() == getClass() && ((ICElement) o).getPath().equals(getPath());
  }

  @Override
  public int hashCode() {
    return getPath().hashCode();
  }

  @Override
  public String toString() {
    return getElementName();
  }

  private static final IWorkbenchAdapter WORKBENCH_ADAPTER = new IWorkbenchAdapter() {
    @Override
    public Object[] getChildren(Object o) {
      return new Object[0];
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object o) {
      if (!PlatformUI.isWorkbenchRunning() || !(o instanceof CElement)) {
        return null;
      }
      return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(((CElement) o).getSharedImageName());
    }

    @Override
    public String getLabel(Object o) {
      return o instanceof ICElement ? ((ICElement) o).getElementName() : String.valueOf(o);
    }

    @Override
    public Object getParent(Object o) {
      return o instanceof ICElement ? ((ICElement) o).getParent() : null;
    }
  };

  static String sharedFileImage() {
    return ISharedImages.IMG_OBJ_FILE;
  }
}
