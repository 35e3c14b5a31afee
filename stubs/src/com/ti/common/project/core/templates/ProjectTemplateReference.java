/*
 * Stand-in for the host's reference to a project template for given project attributes (the
 * template as it applies to that device, tool chain and output type), not available outside the
 * host. Compared by template id and attributes.
 */
package com.ti.common.project.core.templates;

import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.initializer.ProjectAttributes;

public class ProjectTemplateReference implements IProjectTemplate {

  private final IProjectTemplate reference;
  private final ProjectAttributes context;

  public ProjectTemplateReference(IProjectTemplate reference, ProjectAttributes context) {
    // A reference to a reference refers to the template itself.
    while (reference instanceof ProjectTemplateReference) {
      reference = ((ProjectTemplateReference) reference).reference;
    }
    this.reference = reference;
    this.context = context;
  }

  /** The referenced template. */
  public IProjectTemplate getReference() {
    return reference;
  }

  /** Stand-in extra: the attributes the reference applies the template for. */
  public ProjectAttributes getContext() {
    return context;
  }

  @Override
  public String getId() {
    return reference.getId();
  }

  @Override
  public String getName() {
    return reference.getName();
  }

  @Override
  public String getDescription() {
    return reference.getDescription();
  }

  @Override
  public Bundle getContributingBundle() {
    return reference.getContributingBundle();
  }

  @Override
  public boolean isFragment() {
    return reference.isFragment();
  }

  @Override
  public OutputType getOutputType() {
    return reference.getOutputType();
  }

  @Override
  public boolean isApplicable(ProjectAttributes attributes) {
    return reference.isApplicable(attributes);
  }

  @Override
  public Map<IPath, URL> getFiles(ProjectAttributes attributes) {
    return reference.getFiles(attributes);
  }

  @Override
  public Set<IPath> getFilesToOpen(ProjectAttributes attributes) {
    return reference.getFilesToOpen(attributes);
  }

  /** Stand-in extra: project-relative target path -> source of each file the template adds for the context. */
  public Map<IPath, URL> getFiles() {
    return reference.getFiles(context);
  }

  /** Stand-in extra: the project-relative paths of the added files to open (may be empty). */
  public Set<IPath> getFilesToOpen() {
    return reference.getFilesToOpen(context);
  }

  @Override
  public Map<String, String> getBuildOptions() {
    return reference.getBuildOptions();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProjectTemplateReference && ((ProjectTemplateReference) o).getId().equals(getId())
        && Objects.equals(((ProjectTemplateReference) o).context, context);
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }
}
