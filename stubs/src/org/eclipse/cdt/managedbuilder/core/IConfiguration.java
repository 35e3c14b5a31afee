// Stand-in for CDT's managed-build model: a build configuration (an extension configuration of the build
// definitions, or a project's configuration whose getParent() is one). Stand-in extra: the host's
// per-configuration settings (getSetting/setSetting), persisted with the configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public interface IConfiguration extends IBuildObject {
  void setName(String name);

  String getDescription();

  void setDescription(String description);

  /** The configuration this one was made from (for a project's configuration: the extension one). */
  IConfiguration getParent();

  IManagedProject getManagedProject();

  IProjectType getProjectType();

  /** The project (null for an extension configuration). */
  IResource getOwner();

  boolean isExtensionElement();

  IToolChain getToolChain();

  ITool[] getTools();

  ITool[] getFilteredTools();

  ITool getTool(String id);

  ITool[] getToolsBySuperClassId(String id);

  ITool getToolFromInputExtension(String sourceExtension);

  ITool getToolFromOutputExtension(String extension);

  IOption setOption(IHoldsOptions holder, IOption option, boolean value) throws BuildException;

  IOption setOption(IHoldsOptions holder, IOption option, String value) throws BuildException;

  IOption setOption(IHoldsOptions holder, IOption option, String[] value) throws BuildException;

  IFolderInfo getRootFolderInfo();

  /** The info of that project-relative path; not exact: the nearest info of the path or a parent. */
  IResourceInfo getResourceInfo(IPath path, boolean exactPath);

  IResourceInfo[] getResourceInfos();

  IFolderInfo createFolderInfo(IPath path) throws BuildException;

  IFileInfo createFileInfo(IPath path);

  IResourceConfiguration createResourceConfiguration(IFile file);

  /** The file info of the resource with that full path ("/project/src/a.c"), or null. */
  IResourceConfiguration getResourceConfiguration(String resPath);

  IResourceConfiguration[] getResourceConfigurations();

  void removeResourceInfo(IPath path);

  void removeResourceConfiguration(IResourceInfo resConfig);

  String getArtifactName();

  void setArtifactName(String name);

  String getArtifactExtension();

  void setArtifactExtension(String extension);

  String getPrebuildStep();

  void setPrebuildStep(String step);

  String getPostbuildStep();

  void setPostbuildStep(String step);

  String getPreannouncebuildStep();

  void setPreannouncebuildStep(String announceStep);

  String getPostannouncebuildStep();

  void setPostannouncebuildStep(String announceStep);

  IBuilder getBuilder();

  IBuilder getEditableBuilder();

  boolean needsRebuild();

  void setRebuildState(boolean rebuild);

  boolean isDirty();

  void setDirty(boolean dirty);

  boolean isValid();

  /** Stand-in extra: a host setting of this configuration, or null. */
  String getSetting(String key);

  /** Stand-in extra: sets a host setting of this configuration; null removes it. */
  void setSetting(String key, String value);
}
