// Stand-in for CDT's C model element.
package org.eclipse.cdt.core.model;

import java.net.URI;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public interface ICElement extends IAdaptable {
  int C_MODEL = 10;
  int C_PROJECT = 11;
  int C_CCONTAINER = 12;
  int C_UNIT = 60;

  int getElementType();

  String getElementName();

  ICElement getParent();

  ICProject getCProject();

  /** The workspace resource, or null for an element outside the workspace. */
  IResource getResource();

  /** The workspace full path, or the file system location for an element outside the workspace. */
  IPath getPath();

  URI getLocationURI();

  boolean exists();
}
