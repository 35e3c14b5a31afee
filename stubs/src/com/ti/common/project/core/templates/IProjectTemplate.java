/*
 * Stand-in for the host's project template, not available outside the host.
 */
package com.ti.common.project.core.templates;

import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.initializer.ProjectAttributes;

public interface IProjectTemplate extends ITemplateObject {

  /** Stand-in extra: true for a template that extends an existing project. */
  boolean isFragment();

  /** Stand-in extra: the template-driven output type the template gives a project, or null. */
  OutputType getOutputType();

  /** Stand-in extra: true if the template suits a project with these attributes. */
  boolean isApplicable(ProjectAttributes attributes);

  /** Stand-in extra: project-relative target path -> source of each file the template adds for the attributes. */
  Map<IPath, URL> getFiles(ProjectAttributes attributes);

  /** Stand-in extra: the project-relative paths of the added files to open (may be empty). */
  Set<IPath> getFilesToOpen(ProjectAttributes attributes);

  /** Stand-in extra: root tool id (e.g. com.ti.ccstudio.buildDefinitions.baseCompilerTool) -> flags to add. */
  Map<String, String> getBuildOptions();
}
