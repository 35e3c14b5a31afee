// Stand-in for CDT's configuration description implementation: the CDT side of one managed-build
// configuration (one object per configuration).
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFileDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ResourceInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;

public class CConfigurationDescription implements ICConfigurationDescription {
  private final Configuration configuration;

  public CConfigurationDescription(Configuration configuration) {
    this.configuration = configuration;
  }

  public Configuration getConfigurationObject() {
    return configuration;
  }

  @Override
  public String getId() {
    return configuration.getId();
  }

  @Override
  public String getName() {
    return configuration.getName();
  }

  @Override
  public void setName(String name) {
    // Renames the configuration even when the description is read-only; CDT's read-only
    // descriptions throw a WriteAccessException from setters.
    configuration.setName(name);
  }

  @Override
  public String getDescription() {
    return configuration.getDescription();
  }

  @Override
  public ICProjectDescription getProjectDescription() {
    return configuration.managedProject().getBuildInfo().getProjectDescription();
  }

  @Override
  public ICConfigurationDescription getConfiguration() {
    return this;
  }

  @Override
  public boolean isActive() {
    return configuration.managedProject().getBuildInfo().getDefaultConfiguration() == configuration;
  }

  @Override
  public void setActive() {
    configuration.managedProject().getBuildInfo().setDefaultConfiguration(configuration);
  }

  @Override
  public boolean isReadOnly() {
    return getProjectDescription().isReadOnly();
  }

  @Override
  public ICFolderDescription getRootFolderDescription() {
    return (ICFolderDescription) ((ResourceInfo) configuration.getRootFolderInfo()).getResourceDescription();
  }

  @Override
  public ICResourceDescription getResourceDescription(IPath path, boolean exactPath) {
    IResourceInfo ri = configuration.getResourceInfo(path, exactPath);
    return ri == null ? null : ((ResourceInfo) ri).getResourceDescription();
  }

  @Override
  public ICResourceDescription[] getResourceDescriptions() {
    List<ICResourceDescription> list = new ArrayList<ICResourceDescription>();
    for (IResourceInfo ri : configuration.getResourceInfos()) {
      list.add(((ResourceInfo) ri).getResourceDescription());
    }
    return list.toArray(new ICResourceDescription[0]);
  }

  @Override
  public ICFolderDescription createFolderDescription(IPath path, ICFolderDescription base) throws CoreException {
    try {
      return (ICFolderDescription) ((ResourceInfo) configuration.createFolderInfo(path)).getResourceDescription();
    } catch (BuildException e) {
      throw new CoreException(Status.error(e.getMessage(), e));
    }
  }

  @Override
  public ICFileDescription createFileDescription(IPath path, ICResourceDescription base) throws CoreException {
    IFileInfo fi = configuration.createFileInfo(path);
    if (fi == null) {
      throw new CoreException(Status.error("Cannot create a file description for " + path));
    }
    return (ICFileDescription) ((ResourceInfo) fi).getResourceDescription();
  }

  @Override
  public void removeResourceDescription(ICResourceDescription des) throws CoreException {
    if (des != null) {
      configuration.removeResourceInfo(des.getPath());
    }
  }

  @Override
  public Map<String, String> getReferenceInfo() {
    return configuration.getReferenceInfo();
  }

  @Override
  public void setReferenceInfo(Map<String, String> refs) {
    configuration.setReferenceInfo(refs);
  }

  @Override
  public String toString() {
    return getName();
  }
}
