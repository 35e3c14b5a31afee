// Stand-in for CDT's managed-build model: the managed project of a workspace project.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IManagedProject extends IBuildObject {
  IConfiguration[] getConfigurations();

  IConfiguration getConfiguration(String id);

  /** A new configuration made from parent (an extension configuration or one of this project's). */
  IConfiguration createConfiguration(IConfiguration parent, String id);

  /** A full copy of parent (settings, tools, options, per-resource data) under the given id. */
  IConfiguration createConfigurationClone(IConfiguration parent, String id);

  void removeConfiguration(String id);

  IProjectType getProjectType();

  IResource getOwner();

  boolean isValid();
}
