// Stand-in for CDT's managed-build model: per-folder or per-file build information of a configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IResourceInfo extends IBuildObject {
  IConfiguration getParent();

  /** Project-relative path (empty for the configuration's root folder). */
  IPath getPath();

  ITool[] getTools();

  ITool getTool(String id);

  boolean isExcluded();

  void setExclude(boolean excluded);

  IOption setOption(IHoldsOptions holder, IOption option, boolean value) throws BuildException;

  IOption setOption(IHoldsOptions holder, IOption option, String value) throws BuildException;

  IOption setOption(IHoldsOptions holder, IOption option, String[] value) throws BuildException;
}
