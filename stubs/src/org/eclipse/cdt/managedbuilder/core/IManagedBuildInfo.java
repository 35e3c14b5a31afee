// Stand-in for CDT's managed-build model: the build information of a project (its managed project and
// default configuration).
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IManagedBuildInfo {
  IManagedProject getManagedProject();

  IConfiguration getDefaultConfiguration();

  void setDefaultConfiguration(IConfiguration configuration);

  boolean setDefaultConfiguration(String name);

  String getConfigurationName();

  String[] getConfigurationNames();

  void setRebuildState(boolean rebuild);

  boolean needsRebuild();

  boolean isValid();

  boolean isDirty();

  void setDirty(boolean isDirty);

  IResource getOwner();
}
