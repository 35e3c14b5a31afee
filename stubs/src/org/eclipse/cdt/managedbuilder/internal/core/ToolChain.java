// Stand-in for CDT's managed-build model: a tool chain (a definition, an extension configuration's, or a
// project configuration's / folder's copy holding copies of the tools).
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

/**
 * Holds a tool chain whose name falls back along its super-class chain and whose folder info falls
 * back to the configuration's root folder; getTools sees only this chain's own tools, unlike CDT,
 * which also merges in the tools of the super-class chain.
 */
public class ToolChain implements IToolChain {
  final String id;
  final String name;
  final ToolChain superClass;
  final boolean extension;
  Configuration config;
  FolderInfo folderInfo;
  final List<Tool> tools = new ArrayList<Tool>();
  /** Definition attributes: the ISA family and the host's tool chain kind it serves. */
  String isaFamily;
  String toolChainKind;

  ToolChain(String id, String name, ToolChain superClass, boolean extension) {
    this.id = id;
    this.name = name;
    this.superClass = superClass;
    this.extension = extension;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    if (name == null && superClass != null) {
      return superClass.getName();
    }
    return name == null ? id : name;
  }

  @Override
  public ITool[] getTools() {
    return tools.toArray(new ITool[0]);
  }

  public List<Tool> toolList() {
    return tools;
  }

  @Override
  public ITool getTool(String toolId) {
    for (Tool t : tools) {
      if (t.id.equals(toolId)) {
        return t;
      }
    }
    return null;
  }

  @Override
  public ITool[] getToolsBySuperClassId(String toolId) {
    List<ITool> list = new ArrayList<ITool>();
    for (Tool t : tools) {
      if (t.isKindOf(toolId)) {
        list.add(t);
      }
    }
    return list.toArray(new ITool[0]);
  }

  @Override
  public IToolChain getSuperClass() {
    return superClass;
  }

  @Override
  public IConfiguration getParent() {
    return config;
  }

  @Override
  public IFolderInfo getParentFolderInfo() {
    if (folderInfo != null) {
      return folderInfo;
    }
    return config != null ? config.getRootFolderInfo() : null;
  }

  @Override
  public boolean isExtensionElement() {
    return extension;
  }

  @Override
  public String toString() {
    return getName();
  }
}
