/*
 * Stand-in for the host's project nature (com.ti.ccstudio.core.ccsnature), which marks a project
 * as one of the host's kind. The builder is added by the managed-build model, not by the nature.
 */
package com.ti.ccstudio.project.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class CCSProjectNature implements IProjectNature {

  private IProject project;

  @Override
  public void configure() {
  }

  @Override
  public void deconfigure() {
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
