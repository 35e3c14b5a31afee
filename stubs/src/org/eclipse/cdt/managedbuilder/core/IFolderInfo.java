// Stand-in for CDT's managed-build model: build information of a folder (the root folder is the whole
// configuration).
package org.eclipse.cdt.managedbuilder.core;

public interface IFolderInfo extends IResourceInfo {
  ITool[] getFilteredTools();

  IToolChain getToolChain();

  ITool[] getToolsBySuperClassId(String id);
}
