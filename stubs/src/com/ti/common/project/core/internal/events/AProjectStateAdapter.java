// Stand-in for the host's project-state listener adapter: the callbacks ProjectStateMonitor makes on
// project events (created, imported, loaded, unloaded, build pre/post, configuration changes,
// resource changes). Every callback does nothing here; listeners override the ones they need.
package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

public abstract class AProjectStateAdapter {

  public AProjectStateAdapter() {
  }

  /** A project was created by the host's project creator. */
  public void onProjectCreated(ICProjectDescription project) throws CoreException {
  }

  /** A project was imported into the workspace. */
  public void onProjectImported(ICProjectDescription project) throws CoreException {
  }

  /** The project's build model is available (workspace start, project opened, added or created). */
  public void onProjectLoaded(ICProjectDescription project) throws CoreException {
  }

  /** The project is being closed or deleted. */
  public void onProjectUnloaded(IProject project) throws CoreException {
  }

  /** A build of the project starts; buildKind is an IncrementalProjectBuilder constant. */
  public void onProjectBuild_Pre(ICProjectDescription project, int buildKind) throws CoreException {
  }

  /** A build of the project ended; buildKind is an IncrementalProjectBuilder constant. */
  public void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException {
  }

  /** The settings of a configuration of the project were changed and saved. */
  public void onConfigurationModified(ICProjectDescription project,
      ICConfigurationDescription configuration) throws CoreException {
  }

  /** The active configuration of the project changed. */
  public void onActiveConfigurationChanged(ICProjectDescription project,
      ICConfigurationDescription newActiveConfiguration,
      ICConfigurationDescription previousActiveConfiguration) throws CoreException {
  }

  /**
   * A resource was added to the project. All resources added by one workspace change get the same
   * event object.
   */
  public void onResourceAdded(IResource resource, IProject project, IResourceChangeEvent event)
      throws CoreException {
  }

  /** A resource of the project was added, removed or changed (delta gives which). */
  public void onResourceChanged(IResource resource, IResourceDelta delta, IProject project,
      IResourceChangeEvent event) throws CoreException {
  }
}
