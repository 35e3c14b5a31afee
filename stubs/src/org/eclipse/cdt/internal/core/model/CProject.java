// Stand-in for CDT's C project element: the handle of a workspace project in the C model.
package org.eclipse.cdt.internal.core.model;

import java.net.URI;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.ide.IDE;

public class CProject extends CElement implements ICProject {
  private final IProject project;

  public CProject(IProject project) {
    // The parent is null here, so getParent on a project gives null, whereas in CDT a C project's
    // parent is the C model element.
    super(null);
    this.project = project;
  }

  @Override
  public IProject getProject() {
    return project;
  }

  @Override
  public int getElementType() {
    return C_PROJECT;
  }

  @Override
  public String getElementName() {
    return project.getName();
  }

  @Override
  public ICProject getCProject() {
    return this;
  }

  @Override
  public IResource getResource() {
    return project;
  }

  @Override
  public IPath getPath() {
    return project.getFullPath();
  }

  @Override
  public URI getLocationURI() {
    return project.getLocationURI();
  }

  @Override
  public boolean exists() {
    return CoreModel.hasCNature(project);
  }

  @Override
  protected String getSharedImageName() {
    return IDE.SharedImages.IMG_OBJ_PROJECT;
  }
}
