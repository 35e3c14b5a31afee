// Stand-in for CDT's managed-build model: the tool chain of a configuration (or of a folder).
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IBuildObject {
  ITool[] getTools();

  ITool getTool(String id);

  ITool[] getToolsBySuperClassId(String id);

  IToolChain getSuperClass();

  IConfiguration getParent();

  IFolderInfo getParentFolderInfo();

  boolean isExtensionElement();
}
