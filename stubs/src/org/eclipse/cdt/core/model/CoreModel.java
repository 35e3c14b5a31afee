// Stand-in for CDT's CoreModel: the C model elements of workspace resources, and the CDT project
// descriptions of managed-build projects. Every getProjectDescription gives the project's live, writable
// description (the host's pages and services edit the live model too, so a copy would lose their
// changes); setProjectDescription saves it (a description of an older model of the project replaces the
// current one).
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.internal.core.model.CProject;
import org.eclipse.cdt.internal.core.model.TranslationUnit;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

public class CoreModel {
  private static final CoreModel INSTANCE = new CoreModel();

  public static CoreModel getDefault() {
    return INSTANCE;
  }

  public static boolean hasCNature(IProject project) {
    try {
      return project != null && project.isAccessible() && project.hasNature(ManagedBuildManager.C_NATURE_ID);
    } catch (CoreException e) {
      return false;
    }
  }

  /** The C project handle of the project (null for null). */
  public ICProject create(IProject project) {
    return project == null ? null : new CProject(project);
  }

  /** The translation unit of a C/C++/assembly file of a C project, else null. */
  public ICElement create(IFile file) {
    if (file == null || !hasCNature(file.getProject())) {
      return null;
    }
    String contentType = TranslationUnit.contentTypeOf(file.getName());
    if (contentType == null) {
      return null;
    }
    return new TranslationUnit(new CProject(file.getProject()), file, contentType);
  }

  public ICElement create(IResource resource) {
    if (resource instanceof IProject) {
      return create((IProject) resource);
    }
    if (resource instanceof IFile) {
      return create((IFile) resource);
    }
    return null;
  }

  /** The element of a workspace path or of a file system location inside the workspace, else null. */
  public ICElement create(IPath path) {
    if (path == null) {
      return null;
    }
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    IResource res = path.segmentCount() > 0 && !path.isEmpty() ? root.findMember(path) : null;
    if (res == null) {
      IContainer c = root.getContainerForLocation(path);
      if (c != null && c.exists()) {
        res = c;
      } else {
        IFile f = root.getFileForLocation(path);
        res = f != null && f.exists() ? f : null;
      }
    }
    return res == null ? null : create(res);
  }

  // ---- project descriptions

  /** The project's live description, or null when it is not a managed-build project. */
  public ICProjectDescription getProjectDescription(IProject project) {
    return getProjectDescription(project, false);
  }

  /** The project's live description (for reading and writing alike); null if it has none. */
  public ICProjectDescription getProjectDescription(IProject project, boolean write) {
    ManagedBuildInfo info = ManagedBuildManager.getInfo(project);
    return info == null ? null : info.getProjectDescription();
  }

  /** Saves the description's model as the project's model (.cproject). */
  public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
    setProjectDescription(project, des, false, null);
  }

  public void setProjectDescription(IProject project, ICProjectDescription des, boolean force,
      IProgressMonitor monitor) throws CoreException {
    if (!(des instanceof CProjectDescription) || !des.getProject().equals(project)) {
      throw new CoreException(Status.error("Not a description of project " + project.getName()));
    }
    ManagedBuildManager.applyProjectDescription(project, (CProjectDescription) des);
  }

  public void addCProjectDescriptionListener(ICProjectDescriptionListener listener, int eventTypes) {
    CProjectDescriptionManager.getInstance().addListener(listener, eventTypes);
  }

  public void removeCProjectDescriptionListener(ICProjectDescriptionListener listener) {
    CProjectDescriptionManager.getInstance().removeListener(listener);
  }
}
