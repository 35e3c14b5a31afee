// Stand-in for CDT's managed-build model: build information of one file; its tools are copies of the tools
// of the folder above that build the file (their super-classes).
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.internal.core.settings.model.CFileDescription;
import org.eclipse.cdt.internal.core.settings.model.CResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

public class FileInfo extends ResourceInfo implements IFileInfo {
  final List<Tool> tools = new ArrayList<Tool>();

  FileInfo(Configuration config, String id, IPath path) {
    super(config, id, path);
  }

  @Override
  public ITool[] getTools() {
    return tools.toArray(new ITool[0]);
  }

  @Override
  List<Tool> toolList() {
    return tools;
  }

  @Override
  public String getResourcePath() {
    return config.getOwner() == null ? path.makeAbsolute().toString()
        : config.getOwner().getFullPath().append(path).toString();
  }

  @Override
  public ITool[] getToolsToInvoke() {
    return getTools();
  }

  @Override
  public synchronized CResourceDescription getResourceDescription() {
    if (description == null) {
      description = new CFileDescription(this);
    }
    return description;
  }
}
