// Stand-in for CDT's managed-build model: the managed project of a workspace project (its configurations).
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.resources.IProject;

/**
 * Keeps configurations keyed by id in insertion order, with info set by ManagedBuildInfo.
 * createConfiguration uses createFromExtension for an extension parent, otherwise copies it, and
 * replaces any entry with the same id; the clone variant does the same. isValid needs a project
 * type and at least one configuration, each valid.
 */
public class ManagedProject implements IManagedProject {
  final IProject owner;
  final ProjectType projectType;
  final Map<String, Configuration> configurations = new LinkedHashMap<String, Configuration>();
  boolean valid = true;
  /** The build information this managed project belongs to. */
  ManagedBuildInfo info;

  public ManagedProject(IProject owner, ProjectType projectType) {
    this.owner = owner;
    this.projectType = projectType;
  }

  /** A deep copy with the same ids (a working copy). */
  ManagedProject copy() {
    ManagedProject mp = new ManagedProject(owner, projectType);
    mp.valid = valid;
    for (Configuration c : configurations.values()) {
      mp.configurations.put(c.id, Configuration.copy(mp, c, c.id, c.name, true));
    }
    return mp;
  }

  public ManagedBuildInfo getBuildInfo() {
    return info;
  }

  @Override
  public String getId() {
    return owner.getName() + "." + (projectType != null ? projectType.id : "unknown");
  }

  @Override
  public String getName() {
    return owner.getName();
  }

  @Override
  public synchronized IConfiguration[] getConfigurations() {
    return configurations.values().toArray(new IConfiguration[0]);
  }

  public synchronized List<Configuration> configurationList() {
    return new ArrayList<Configuration>(configurations.values());
  }

  @Override
  public synchronized IConfiguration getConfiguration(String id) {
    return configurations.get(id);
  }

  synchronized void add(Configuration c) {
    configurations.put(c.id, c);
  }

  @Override
  public synchronized IConfiguration createConfiguration(IConfiguration parent, String id) {
    Configuration p = (Configuration) parent;
    Configuration c = p.isExtensionElement() ? Configuration.createFromExtension(this, p, id, p.getName())
        : Configuration.copy(this, p, id, p.getName(), false);
    configurations.put(id, c);
    return c;
  }

  @Override
  public synchronized IConfiguration createConfigurationClone(IConfiguration parent, String id) {
    return createConfiguration(parent, id);
  }

  @Override
  public synchronized void removeConfiguration(String id) {
    configurations.remove(id);
  }

  @Override
  public IProjectType getProjectType() {
    return projectType;
  }

  @Override
  public IProject getOwner() {
    return owner;
  }

  @Override
  public synchronized boolean isValid() {
    if (!valid || projectType == null || configurations.isEmpty()) {
      return false;
    }
    for (Configuration c : configurations.values()) {
      if (!c.isValid()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return getName();
  }
}
