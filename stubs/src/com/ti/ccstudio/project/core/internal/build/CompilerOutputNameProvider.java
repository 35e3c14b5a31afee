// Stand-in for the host's compiler output-name rules: a source's object file keeps the source's
// project-relative path with the tool chain's object extension (obj for the TI tool chain, o for
// the others), under the compiler's explicit object directory when its option sets one.
package com.ti.ccstudio.project.core.internal.build;

import java.util.ArrayList;
import java.util.List;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.internal.build.IXManagedOutputNameProvider;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CompilerOutputNameProvider implements IXManagedOutputNameProvider {

  /** Commands of the compiler option that names the object directory. */
  static final String[] OBJ_DIRECTORY_COMMANDS = {"--obj_directory", "-fr"};

  /** Extension of the dependency file written beside each object. */
  static final String DEPENDENCY_EXTENSION = "d";

  public CompilerOutputNameProvider() {
  }

  @Override
  public IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames) {
    IConfiguration cfg = ToolFlags.configurationOf(tool);
    String ext = getOutputExtension(tool, cfg != null ? CTIProjectCoreUtils.getToolChain(cfg) : null);
    List<IPath> result = new ArrayList<IPath>();
    for (IPath input : primaryInputNames) {
      result.add(objectPath(input, tool, cfg, ext));
    }
    return result.toArray(new IPath[result.size()]);
  }

  @Override
  public IPath[] getAllOutputNames(ITool tool, IPath[] primaryInputNames, int buildKind) {
    List<IPath> result = new ArrayList<IPath>();
    for (IPath obj : getOutputNames(tool, primaryInputNames)) {
      result.add(obj);
      result.add(obj.addFileExtension(DEPENDENCY_EXTENSION));
    }
    return result.toArray(new IPath[result.size()]);
  }

  /** The object extension of the tool chain: obj for TI, o for the others. */
  public static String getOutputExtension(ITool compiler, ICommonTypes.ToolChain toolChain) {
    return toolChain == ICommonTypes.ToolChain.TI ? "obj" : "o";
  }

  /**
   * The object directory the compiler's option sets (relative paths count from the working
   * directory), or null when the option is not set. With relativeToWorkingDirectory the result is
   * given relative to the working directory when it lies inside it, otherwise absolute.
   */
  public static IPath getExplicitObjDirectoryPath(IPath inputFileLocation, ITool tool, IProject project,
      IPath workingDirectory, boolean relativeToWorkingDirectory) {
    IConfiguration cfg = ToolFlags.configurationOf(tool);
    String value = ToolFlags.optionValueByCommand(tool, cfg, OBJ_DIRECTORY_COMMANDS);
    if (value == null || value.trim().isEmpty() || value.contains("${")) {
      return null;
    }
    IPath dir = Path.fromOSString(value.trim());
    if (!dir.isAbsolute()) {
      if (!relativeToWorkingDirectory && workingDirectory != null) {
        dir = workingDirectory.append(dir);
      }
      return dir;
    }
    if (relativeToWorkingDirectory && workingDirectory != null && workingDirectory.isPrefixOf(dir)) {
      return dir.makeRelativeTo(workingDirectory);
    }
    return dir;
  }

  /** The object of an input (project-relative path or location), relative to the build directory. */
  static IPath objectPath(IPath input, ITool tool, IConfiguration cfg, String ext) {
    IPath rel = input;
    if (input.isAbsolute() && cfg != null) {
      IProject project = cfg.getOwner().getProject();
      IPath buildDir = project.getLocation() != null ? project.getLocation().append(cfg.getName()) : null;
      if (buildDir != null && buildDir.isPrefixOf(input)) {
        rel = input.makeRelativeTo(buildDir);
      } else if (project.getLocation() != null && project.getLocation().isPrefixOf(input)) {
        rel = input.makeRelativeTo(project.getLocation());
      } else {
        rel = new Path(input.lastSegment());
      }
    }
    IPath obj = rel.removeFileExtension().addFileExtension(ext);
    if (cfg != null) {
      IProject project = cfg.getOwner().getProject();
      IPath wd = project.getLocation() != null ? project.getLocation().append(cfg.getName()) : null;
      IPath explicit = getExplicitObjDirectoryPath(input, tool, project, wd, true);
      if (explicit != null) {
        obj = explicit.append(obj.lastSegment());
      }
    }
    return obj;
  }
}
