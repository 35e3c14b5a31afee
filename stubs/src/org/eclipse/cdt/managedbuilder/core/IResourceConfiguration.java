// Stand-in for CDT's managed-build model: build information of a single file.
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceConfiguration extends IResourceInfo {
  /** The file's full workspace path, e.g. "/project/src/main.c". */
  String getResourcePath();

  ITool[] getToolsToInvoke();
}
