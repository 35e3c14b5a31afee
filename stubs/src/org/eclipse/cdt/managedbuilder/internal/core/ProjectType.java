// Stand-in for CDT's managed-build model: a project type of the build definitions, for one ISA family,
// host tool chain and output type.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IProjectType;

public class ProjectType implements IProjectType {
  final String id;
  final String name;
  final String isaFamily;
  final String toolChainKind;
  final String outputType;
  final List<Configuration> configurations = new ArrayList<Configuration>();

  ProjectType(String id, String name, String isaFamily, String toolChainKind, String outputType) {
    this.id = id;
    this.name = name;
    this.isaFamily = isaFamily;
    this.toolChainKind = toolChainKind;
    this.outputType = outputType;
  }

  public boolean matches(String family, String toolChain, String output) {
    return isaFamily.equalsIgnoreCase(family) && toolChainKind.equalsIgnoreCase(toolChain)
        && outputType.equals(output);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public IConfiguration[] getConfigurations() {
    return configurations.toArray(new IConfiguration[0]);
  }

  @Override
  public IConfiguration getConfiguration(String cfgId) {
    for (Configuration c : configurations) {
      if (c.id.equals(cfgId)) {
        return c;
      }
    }
    return null;
  }

  Configuration getConfigurationByName(String cfgName) {
    for (Configuration c : configurations) {
      if (c.name.equals(cfgName)) {
        return c;
      }
    }
    return null;
  }

  @Override
  public boolean isAbstract() {
    // Always false in this stub, whereas CDT's ProjectType reports the isAbstract attribute given
    // in the build definitions.
    return false;
  }

  @Override
  public boolean isSupported() {
    // Always true in this stub, whereas CDT's ProjectType counts as supported only when at least
    // one of its configurations is supported.
    return true;
  }

  @Override
  public String toString() {
    return name;
  }
}
