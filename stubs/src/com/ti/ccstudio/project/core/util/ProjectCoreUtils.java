/*
 * Stand-in for the host's project-model queries (static helpers): a project of the host's kind
 * has the nature com.ti.ccstudio.core.ccsnature and a managed-build model; its configurations
 * keep the device, core, compiler version and tool-chain settings (CCSConfigurationSettings),
 * the project keeps its connection (CCSProjectSettings, .ccsproject).
 */
package com.ti.ccstudio.project.core.util;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.settings.AConfigurationSettings.ConfigurationReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.BackingStoreException;

public class ProjectCoreUtils extends CTIProjectCoreUtils {

  /** The host's project nature. */
  public static final String CCS_NATURE_ID = "com.ti.ccstudio.core.ccsnature";

  /**
   * Patterns (regex -> IStatus severity) that pick the message out of the compiler's error
   * stream when it canonicalizes options; group 1 is the message; the first match wins.
   */
  public static final Map<String, Integer> CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS;

  static {
    Map<String, Integer> m = new LinkedHashMap<String, Integer>();
    m.put("^\\s*>>\\s*(?:FATAL\\s+)?ERROR:\\s*(.*?)\\s*$", IStatus.ERROR);
    m.put("^\\s*(?:fatal\\s+)?error(?:\\s*#\\d+[-A-Z]*)?:\\s*(.*?)\\s*$", IStatus.ERROR);
    m.put("^\\s*>>\\s*WARNING:\\s*(.*?)\\s*$", IStatus.WARNING);
    m.put("^\\s*warning(?:\\s*#\\d+[-A-Z]*)?:\\s*(.*?)\\s*$", IStatus.WARNING);
    m.put("^\\s*remark(?:\\s*#\\d+[-A-Z]*)?:\\s*(.*?)\\s*$", IStatus.INFO);
    CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS = java.util.Collections.unmodifiableMap(m);
  }

  protected ProjectCoreUtils() {
  }

  // ================================================================ project kinds

  public static boolean isCCSProject(IProject project) {
    try {
      return project != null && project.isAccessible() && project.hasNature(CCS_NATURE_ID);
    } catch (CoreException e) {
      return false;
    }
  }

  public static boolean isSystemProject(IProject project) {
    return project != null && project.isAccessible() && SystemProjectSettings.findSystemFile(project).exists();
  }

  public static boolean isExecutableProject(IProject project) {
    OutputType type = getOutputType(project);
    return type != null && type.isSubTypeOf(OutputType.EXECUTABLE);
  }

  /** True when the active configuration runs the SysConfig tool and the project has a script. */
  public static boolean isSysConfigEnabledProject(IProject project) {
    IConfiguration cfg = getActiveBuildConfiguration(project);
    if (cfg == null || getSysConfigTool(cfg.getToolChain()) == null) {
      return false;
    }
    return !findAllFilesOfContentType("com.ti.common.core.sysConfigScript", project).isEmpty();
  }

  public static IConfiguration[] getBuildConfigurations(IProject project) {
    IManagedProject mp = getManagedProject(project);
    return mp == null ? null : mp.getConfigurations();
  }

  // ================================================================ device, core, connection

  public static String getDeviceId(IConfiguration cfg) {
    return cfg == null ? null : new CCSConfigurationSettings(cfg).getDeviceId();
  }

  public static Device getDevice(IConfiguration cfg) {
    String id = getDeviceId(cfg);
    return id == null ? null : Device.getInstance(id);
  }

  public static Device getDevice(IProject project) {
    return getDevice(getActiveBuildConfiguration(project));
  }

  public static SystemSetupReader.Cpu getDeviceCore(IConfiguration cfg) {
    Device device = getDevice(cfg);
    String coreId = cfg == null ? null : new CCSConfigurationSettings(cfg).getDeviceCoreId();
    if (!(device instanceof RealDevice) || coreId == null) {
      return null;
    }
    return ((RealDevice) device).findCoreById(coreId);
  }

  public static ISAFamily getISAFamily(IConfiguration cfg) {
    Device device = getDevice(cfg);
    return device == null ? null : device.getISAFamily();
  }

  public static ISAFamily getISAFamily(IProject project) {
    return getISAFamily(getActiveBuildConfiguration(project));
  }

  public static ISA getISA(IProject project) {
    Device device = getDevice(project);
    return device == null ? null : device.getISA();
  }

  public static Target getTarget(IProject project) {
    Device device = getDevice(project);
    return device == null ? null : Target.getInstance(device);
  }

