// Stand-in for CDT's project description event: LOADED when a project's model is read from .cproject,
// APPLIED when it was saved (saveBuildInfo, setProjectDescription, createBuildInfo; the old description is
// null for a project just made a managed-build project).
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public final class CProjectDescriptionEvent {
  public static final int LOADED = 1;
  public static final int ABOUT_TO_APPLY = 1 << 1;
  public static final int APPLIED = 1 << 2;
  public static final int COPY_CREATED = 1 << 3;
  public static final int DATA_APPLIED = 1 << 4;
  public static final int ALL = -1;

  private final int type;
  private final IProject project;
  private final ICProjectDescription newDescription;
  private final ICProjectDescription oldDescription;

  public CProjectDescriptionEvent(int type, IProject project, ICProjectDescription newDescription,
      ICProjectDescription oldDescription) {
    this.type = type;
    this.project = project;
    this.newDescription = newDescription;
    this.oldDescription = oldDescription;
  }

  public int getEventType() {
    return type;
  }

  public IProject getProject() {
    return project;
  }

  public ICProjectDescription getNewCProjectDescription() {
    return newDescription;
  }

  public ICProjectDescription getOldCProjectDescription() {
    return oldDescription;
  }

  public ICProjectDescription getAppliedCProjectDescription() {
    return newDescription;
  }
}
