// Stand-in for CDT's project description implementation: a view of a project's managed-build model (the
// live one, or a working copy for a writable description).
package org.eclipse.cdt.internal.core.settings.model;

import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;

public class CProjectDescription implements ICProjectDescription {
  private final ManagedBuildInfo info;
  private final ManagedProject managedProject;
  private final boolean readOnly;
  /** The active configuration when this description no longer shows the info's content. */
  private Configuration detachedActive;

  public CProjectDescription(ManagedBuildInfo info, ManagedProject managedProject, boolean readOnly) {
    this.info = info;
    this.managedProject = managedProject;
    this.readOnly = readOnly;
  }

  /** Called when the info takes over other content: this description keeps showing the old one. */
  public void detach(Configuration active) {
    detachedActive = active;
  }

  public ManagedBuildInfo getBuildInfo() {
    return info;
  }

  private boolean attached() {
    return info.managedProject() == managedProject;
  }

  @Override
  public IProject getProject() {
    return info.getProject();
  }

  @Override
  public String getName() {
    return info.getProject().getName();
  }

  @Override
  public ICConfigurationDescription[] getConfigurations() {
    List<Configuration> list = managedProject.configurationList();
    ICConfigurationDescription[] result = new ICConfigurationDescription[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i).getConfigurationDescription();
    }
    return result;
  }

  @Override
  public ICConfigurationDescription getActiveConfiguration() {
    Configuration c = attached() ? (Configuration) info.getDefaultConfiguration() : detachedActive;
    return c == null ? null : c.getConfigurationDescription();
  }

  @Override
  public void setActiveConfiguration(ICConfigurationDescription cfg) {
    // There is no read-only check: a read-only attached description still changes the info's
    // default configuration, where CDT throws a WriteAccessException; a description of another
    // class, or one that is detached, is silently ignored.
    if (cfg instanceof CConfigurationDescription && attached()) {
      info.setDefaultConfiguration(((CConfigurationDescription) cfg).getConfigurationObject());
    }
  }

  @Override
  public ICConfigurationDescription getConfigurationByName(String name) {
    for (Configuration c : managedProject.configurationList()) {
      if (c.getName().equals(name)) {
        return c.getConfigurationDescription();
      }
    }
    return null;
  }

  @Override
  public ICConfigurationDescription getConfigurationById(String id) {
    Configuration c = (Configuration) managedProject.getConfiguration(id);
    return c == null ? null : c.getConfigurationDescription();
  }

  @Override
  public ICConfigurationDescription getDefaultSettingConfiguration() {
    return getActiveConfiguration();
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public String toString() {
    return "CProjectDescription[" + getName() + (readOnly ? "" : ", writable") + "]";
  }
}
