// Stand-in for CDT's managed-build model: build information of a folder. The root folder info shares the
// configuration's tool chain; another folder has a copy of the tool chain whose tools' super-classes are
// the tools of the folder above.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.List;

import org.eclipse.cdt.internal.core.settings.model.CFolderDescription;
import org.eclipse.cdt.internal.core.settings.model.CResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IPath;

public class FolderInfo extends ResourceInfo implements IFolderInfo {
  ToolChain toolChain;

  FolderInfo(Configuration config, String id, IPath path, ToolChain toolChain) {
    super(config, id, path);
    this.toolChain = toolChain;
  }

  boolean isRoot() {
    return path.isEmpty();
  }

  @Override
  public ITool[] getTools() {
    return toolChain.getTools();
  }

  @Override
  List<Tool> toolList() {
    return toolChain.tools;
  }

  @Override
  public ITool[] getFilteredTools() {
    return toolChain.getTools();
  }

  @Override
  public IToolChain getToolChain() {
    return toolChain;
  }

  @Override
  public ITool[] getToolsBySuperClassId(String toolId) {
    return toolChain.getToolsBySuperClassId(toolId);
  }

  @Override
  public synchronized CResourceDescription getResourceDescription() {
    if (description == null) {
      description = new CFolderDescription(this);
    }
    return description;
  }
}
