// Stand-in for CDT's configuration description: the CDT side of a build configuration.
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public interface ICConfigurationDescription {
  String getId();

  String getName();

  void setName(String name);

  String getDescription();

  ICProjectDescription getProjectDescription();

  /** This configuration itself (the setting object's configuration). */
  ICConfigurationDescription getConfiguration();

  boolean isActive();

  void setActive();

  boolean isReadOnly();

  ICFolderDescription getRootFolderDescription();

  /** The description of that project-relative path; not exact: the nearest one of the path or a parent. */
  ICResourceDescription getResourceDescription(IPath path, boolean exactPath);

  ICResourceDescription[] getResourceDescriptions();

  ICFolderDescription createFolderDescription(IPath path, ICFolderDescription base) throws CoreException;

  ICFileDescription createFileDescription(IPath path, ICResourceDescription base) throws CoreException;

  void removeResourceDescription(ICResourceDescription des) throws CoreException;

  /** Project name -> referenced configuration id ("" for that project's active configuration). */
  Map<String, String> getReferenceInfo();

  void setReferenceInfo(Map<String, String> refs);
}
