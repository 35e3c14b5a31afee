// Stand-in for CDT's resource description implementation: the CDT side of a folder or file info.
package org.eclipse.cdt.internal.core.settings.model;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.internal.core.ResourceInfo;
import org.eclipse.core.runtime.IPath;

public abstract class CResourceDescription implements ICResourceDescription {
  protected final ResourceInfo info;

  protected CResourceDescription(ResourceInfo info) {
    this.info = info;
  }

  public ResourceInfo getResourceInfo() {
    return info;
  }

  @Override
  public String getId() {
    return info.getId();
  }

  @Override
  public String getName() {
    return info.getName();
  }

  @Override
  public ICConfigurationDescription getConfiguration() {
    return info.getConfiguration().getConfigurationDescription();
  }

  @Override
  public IPath getPath() {
    return info.getPath();
  }

  @Override
  public ICFolderDescription getParentFolderDescription() {
    IPath p = info.getPath();
    if (p.isEmpty()) {
      return null;
    }
    ICConfigurationDescription cfg = getConfiguration();
    for (IPath q = p.removeLastSegments(1); ; q = q.removeLastSegments(1)) {
      ICResourceDescription d = cfg.getResourceDescription(q, true);
      if (d instanceof ICFolderDescription) {
        return (ICFolderDescription) d;
      }
      if (q.isEmpty()) {
        return cfg.getRootFolderDescription();
      }
    }
  }

  @Override
  public boolean isExcluded() {
    return info.isExcluded();
  }

  @Override
  public void setExcluded(boolean excluded) {
    // Changes the info even when the description is read-only, where CDT's read-only descriptions
    // throw a WriteAccessException.
    info.setExclude(excluded);
  }

  @Override
  public boolean isReadOnly() {
    return getConfiguration().isReadOnly();
  }

  @Override
  public String toString() {
    return getConfiguration().getName() + ":" + info.getName();
  }
}
