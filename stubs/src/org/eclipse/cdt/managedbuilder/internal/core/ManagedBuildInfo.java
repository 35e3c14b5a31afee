// Stand-in for CDT's managed-build model: a project's build information: its managed project, default
// (active) configuration and CDT project description. The live one is kept per project by
// ManagedBuildManager; a working copy stands for a model a project had before it was reloaded.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.List;

import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;

/**
 * Holds the managed project, the default configuration and a lazily built description.
 * createWorkingCopy deep-copies the managed project and finds the default configuration again by
 * id. applyFrom detaches the default configuration from the current description, adopts a fresh
 * copy of the source and links it to this info, then clears the description so the next
 * getProjectDescription builds a new one. getDefaultConfiguration falls back to the first
 * configuration, or null, once the stored one is gone.
 */
public class ManagedBuildInfo implements IManagedBuildInfo {
  final IProject project;
  ManagedProject managedProject;
  Configuration defaultConfiguration;
  final boolean workingCopy;
  private CProjectDescription description;

  public ManagedBuildInfo(IProject project, ManagedProject managedProject, boolean workingCopy) {
    this.project = project;
    this.managedProject = managedProject;
    this.workingCopy = workingCopy;
    managedProject.info = this;
  }

  public boolean isWorkingCopy() {
    return workingCopy;
  }

  /** A working copy: a deep copy of the managed project with the same ids and default configuration. */
  public synchronized ManagedBuildInfo createWorkingCopy() {
    ManagedBuildInfo copy = new ManagedBuildInfo(project, managedProject.copy(), true);
    copy.defaultConfiguration = defaultConfiguration == null ? null
        : (Configuration) copy.managedProject.getConfiguration(defaultConfiguration.id);
    return copy;
  }

  /** Takes over a copy of src's content; returns the description that showed the previous content. */
  public synchronized CProjectDescription applyFrom(ManagedBuildInfo src) {
    CProjectDescription old = getProjectDescription();
    old.detach((Configuration) getDefaultConfiguration());
    ManagedBuildInfo copy = src.createWorkingCopy();
    managedProject = copy.managedProject;
    managedProject.info = this;
    defaultConfiguration = copy.defaultConfiguration;
    description = null;
    return old;
  }

  public synchronized CProjectDescription getProjectDescription() {
    if (description == null) {
      description = new CProjectDescription(this, managedProject, false);
    }
    return description;
  }

  public IProject getProject() {
    return project;
  }

  public ManagedProject managedProject() {
    return managedProject;
  }

  @Override
  public synchronized IManagedProject getManagedProject() {
    return managedProject;
  }

  @Override
  public synchronized IConfiguration getDefaultConfiguration() {
    if (defaultConfiguration == null || managedProject.getConfiguration(defaultConfiguration.id) != defaultConfiguration) {
      List<Configuration> list = managedProject.configurationList();
      defaultConfiguration = list.isEmpty() ? null : list.get(0);
    }
    return defaultConfiguration;
  }

  @Override
  public synchronized void setDefaultConfiguration(IConfiguration configuration) {
    if (configuration instanceof Configuration && configuration.getManagedProject() == managedProject) {
      defaultConfiguration = (Configuration) configuration;
    }
  }

  @Override
  public synchronized boolean setDefaultConfiguration(String name) {
    for (Configuration c : managedProject.configurationList()) {
      if (c.getName().equals(name)) {
        defaultConfiguration = c;
        return true;
      }
    }
    return false;
  }

  @Override
  public String getConfigurationName() {
    IConfiguration c = getDefaultConfiguration();
    return c == null ? "" : c.getName();
  }

  @Override
  public String[] getConfigurationNames() {
    List<Configuration> list = managedProject.configurationList();
    String[] names = new String[list.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = list.get(i).getName();
    }
    return names;
  }

  @Override
  public void setRebuildState(boolean rebuild) {
    for (Configuration c : managedProject.configurationList()) {
      c.setRebuildState(rebuild);
    }
  }

  @Override
  public boolean needsRebuild() {
    IConfiguration c = getDefaultConfiguration();
    return c != null && c.needsRebuild();
  }

  @Override
  public boolean isValid() {
    return managedProject != null && managedProject.isValid();
  }

  @Override
  public boolean isDirty() {
    for (Configuration c : managedProject.configurationList()) {
      if (c.isDirty()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setDirty(boolean isDirty) {
    for (Configuration c : managedProject.configurationList()) {
      c.setDirty(isDirty);
    }
  }

  @Override
  public IProject getOwner() {
    return project;
  }
}