  /** The project's debug connection, or null. */
  public static SystemSetupWriter.SetupItem getConnection(IProject project) {
    String fileName = CCSProjectSettings.getConnection(project);
    return fileName == null ? null : SystemSetupWriter.getInstance().findConnection(fileName);
  }

  /**
   * Stores the project's connection and, when asked, writes the project's target configuration
   * file for the device and the connection again.
   */
  public static IFile setConnection(IProject project, SystemSetupWriter.SetupItem connection, Device device,
      boolean regenerateTargetConfiguration) {
    CCSProjectSettings.setConnection(project, connection == null ? null : connection.fileName);
    if (!regenerateTargetConfiguration || device == null) {
      return null;
    }
    try {
      return CCSProjectSettings.writeTargetConfiguration(project, device,
          getDeviceCore(getActiveBuildConfiguration(project)), connection, null);
    } catch (CoreException e) {
      ProjectCorePlugin.log(e);
      return null;
    }
  }

  // ================================================================ compiler version

  public static Version getCodegenVersion(IProject project) {
    return getCodegenVersion(getActiveBuildConfiguration(project));
  }

  /** The compiler version the configuration names. */
  public static Version getCodegenVersion(IConfiguration cfg) {
    return getCodegenVersion(cfg, false);
  }

  /**
   * With effective false, the version the configuration names; with true, the installed compiler
   * that builds it: that version if installed, else null.
   */
  public static Version getCodegenVersion(IConfiguration cfg, boolean effective) {
    return getCodegenVersion(cfg, effective, false);
  }

