// Stand-in for CDT's translation unit (a C/C++/assembly source or header).
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public interface ITranslationUnit extends ICElement {
  /** The workspace file, or null for a unit outside the workspace. */
  IFile getFile();

  IPath getLocation();

  String getContentTypeId();

  boolean isHeaderUnit();

  boolean isSourceUnit();
}
