/*
 * Stand-in for the host's target configuration manager, not available outside the host: which of
 * a project's target configuration files (*.ccxml) is the active one. The choice is kept as a
 * persistent project property (project-relative path); without one, the first *.ccxml file (by
 * name) of the project's targetConfigs folder is active.
 */
package com.ti.ccstudio.system.setup.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;

import com.ti.common.core.internal.CommonCorePlugin;

public final class TargetConfigurationManager {

  public static final TargetConfigurationManager INSTANCE = new TargetConfigurationManager();

  /** The project folder that holds the target configuration files. */
  public static final String TARGET_CONFIGS_FOLDER = "targetConfigs"; //$NON-NLS-1$

  /** The file extension of target configuration files. */
  public static final String TARGET_CONFIG_EXTENSION = "ccxml"; //$NON-NLS-1$

  /** The persistent project property holding the active target configuration. */
  public static final QualifiedName PROP__ACTIVE_TARGET_CONFIGURATION =
      new QualifiedName("com.ti.ccstudio.system.setup", "activeTargetConfiguration"); //$NON-NLS-1$ //$NON-NLS-2$

  private TargetConfigurationManager() {
  }

  /**
   * Makes a file of the project its active target configuration (a project-relative path; null or
   * empty clears the choice). A project that cannot take the property is logged and left alone.
   */
  public void setActiveTargetConfigurationProperty(IProject project, String projectRelativePath) {
    try {
      String value = projectRelativePath == null || projectRelativePath.trim().isEmpty() ? null : projectRelativePath;
      project.setPersistentProperty(PROP__ACTIVE_TARGET_CONFIGURATION, value);
    } catch (CoreException e) {
      CommonCorePlugin.log("Cannot set the active target configuration of " + project.getName(), e); //$NON-NLS-1$
    }
  }

  /** Stand-in extra: the active target configuration file of a project, or null. */
  public IFile getActiveTargetConfiguration(IProject project) throws CoreException {
    if (project == null || !project.isAccessible()) {
      return null;
    }
    String path = project.getPersistentProperty(PROP__ACTIVE_TARGET_CONFIGURATION);
    if (path != null) {
      IFile file = project.getFile(path);
      if (file.exists()) {
        return file;
      }
    }
    List<IFile> files = getTargetConfigurations(project);
    return files.isEmpty() ? (path != null ? project.getFile(path) : null) : files.get(0);
  }

  /** The file-system location of the project's active target configuration, or null if none. */
  public IPath getTargetConfigurationLocation(IProject project) throws CoreException {
    IFile file = getActiveTargetConfiguration(project);
    return file == null ? null : file.getLocation();
  }

  /** Stand-in extra: the *.ccxml files of the project's targetConfigs folder, by name. */
  public List<IFile> getTargetConfigurations(IProject project) throws CoreException {
    List<IFile> result = new ArrayList<>();
    IFolder folder = project.getFolder(TARGET_CONFIGS_FOLDER);
    if (folder.exists()) {
      for (IResource r : folder.members()) {
        if (r.getType() == IResource.FILE && TARGET_CONFIG_EXTENSION.equalsIgnoreCase(r.getFileExtension())) {
          result.add((IFile) r);
        }
      }
    }
    result.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    return result;
  }
}
