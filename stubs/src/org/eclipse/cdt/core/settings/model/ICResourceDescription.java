// Stand-in for CDT's resource description: a configuration's settings for a folder or file.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

public interface ICResourceDescription {
  String getId();

  String getName();

  ICConfigurationDescription getConfiguration();

  /** Project-relative path (empty for the root folder). */
  IPath getPath();

  ICFolderDescription getParentFolderDescription();

  boolean isExcluded();

  void setExcluded(boolean excluded);

  boolean isReadOnly();
}
