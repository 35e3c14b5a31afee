// Stand-in for CDT's managed-build model: a project type of the build definitions.
package org.eclipse.cdt.managedbuilder.core;

public interface IProjectType extends IBuildObject {
  IConfiguration[] getConfigurations();

  IConfiguration getConfiguration(String id);

  boolean isAbstract();

  boolean isSupported();
}
