// Stand-in for CDT's project description: the CDT side of a project's managed-build model.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {
  IProject getProject();

  String getName();

  ICConfigurationDescription[] getConfigurations();

  ICConfigurationDescription getActiveConfiguration();

  void setActiveConfiguration(ICConfigurationDescription cfg);

  ICConfigurationDescription getConfigurationByName(String name);

  ICConfigurationDescription getConfigurationById(String id);

  ICConfigurationDescription getDefaultSettingConfiguration();

  boolean isReadOnly();
}
