// Stand-in for CDT's managed-build model: build information of a folder or file of a configuration.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.internal.core.settings.model.CResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

public abstract class ResourceInfo implements IResourceInfo {
  final String id;
  final Configuration config;
  final IPath path;
  CResourceDescription description;

  ResourceInfo(Configuration config, String id, IPath path) {
    this.config = config;
    this.id = id;
    this.path = path;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return path.isEmpty() ? "/" : path.toString();
  }

  @Override
  public IConfiguration getParent() {
    return config;
  }

  public Configuration getConfiguration() {
    return config;
  }

  @Override
  public IPath getPath() {
    return path;
  }

  @Override
  public ITool getTool(String toolId) {
    for (ITool t : getTools()) {
      if (t.getId().equals(toolId)) {
        return t;
      }
    }
    return null;
  }

  abstract java.util.List<Tool> toolList();

  @Override
  public boolean isExcluded() {
    return config.isExcluded(path);
  }

  @Override
  public void setExclude(boolean excluded) {
    config.setExcluded(path, excluded);
  }

  @Override
  public IOption setOption(IHoldsOptions holder, IOption option, boolean value) throws BuildException {
    return config.setOptionValue(holder, option, Boolean.valueOf(value));
  }

  @Override
  public IOption setOption(IHoldsOptions holder, IOption option, String value) throws BuildException {
    return config.setOptionValue(holder, option, value);
  }

  @Override
  public IOption setOption(IHoldsOptions holder, IOption option, String[] value) throws BuildException {
    return config.setOptionValue(holder, option, value);
  }

  /** The CDT resource description of this info (created once). */
  public abstract CResourceDescription getResourceDescription();

  @Override
  public String toString() {
    return config.getName() + ":" + getName();
  }
}
