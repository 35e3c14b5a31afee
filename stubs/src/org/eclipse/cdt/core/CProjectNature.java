// Stand-in for CDT's C project nature (org.eclipse.cdt.core.cnature). It marks a project as a C/C++
// project; it adds no builder of its own (the managed-build nature does).
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class CProjectNature implements IProjectNature {
  public static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";

  private IProject project;

  @Override
  public void configure() throws CoreException {
    // The C nature only marks the project; the managed-build nature adds the builder.
  }

  @Override
  public void deconfigure() throws CoreException {
    // Nothing was added by configure.
  }

  @Override
  public IProject getProject() {
    return project;
  }

  @Override
  public void setProject(IProject project) {
    this.project = project;
  }
}