  /**
   * As getCodegenVersion(cfg, effective); with effective and allowCompatible, a compiler that is
   * not installed is replaced by the installed version the discovery manager finds supported for
   * the device (an equivalent or newer one of the same tool chain).
   */
  public static Version getCodegenVersion(IConfiguration cfg, boolean effective, boolean allowCompatible) {
    if (cfg == null) {
      return null;
    }
    Version named = new CCSConfigurationSettings(cfg).getCompilerVersion();
    if (!effective || named == null) {
      return named;
    }
    ISAFamily family = getISAFamily(cfg);
    if (family != null && CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, named) != null) {
      return named;
    }
    Device device = getDevice(cfg);
    if (!allowCompatible || device == null) {
      return null;
    }
    Version supported = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, named);
    return supported == null || supported == Version.ZERO ? null : supported;
  }

  public static boolean isUsingTIToolChain(IConfiguration cfg) {
    return getToolChain(cfg) == ICommonTypes.ToolChain.TI;
  }

  /**
   * True when the installed compiler for the family and version can take the configuration's
   * build settings: it exists and belongs to the configuration's tool chain.
   */
  public static boolean supportsBuildSettings(ISAFamily family, Version version, IConfiguration cfg) {
    if (family == null || version == null) {
      return false;
    }
    if (CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, version) == null) {
      return false;
    }
    ICommonTypes.ToolChain toolChain = getToolChain(cfg);
    return toolChain == null || version.toolChain == null || toolChain == version.toolChain;
  }

  /** ELF everywhere the family has it; COFF only with the TI tool chain. */
  public static boolean supportsOutputFormat(ISAFamily family, Version version, ICommonTypes.OutputFormat format) {
    if (format == null) {
      return false;
    }
    if (family != null && family.getSupportedOutputFormats() != null
        && !family.getSupportedOutputFormats().containsKey(format)) {
      return false;
    }
    if (format == ICommonTypes.OutputFormat.COFF) {
      return version == null || version.toolChain == ICommonTypes.ToolChain.TI;
    }
    return true;
  }

  public static IStatus validateOutputFormat(ISAFamily family, Version version, ICommonTypes.OutputFormat format) {
    if (supportsOutputFormat(family, version, format)) {
      return Status.OK_STATUS;
    }
    return new Status(IStatus.ERROR, ProjectCorePlugin.PLUGIN_ID, NLS.bind(
        ProjectCoreMessages.projectCoreUtils_error_outputFormatNotSupported, format,
        version == null ? "" : version.toDisplayString(true)));
  }

  /** Little endian everywhere; big endian not on the MSP430 family. */
  public static boolean supportsEndianness(ISAFamily family, Version version, ICommonTypes.Endianness endianness) {
    if (endianness == null) {
      return false;
    }
    boolean big = endianness.name().toUpperCase().contains("BIG");
    if (!big) {
      return true;
    }
    return family == null || family.toCommonType() != ICommonTypes.DeviceFamily.MSP430;
  }

  /** The TI and TI Clang compilers pick their runtime library themselves; GNU does not. */
  public static boolean supportsAutoRts(ISAFamily family, Version version) {
    return version != null && version.toolChain != null && version.toolChain != ICommonTypes.ToolChain.GNU;
  }

  // ================================================================ options of a tool

  public static IOption getIncludePathOption(ITool tool) {
    IOption option = findOptionByRole(tool, ROLE__INCLUDE_PATH);
    return option != null ? option : findOptionByValueType(tool, IOption.INCLUDE_PATH);
  }

  public static IOption getDefinedSymbolsOption(ITool tool) {
    IOption option = findOptionByRole(tool, ROLE__DEFINE);
    return option != null ? option : findOptionByValueType(tool, IOption.PREPROCESSOR_SYMBOLS);
  }

  public static IOption getLibraryOption(ITool tool) {
    IOption option = findOptionByRole(tool, ROLE__LIBRARY);
    return option != null ? option : findOptionByValueType(tool, IOption.LIBRARIES);
  }

  public static IOption getCmdFileOption(ITool tool) {
    IOption option = findOptionByRole(tool, ROLE__CMD_FILE);
    if (option == null && tool != null) {
      for (IOption o : tool.getOptions()) {
        if (o.getCommand() != null && o.getCommand().contains("cmd_file")) {
          return o;
        }
      }
    }
    return option;
  }

  public static IOption getOutputFileOption(ITool tool) {
    IOption option = findOptionByRole(tool, ROLE__OUTPUT_FILE);
    if (option == null && tool != null) {
      for (IOption o : tool.getOptions()) {
        String c = o.getCommand();
        if (valueType(o) == IOption.STRING && c != null && (c.trim().equals("-o") || c.startsWith("--output_file"))) {
          return o;
        }
      }
    }
    return option;
  }

  /**
   * The linker's XML link-info file of the configuration: the linker option's file (the option
   * whose command holds "xml_link_info") when one is set, relative to the build folder, else
   * <build folder>/<artifact base name>_linkInfo.xml.
   */
  public static IPath getXMLLinkInfoPath(IConfiguration cfg) {
    IPath dir = getBuildDirectory(cfg);
    if (dir == null) {
      return null;
    }
    ITool linker = getLinkerTool(cfg.getToolChain());
    if (linker != null) {
      for (IOption o : linker.getOptions()) {
        if (o.getCommand() != null && o.getCommand().contains("xml_link_info") && valueType(o) == IOption.STRING) {
          try {
            String value = unquote(o.getStringValue());
            if (value != null && !value.trim().isEmpty()) {
              IPath p = org.eclipse.core.runtime.Path.fromOSString(expandMacros(value.trim(), o, linker));
              return p.isAbsolute() ? p : dir.append(p);
            }
          } catch (org.eclipse.cdt.managedbuilder.core.BuildException e) {
            // the default name is used
          }
        }
      }
    }
    IPath artifact = getBuildArtifactLocation(cfg);
    String base = artifact == null ? cfg.getOwner().getProject().getName() : artifact.removeFileExtension().lastSegment();
    return dir.append(base + "_linkInfo.xml");
  }

  /**
   * The command line that runs the configuration's installed compiler over the tool's current
   * options (compiler options, -z, linker options) to print them in canonical form; null when
   * the compiler is not installed. forDisplay gives the compiler by name instead of its path.
   */
  public static String getCanonicalizeOptionsCommandLine(ITool tool, boolean forDisplay) {
    IConfiguration cfg = getConfiguration(tool);
    if (cfg == null) {
      return null;
    }
    ISAFamily family = getISAFamily(cfg);
    Version version = getCodegenVersion(cfg, true, true);
    if (family == null || version == null) {
      return null;
    }
    CodegenToolDescriptor descriptor = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, version);
    ITool compiler = getCompilerTool(cfg.getToolChain());
    if (descriptor == null || compiler == null || compiler.getToolCommand() == null) {
      return null;
    }
    String command = compiler.getToolCommand();
    if (!forDisplay) {
      IPath lib = descriptor.getLibDirectory();
      if (lib == null) {
        return null;
      }
      File exe = lib.removeLastSegments(1).append("bin").append(command).toFile();
      if (!exe.isFile()) {
        exe = new File(exe.getPath() + ".exe");
      }
      if (!exe.isFile()) {
        return null;
      }
      command = exe.getAbsolutePath();
    }
    StringBuilder sb = new StringBuilder(quoteIfNeeded(command));
    for (String flag : getToolFlags(compiler)) {
      sb.append(' ').append(quoteIfNeeded(flag));
    }
    ITool linker = getLinkerTool(cfg.getToolChain());
    if (linker != null) {
      sb.append(" -z");
      for (String flag : getToolFlags(linker)) {
        sb.append(' ').append(quoteIfNeeded(flag));
      }
    }
    sb.append(" --canonicalize_options");
    return sb.toString();
  }

  private static String quoteIfNeeded(String s) {
    return s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0 ? '"' + s + '"' : s;
  }

  // ================================================================ dependencies

  /** The dependencies of the project's active configuration. */
  public static Map<IProject, ConfigurationReference> getDependencies(IProject project) {
    return getDependencies(getActiveBuildConfiguration(project));
  }

  /** The given projects and every project they depend on or reference, transitively. */
  public static Set<IProject> getCompleteProjectSet(Set<IProject> projects) {
    return referencedClosure(projects);
  }

  // ================================================================ files

  /** Every file of the project whose name is of the content type (or a kind of it). */
  public static List<IFile> findAllFilesOfContentType(final String contentTypeId, IProject project) {
    final List<IFile> result = new ArrayList<IFile>();
    if (project == null || !project.isAccessible()) {
      return result;
    }
    try {
      project.accept(new IResourceVisitor() {
        @Override
        public boolean visit(IResource resource) throws CoreException {
          if (resource.getType() == IResource.FILE) {
            if (CommonCorePlugin.isFileOfContentType(resource.getName(), contentTypeId)) {
              result.add((IFile) resource);
            }
            return false;
          }
          // build folders and hidden folders hold no sources
          return resource.getType() == IResource.PROJECT
              || !(resource.getName().startsWith(".") || isGeneratedResource(resource));
        }
      });
    } catch (CoreException e) {
      ProjectCorePlugin.log(e);
    }
    return result;
  }

  /**
   * The SysConfig scripts edited together with the given one: the scripts of its project, and of
   * the projects mapped into the same system projects, grouped by project name.
   */
  public static Map<String, Set<IFile>> findAllCollaboratingSysConfigScripts(IFile script) {
    Map<String, Set<IFile>> result = new LinkedHashMap<String, Set<IFile>>();
    if (script == null) {
      return result;
    }
    Set<IProject> projects = new LinkedHashSet<IProject>();
    projects.add(script.getProject());
    for (IProject p : script.getWorkspace().getRoot().getProjects()) {
      if (!isSystemProject(p)) {
        continue;
      }
      SystemProjectSettings settings = SystemProjectSettings.loadSystemProjectSettings(p);
      if (settings == null) {
        continue;
      }
      Set<IProject> members = new LinkedHashSet<IProject>();
      for (SystemProjectSettings.ProjectConfiguration pc : settings.getProjectConfigurations()) {
        members.add(pc.project);
      }
      if (members.contains(script.getProject())) {
        projects.addAll(members);
      }
    }
    for (IProject p : projects) {
      Set<IFile> scripts = new LinkedHashSet<IFile>(findAllFilesOfContentType("com.ti.common.core.sysConfigScript", p));
      if (p.equals(script.getProject())) {
        scripts.add(script);
      }
      if (!scripts.isEmpty()) {
        result.put(p.getName(), scripts);
      }
    }
    return result;
  }

  /** The resource an adaptable stands for (itself, or through IResource/IFile/IProject), or null. */
  public static IResource adaptToIResource(IAdaptable adaptable) {
    if (adaptable == null) {
      return null;
    }
    if (adaptable instanceof IResource) {
      return (IResource) adaptable;
    }
    IResource resource = adaptable.getAdapter(IResource.class);
    if (resource == null) {
      resource = adaptable.getAdapter(IFile.class);
    }
    if (resource == null) {
      resource = adaptable.getAdapter(IProject.class);
    }
    return resource;
  }

  /** Deletes a file, or a folder with everything in it. */
  public static boolean delete(File file) {
    if (file == null || !file.exists()) {
      return false;
    }
    File[] children = file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete();
  }

  /** Turns the code analysis (Codan) off for the project, in its project-scope preferences. */
  public static void disableCodan(IProject project) throws CoreException {
    if (project == null || !project.isAccessible()) {
      return;
    }
    IEclipsePreferences node = new ProjectScope(project).getNode("org.eclipse.cdt.codan.core");
    node.putBoolean("useParentScope", false);
    node.putBoolean("enabled", false);
    try {
      node.flush();
    } catch (BackingStoreException e) {
      throw new CoreException(new Status(IStatus.ERROR, ProjectCorePlugin.PLUGIN_ID, e.getMessage(), e));
    }
  }

  /** Every accessible project of the host's kind in the workspace. */
  public static Collection<IProject> getCCSProjects() {
    List<IProject> result = new ArrayList<IProject>();
    for (IProject p : org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (isCCSProject(p)) {
        result.add(p);
      }
    }
    return result;
  }
}
