/*
 * Stand-in for the host's common project-model queries (static helpers over the managed-build
 * model and the per-configuration settings kept in AConfigurationSettings).
 *
 * Build folder: <project>/<configuration name>. Build artifact: the linker's (or archiver's)
 * output-file option, resolved against the build folder, else <ProjName>.out (executables) or
 * <ProjName>.lib (libraries) in the build folder. Options are found by their role: the last
 * dot-separated segment of the option's id or of one of its super-classes' ids (includePath,
 * define, library, libraryPath, outputFile, cmdFile, extraFlags, enableTool ...), with the CDT
 * value type or the command flag as the fall-back.
 */
package com.ti.common.project.core.util;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.internal.settings.AConfigurationSettings.ConfigurationReference;
import com.ti.common.project.core.products.ProductReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;

public class CTIProjectCoreUtils {

  public static final String BASE_COMPILER_TOOL = "com.ti.ccstudio.buildDefinitions.baseCompilerTool";
  public static final String BASE_LINKER_TOOL = "com.ti.ccstudio.buildDefinitions.baseLinkerTool";
  public static final String BASE_ARCHIVER_TOOL = "com.ti.ccstudio.buildDefinitions.baseArchiverTool";
  public static final String BASE_HEX_TOOL = "com.ti.ccstudio.buildDefinitions.baseHexTool";
  public static final String BASE_SYSCONFIG_TOOL = "com.ti.ccstudio.buildDefinitions.baseSysConfigTool";
  public static final String BASE_OPTISHARE_TOOL = "com.ti.ccstudio.buildDefinitions.baseOptiShareTool";
  public static final String BASE_CUSTOM_POST_BUILD_TOOL = "com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool";

  public static final String ROLE__INCLUDE_PATH = "includePath";
  public static final String ROLE__DEFINE = "define";
  public static final String ROLE__LIBRARY = "library";
  public static final String ROLE__LIBRARY_PATH = "libraryPath";
  public static final String ROLE__OUTPUT_FILE = "outputFile";
  public static final String ROLE__CMD_FILE = "cmdFile";
  public static final String ROLE__EXTRA_FLAGS = "extraFlags";
  public static final String ROLE__ENABLE_TOOL = "enableTool";

  private static final Random RANDOM = new Random();
  private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

  static {
    // the host's build variables, for the build and the variable dialogs
    com.ti.ccstudio.project.core.internal.ProjectCoreVariableSupplier.register();
  }

  protected CTIProjectCoreUtils() {
  }

  // ================================================================ projects and configurations

  public static IManagedBuildInfo getBuildInfo(IProject project) {
    if (project == null || !project.isAccessible()) {
      return null;
    }
    return ManagedBuildManager.getBuildInfo(project);
  }

  public static IManagedProject getManagedProject(IProject project) {
    IManagedBuildInfo info = getBuildInfo(project);
    return info == null ? null : info.getManagedProject();
  }

  public static IConfiguration getActiveBuildConfiguration(IProject project) {
    IManagedBuildInfo info = getBuildInfo(project);
    return info == null ? null : info.getDefaultConfiguration();
  }

  public static IConfiguration findBuildConfigurationByName(String name, IProject project) {
    IManagedProject mp = getManagedProject(project);
    if (mp == null || name == null) {
      return null;
    }
    for (IConfiguration cfg : mp.getConfigurations()) {
      if (name.equals(cfg.getName())) {
        return cfg;
      }
    }
    return null;
  }

  /** Saves the project's managed-build model (.cproject). */
  public static boolean saveBuildInfo(IProject project) {
    return project != null && ManagedBuildManager.saveBuildInfo(project, true);
  }

  /** The extension configuration at the top of the configuration's parent chain. */
  public static IConfiguration getRootSuperClass(IConfiguration cfg) {
    IConfiguration root = cfg;
    while (root != null && root.getParent() != null && root.getParent() != root) {
      root = root.getParent();
    }
    return root;
  }

  /** A new configuration id derived from the parent's id, unique within the parent's project. */
  public static String generateChildId(IConfiguration parent) {
    String base = parent == null ? "com.ti.ccstudio.configuration" : parent.getId();
    return base + "." + (RANDOM.nextInt(Integer.MAX_VALUE - 1) + 1);
  }

  /** The configuration that owns the tool (through its resource info or tool chain). */
  public static IConfiguration getConfiguration(ITool tool) {
    if (tool == null) {
      return null;
    }
    IResourceInfo info = tool.getParentResourceInfo();
    if (info != null && info.getParent() != null) {
      return info.getParent();
    }
    if (tool.getParent() instanceof IToolChain) {
      return ((IToolChain) tool.getParent()).getParent();
    }
    return null;
  }

  public static AConfigurationSettings getConfigurationSettings(IConfiguration cfg) {
    return CommonProjectCorePlugin.getDefault().getConfigurationSettings(cfg);
  }

  // ================================================================ settings

  public static ICommonTypes.ToolChain getToolChain(IConfiguration cfg) {
    return cfg == null ? null : getConfigurationSettings(cfg).getToolChain();
  }

  public static ICommonTypes.ToolChain getToolChain(IProject project) {
    return getToolChain(getActiveBuildConfiguration(project));
  }

  public static OutputTypeReference getOutputType(IConfiguration cfg) {
    return cfg == null ? null : getConfigurationSettings(cfg).getOutputType();
  }

  /** The output type of the project's active configuration (EXECUTABLE when none is stored). */
  public static OutputType getOutputType(IProject project) {
    IConfiguration cfg = getActiveBuildConfiguration(project);
    if (cfg == null) {
      return null;
    }
    OutputTypeReference ref = getOutputType(cfg);
    OutputType type = ref == null ? null : ref.getReference();
    return type != null ? type : OutputType.DEFAULT;
  }

  public static ICommonTypes.Endianness getEndianness(IConfiguration cfg) {
    return cfg == null ? null : getConfigurationSettings(cfg).getEndianness();
  }

  public static ICommonTypes.OutputFormat getOutputFormat(IConfiguration cfg) {
    return cfg == null ? null : getConfigurationSettings(cfg).getOutputFormat();
  }

  /** The linker command file of the configuration (project-relative or absolute), or null. */
  public static IPath getLinkerCommandFile(IConfiguration cfg) {
    String s = cfg == null ? null : cfg.getSetting("ccs.linkerCommandFile");
    return s == null ? null : s.isEmpty() ? Path.EMPTY : Path.fromPortableString(s);
  }

  /** The runtime support library of the configuration, or null. */
  public static IPath getRuntimeSupportLibrary(IConfiguration cfg) {
    String s = cfg == null ? null : cfg.getSetting("ccs.runtimeSupportLibrary");
    return s == null ? null : s.isEmpty() ? Path.EMPTY : Path.fromPortableString(s);
  }

  public static IPath asPath(String path) {
    if (path == null) {
      return null;
    }
    return path.isEmpty() ? Path.EMPTY : Path.fromOSString(path);
  }

  public static IPath asPath(IPath path) {
    return path;
  }

  /**
   * Sets the configuration's own products, records the macros they contribute, and puts the
   * include paths of the installed products in effect into the compiler's include option (taking
   * out those of products no longer in effect).
   */
  public static void setProducts(IConfiguration cfg, Set<ProductReference> products) {
    AConfigurationSettings settings = getConfigurationSettings(cfg);
    Collection<ProductReference> before = settings.getProducts();
    settings.setOwnProducts(products);
    settings.refreshProductMacroImports();
    try {
      applyProductIncludePaths(cfg, before, settings.getProducts());
    } catch (BuildException e) {
      com.ti.ccstudio.project.core.internal.ProjectCorePlugin.log(e);
    }
  }

  /** Replaces the include paths of the old products by those of the new ones in the compiler's option. */
  public static void applyProductIncludePaths(IConfiguration cfg, Collection<ProductReference> oldProducts,
      Collection<ProductReference> newProducts) throws BuildException {
    ITool compiler = cfg == null ? null : getCompilerTool(cfg.getToolChain());
    IOption option = findOptionByRole(compiler, ROLE__INCLUDE_PATH);
    if (option == null) {
      option = findOptionByValueType(compiler, IOption.INCLUDE_PATH);
    }
    if (option == null) {
      return;
    }
    List<String> values = getListValue(option);
    List<String> before = new ArrayList<String>(values);
    for (String path : productIncludePaths(oldProducts)) {
      values.remove(path);
    }
    for (String path : productIncludePaths(newProducts)) {
      if (!values.contains(path)) {
        values.add(path);
      }
    }
    if (!values.equals(before)) {
      setBuildOption(compiler, option, values);
    }
  }

  private static List<String> productIncludePaths(Collection<ProductReference> products) {
    List<String> result = new ArrayList<String>();
    if (products == null) {
      return result;
    }
    for (ProductReference ref : products) {
      if (ref == ProductReference.INHERITED || ref.getProduct() == null || ref.getProduct().getIncludePaths() == null) {
        continue;
      }
      for (String path : ref.getProduct().getIncludePaths()) {
        result.add(quote(unquote(path)));
      }
    }
    return result;
  }

  public static Map<IProject, ConfigurationReference> getDependencies(IConfiguration cfg) {
    if (cfg == null) {
      return new LinkedHashMap<IProject, ConfigurationReference>();
    }
    return getConfigurationSettings(cfg).getDependencies();
  }

  public static void setDependencies(Map<IProject, ConfigurationReference> dependencies, IConfiguration cfg) {
    if (cfg == null) {
      return;
    }
    getConfigurationSettings(cfg).setDependencies(dependencies);
  }

  // ================================================================ build folders and artifacts

  public static IPath getBuildDirectory(IConfiguration cfg) {
    if (cfg == null || cfg.getOwner() == null) {
      return null;
    }
    IPath location = cfg.getOwner().getProject().getLocation();
    return location == null ? null : location.append(cfg.getName());
  }

  public static IPath getBuildDirectory(IProject project) {
    return getBuildDirectory(getActiveBuildConfiguration(project));
  }

  public static IContainer getBuildFolder(IConfiguration cfg) {
    if (cfg == null || cfg.getOwner() == null) {
      return null;
    }
    return cfg.getOwner().getProject().getFolder(cfg.getName());
  }

  public static IContainer getBuildFolder(IProject project) {
    return getBuildFolder(getActiveBuildConfiguration(project));
  }

  /** The absolute location of the configuration's build output, or null for none. */
  public static IPath getBuildArtifactLocation(IConfiguration cfg) {
    IPath buildDir = getBuildDirectory(cfg);
    if (buildDir == null) {
      return null;
    }
    OutputTypeReference ref = getOutputType(cfg);
    OutputType type = ref == null ? OutputType.DEFAULT : ref.getReference();
    boolean library = type != null && type.isSubTypeOf(OutputType.STATIC_LIBRARY);
    if (type != null && type.isSubTypeOf(OutputType.SYSTEM)) {
      return null;
    }
    ITool tool = findTool(cfg.getToolChain(), library ? BASE_ARCHIVER_TOOL : BASE_LINKER_TOOL);
    if (tool != null) {
      IOption outputOption = findOptionByRole(tool, ROLE__OUTPUT_FILE);
      if (outputOption != null) {
        try {
          String value = unquote(outputOption.getStringValue());
          if (value != null && !value.trim().isEmpty()) {
            IPath p = Path.fromOSString(expandMacros(value.trim(), outputOption, tool));
            return p.isAbsolute() ? p : buildDir.append(p);
          }
        } catch (BuildException e) {
          // fall back to the default name
        }
      }
    }
    String name = cfg.getArtifactName();
    if (name == null || name.trim().isEmpty()) {
      name = cfg.getOwner().getProject().getName();
    } else {
      name = expandMacros(name.trim(), cfg);
      if (name.contains("${")) {
        name = cfg.getOwner().getProject().getName();
      }
    }
    String extension = cfg.getArtifactExtension();
    if (extension == null || extension.trim().isEmpty()) {
      extension = library ? "lib" : "out";
    }
    return buildDir.append(name + "." + extension.trim());
  }

  public static IPath getBuildArtifactLocation(IProject project) {
    return getBuildArtifactLocation(getActiveBuildConfiguration(project));
  }

  /** True for derived resources and for the build folders of the project's configurations. */
  public static boolean isGeneratedResource(IResource resource) {
    if (resource == null) {
      return false;
    }
    if (resource.isDerived()) {
      return true;
    }
    IManagedProject mp = getManagedProject(resource.getProject());
    if (mp == null) {
      return false;
    }
    IPath path = resource.getProjectRelativePath();
    if (path.segmentCount() == 0) {
      return false;
    }
    for (IConfiguration cfg : mp.getConfigurations()) {
      if (cfg.getName().equals(path.segment(0))) {
        return true;
      }
    }
    return false;
  }

  // ================================================================ buildability and exclusion

  public static boolean isBuildableFile(IFile file) {
    if (file == null || isGeneratedResource(file)) {
      return false;
    }
    IConfiguration cfg = getActiveBuildConfiguration(file.getProject());
    if (cfg == null || file.getFileExtension() == null) {
      return false;
    }
    for (ITool tool : cfg.getToolChain().getTools()) {
      if (tool.buildsFileType(file.getFileExtension()) && isToolEnabled(tool)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isBuildableResource(IResource resource) {
    if (resource == null) {
      return false;
    }
    switch (resource.getType()) {
      case IResource.FILE:
        return isBuildableFile((IFile) resource);
      case IResource.FOLDER:
        return getManagedProject(resource.getProject()) != null && !isGeneratedResource(resource);
      case IResource.PROJECT:
        return getManagedProject((IProject) resource) != null;
      default:
        return false;
    }
  }

  public static boolean isExcludedFromBuild(IResource resource) {
    if (resource == null) {
      return false;
    }
    return isExcludedFromBuild(resource, getActiveBuildConfiguration(resource.getProject()));
  }

  /** True if the resource or one of its folders is excluded from the configuration's build. */
  public static boolean isExcludedFromBuild(IResource resource, IConfiguration cfg) {
    if (resource == null || cfg == null || resource.getType() == IResource.PROJECT
        || resource.getType() == IResource.ROOT) {
      return false;
    }
    Set<IPath> excluded = getConfigurationSettings(cfg).getExcludedResources();
    for (IPath p = resource.getProjectRelativePath(); p.segmentCount() > 0; p = p.removeLastSegments(1)) {
      if (excluded.contains(p)) {
        return true;
      }
    }
    return false;
  }

  /** Excludes the resource from the configuration's build or includes it again. */
  public static void excludeFromBuild(IResource resource, IConfiguration cfg, boolean exclude) {
    if (resource == null || cfg == null || resource.getType() == IResource.PROJECT) {
      return;
    }
    AConfigurationSettings settings = getConfigurationSettings(cfg);
    Set<IPath> excluded = settings.getExcludedResources();
    IPath path = resource.getProjectRelativePath();
    if (exclude) {
      excluded.add(path);
    } else {
      excluded.remove(path);
      // an exclusion of a folder above it is lifted for the folder's other members too
      for (IPath p = path.removeLastSegments(1); p.segmentCount() > 0; p = p.removeLastSegments(1)) {
        if (excluded.remove(p)) {
          IContainer folder = resource.getProject().getFolder(p);
          try {
            for (IResource member : folder.members()) {
              if (!member.getProjectRelativePath().isPrefixOf(path)) {
                excluded.add(member.getProjectRelativePath());
              }
            }
          } catch (CoreException e) {
            // folder gone: nothing more to keep excluded
          }
        }
      }
    }
    settings.setExcludedResources(excluded);
  }

  // ================================================================ tools

  /** The tool at the top of the tool's super-class chain (the extension tool). */
  public static ITool getRootSuperClass(ITool tool) {
    ITool root = tool;
    while (root != null && root.getSuperClass() != null && root.getSuperClass() != root) {
      root = root.getSuperClass();
    }
    return root;
  }

  /** The first tool of the tool chain whose root super-class has the given id, or null. */
  public static ITool findTool(IToolChain toolChain, String rootId) {
    if (toolChain == null) {
      return null;
    }
    for (ITool tool : toolChain.getTools()) {
      ITool root = getRootSuperClass(tool);
      if (root != null && rootId.equals(root.getId())) {
        return tool;
      }
    }
    return null;
  }

  public static ITool getCompilerTool(IToolChain toolChain) {
    return findTool(toolChain, BASE_COMPILER_TOOL);
  }

  public static ITool getLinkerTool(IToolChain toolChain) {
    return findTool(toolChain, BASE_LINKER_TOOL);
  }

  public static ITool getArchiverTool(IToolChain toolChain) {
    return findTool(toolChain, BASE_ARCHIVER_TOOL);
  }

  public static ITool getHexTool(IToolChain toolChain) {
    return findTool(toolChain, BASE_HEX_TOOL);
  }

  /** The SysConfig tool of the tool chain, or null when it is absent or not enabled. */
  public static ITool getSysConfigTool(IToolChain toolChain) {
    ITool tool = findTool(toolChain, BASE_SYSCONFIG_TOOL);
    return tool != null && isToolEnabled(tool) ? tool : null;
  }

  /** "hex" or "objcopy" for hex tools, else the tool kind in lower case (compiler, linker ...). */
  public static String getToolTag(ITool tool) {
    ITool root = getRootSuperClass(tool);
    if (root == null || root.getId() == null) {
      return null;
    }
    String rootId = root.getId();
    if (BASE_HEX_TOOL.equals(rootId)) {
      String command = tool.getToolCommand();
      if (command != null && command.toLowerCase().contains("objcopy")) {
        return "objcopy";
      }
      IConfiguration cfg = getConfiguration(tool);
      return cfg != null && getToolChain(cfg) == ICommonTypes.ToolChain.GNU ? "objcopy" : "hex";
    }
    String last = rootId.substring(rootId.lastIndexOf('.') + 1);
    if (last.startsWith("base")) {
      last = last.substring(4);
    }
    if (last.endsWith("Tool")) {
      last = last.substring(0, last.length() - 4);
    }
    return last.toLowerCase();
  }

  /** The BOOLEAN option that switches the tool on and off, or null if the tool has none. */
  public static IOption getToolEnableOption(ITool tool) {
    IOption option = findOptionByRole(tool, ROLE__ENABLE_TOOL);
    return option != null && valueType(option) == IOption.BOOLEAN ? option : null;
  }

  /** False only for a tool whose enable option is set to false. */
  public static boolean isToolEnabled(ITool tool) {
    IOption option = getToolEnableOption(tool);
    if (option == null) {
      return true;
    }
    try {
      return option.getBooleanValue();
    } catch (BuildException e) {
      return !Boolean.FALSE.equals(option.getValue());
    }
  }

  // ================================================================ options

  /** The option playing the given role (see the head comment), or null. */
  public static IOption findOptionByRole(IHoldsOptions holder, String role) {
    if (holder == null) {
      return null;
    }
    for (IOption option : holder.getOptions()) {
      for (IOption o = option; o != null; o = o.getSuperClass() == o ? null : o.getSuperClass()) {
        String id = o.getId();
        if (id != null && id.substring(id.lastIndexOf('.') + 1).equalsIgnoreCase(role)) {
          return option;
        }
      }
    }
    return null;
  }

  /** The first option of the given CDT value type, or null. */
  public static IOption findOptionByValueType(IHoldsOptions holder, int valueType) {
    if (holder == null) {
      return null;
    }
    for (IOption option : holder.getOptions()) {
      if (valueType(option) == valueType) {
        return option;
      }
    }
    return null;
  }

  public static int valueType(IOption option) {
    try {
      return option.getValueType();
    } catch (BuildException e) {
      return -1;
    }
  }

  /** Replaces a list option's value. */
  public static void setBuildOption(ITool tool, IOption option, List<String> value) throws BuildException {
    IConfiguration cfg = getConfiguration(tool);
    ManagedBuildManager.setOption(cfg, tool, option, value.toArray(new String[value.size()]));
  }

  /**
   * Puts one entry into a list option (or sets a string option): an entry "x" or "!x" replaces
   * an entry "x" or "!x" already there, so an entry can be switched between included and
   * excluded ("!") without losing its place.
   */
  public static void setBuildOption(ITool tool, IOption option, String value) throws BuildException {
    IConfiguration cfg = getConfiguration(tool);
    int type = option.getValueType();
    if (type == IOption.STRING || type == IOption.ENUMERATED) {
      ManagedBuildManager.setOption(cfg, tool, option, value);
      return;
    }
    if (type == IOption.BOOLEAN) {
      ManagedBuildManager.setOption(cfg, tool, option, Boolean.parseBoolean(value));
      return;
    }
    String bare = value.startsWith("!") ? value.substring(1) : value;
    List<String> list = new ArrayList<String>(getListValue(option));
    int index = -1;
    for (int i = 0; i < list.size(); i++) {
      String entry = list.get(i);
      String entryBare = entry.startsWith("!") ? entry.substring(1) : entry;
      if (entryBare.equals(bare)) {
        if (index < 0) {
          index = i;
        }
        list.remove(i--);
      }
    }
    list.add(index < 0 ? list.size() : index, value);
    setBuildOption(tool, option, list);
  }

  /** The value of a list option as a list (empty for none). */
  @SuppressWarnings("unchecked")
  public static List<String> getListValue(IOption option) {
    Object value = option == null ? null : option.getValue();
    if (value instanceof List) {
      return new ArrayList<String>((List<String>) value);
    }
    if (value instanceof String[]) {
      return new ArrayList<String>(Arrays.asList((String[]) value));
    }
    return new ArrayList<String>();
  }

  /**
   * Applies command-line flags to the tool's options: each flag goes to the option whose command
   * takes it (boolean, enumerated, string and list options), unknown flags to the extraFlags
   * option. Returns the flags no option took.
   */
  public static List<String> applyBuildFlags(ITool tool, String flags) throws BuildException {
    List<String> unmatched = new ArrayList<String>();
    if (tool == null || flags == null) {
      return unmatched;
    }
    IConfiguration cfg = getConfiguration(tool);
    List<String> tokens = tokenize(flags);
    for (int i = 0; i < tokens.size(); i++) {
      String token = tokens.get(i);
      if (token.isEmpty()) {
        continue;
      }
      if (applyExact(cfg, tool, token)) {
        continue;
      }
      IOption best = null;
      String bestCommand = null;
      for (IOption option : tool.getOptions()) {
        int type = valueType(option);
        if (type == IOption.BOOLEAN || type == IOption.ENUMERATED) {
          continue;
        }
        String command = option.getCommand();
        if (command == null || command.isEmpty() || !token.startsWith(command)) {
          continue;
        }
        if (best == null || command.length() > bestCommand.length()) {
          best = option;
          bestCommand = command;
        }
      }
      if (best == null) {
        unmatched.add(token);
        continue;
      }
      String value = token.substring(bestCommand.length());
      if (value.isEmpty() && i + 1 < tokens.size() && !bestCommand.endsWith("=")) {
        value = tokens.get(++i);
      }
      int type = valueType(best);
      if (type == IOption.STRING) {
        ManagedBuildManager.setOption(cfg, tool, best, value);
      } else {
        List<String> list = getListValue(best);
        String entry = (type == IOption.INCLUDE_PATH || type == IOption.LIBRARY_PATHS) ? quote(unquote(value)) : value;
        if (!list.contains(entry) && !unquote(list).contains(unquote(entry))) {
          list.add(entry);
          best = ManagedBuildManager.setOption(cfg, tool, best, list.toArray(new String[list.size()]));
        }
      }
    }
    if (!unmatched.isEmpty()) {
      IOption extra = findOptionByRole(tool, ROLE__EXTRA_FLAGS);
      if (extra != null && valueType(extra) == IOption.STRING) {
        String old = extra.getStringValue();
        StringBuilder sb = new StringBuilder(old == null ? "" : old.trim());
        for (String flag : unmatched) {
          if (!(" " + sb + " ").contains(" " + flag + " ")) {
            sb.append(sb.length() == 0 ? "" : " ").append(flag.contains(" ") ? quote(flag) : flag);
          }
        }
        ManagedBuildManager.setOption(cfg, tool, extra, sb.toString());
        unmatched.clear();
      }
    }
    return unmatched;
  }

  private static boolean applyExact(IConfiguration cfg, ITool tool, String token) throws BuildException {
    for (IOption option : tool.getOptions()) {
      int type = valueType(option);
      if (type == IOption.BOOLEAN) {
        if (token.equals(option.getCommand())) {
          ManagedBuildManager.setOption(cfg, tool, option, true);
          return true;
        }
        if (token.equals(option.getCommandFalse())) {
          ManagedBuildManager.setOption(cfg, tool, option, false);
          return true;
        }
      } else if (type == IOption.ENUMERATED) {
        String[] names = option.getApplicableValues();
        if (names == null) {
          continue;
        }
        for (String name : names) {
          String id = option.getEnumeratedId(name);
          String command = id == null ? null : option.getEnumCommand(id);
          if (command != null && !command.isEmpty() && token.equals(command)) {
            ManagedBuildManager.setOption(cfg, tool, option, id);
            return true;
          }
        }
      }
    }
    return false;
  }

  /** The tool's option values as command-line flags (macros expanded, quotes removed). */
  public static List<String> getToolFlags(ITool tool) {
    List<String> flags = new ArrayList<String>();
    if (tool == null) {
      return flags;
    }
    for (IOption option : tool.getOptions()) {
      try {
        String command = option.getCommand() == null ? "" : option.getCommand();
        switch (valueType(option)) {
          case IOption.BOOLEAN:
            String c = option.getBooleanValue() ? command : option.getCommandFalse();
            if (c != null && !c.isEmpty()) {
              flags.add(c);
            }
            break;
          case IOption.ENUMERATED:
            String id = option.getStringValue();
            String ec = id == null ? null : option.getEnumCommand(id);
            if (ec != null && !ec.isEmpty()) {
              flags.add(ec);
            }
            break;
          case IOption.STRING:
            String s = option.getStringValue();
            if (s == null || s.trim().isEmpty()) {
              break;
            }
            if (command.isEmpty()) {
              for (String t : tokenize(expandMacros(s, option, tool))) {
                flags.add(t);
              }
            } else {
              flags.add(command + unquote(expandMacros(s.trim(), option, tool)));
            }
            break;
          default:
            if (command.isEmpty()) {
              break;
            }
            for (String v : expandMacros(getListValue(option), option, tool)) {
              if (!v.startsWith("!")) {
                flags.add(command + unquote(v));
              }
            }
        }
      } catch (BuildException e) {
        // an option that cannot be read gives no flag
      }
    }
    return flags;
  }

  /** Splits a command line into arguments, honouring double quotes (which are removed). */
  public static List<String> tokenize(String commandLine) {
    List<String> tokens = new ArrayList<String>();
    if (commandLine == null) {
      return tokens;
    }
    StringBuilder sb = new StringBuilder();
    boolean inQuotes = false;
    boolean any = false;
    for (int i = 0; i < commandLine.length(); i++) {
      char ch = commandLine.charAt(i);
      if (ch == '"') {
        inQuotes = !inQuotes;
        any = true;
      } else if (Character.isWhitespace(ch) && !inQuotes) {
        if (any) {
          tokens.add(sb.toString());
          sb.setLength(0);
          any = false;
        }
      } else {
        sb.append(ch);
        any = true;
      }
    }
    if (any) {
      tokens.add(sb.toString());
    }
    return tokens;
  }

  // ================================================================ macros and quoting

  public static String createMacroRef(String name) {
    return "${" + name + "}";
  }

  /** A macro reference followed by a path: ("A", "b") gives "${A}/b". */
  public static String createMacroRef(String name, String suffix) {
    return createMacroRef(name) + (suffix == null || suffix.isEmpty() ? "" : "/" + suffix);
  }

  public static String quote(String s) {
    if (s == null) {
      return null;
    }
    return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s : '"' + s + '"';
  }

  public static String unquote(String s) {
    if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  public static List<String> unquote(List<String> values) {
    List<String> result = new ArrayList<String>();
    if (values != null) {
      for (String v : values) {
        result.add(unquote(v));
      }
    }
    return result;
  }

  /**
   * Expands the build macros in the value: the project's (ProjName, ProjDirPath, PROJECT_ROOT,
   * PROJECT_LOC, ConfigName, BuildDirectory), the project's path variables, the workspace's
   * string variables and environment variables. Unknown macros are left as they are.
   */
  public static String expandMacros(String value, IOption option, IHoldsOptions holder) {
    if (value == null || !value.contains("${")) {
      return value;
    }
    return expandMacros(value, holder instanceof ITool ? getConfiguration((ITool) holder) : null);
  }

  /** Expands the build macros of the value in the configuration's context (see above). */
  public static String expandMacros(String value, IConfiguration cfg) {
    if (value == null || !value.contains("${")) {
      return value;
    }
    IProject project = cfg != null && cfg.getOwner() != null ? cfg.getOwner().getProject() : null;
    String result = value;
    for (int pass = 0; pass < 5 && result.contains("${"); pass++) {
      Matcher m = MACRO.matcher(result);
      StringBuffer sb = new StringBuffer();
      boolean changed = false;
      while (m.find()) {
        String replacement = resolveMacro(m.group(1), project, cfg);
        if (replacement != null) {
          changed = true;
        }
        m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group(0)));
      }
      m.appendTail(sb);
      result = sb.toString();
      if (!changed) {
        break;
      }
    }
    return result;
  }

  public static List<String> expandMacros(List<String> values, IOption option, IHoldsOptions holder) {
    List<String> result = new ArrayList<String>();
    if (values == null) {
      return result;
    }
    for (String v : values) {
      String expanded = expandMacros(v, option, holder);
      if (expanded != null && !expanded.trim().isEmpty()) {
        result.add(expanded);
      }
    }
    return result;
  }

  private static String resolveMacro(String name, IProject project, IConfiguration cfg) {
    if (project != null) {
      IPath loc = project.getLocation();
      switch (name) {
        case "ProjName":
          return project.getName();
        case "ProjDirPath":
        case "PROJECT_ROOT":
        case "PROJECT_LOC":
        case "PROJECT_BUILD_DIR":
          if (loc != null && !"PROJECT_BUILD_DIR".equals(name)) {
            return loc.toString();
          }
          break;
        default:
          break;
      }
      if (cfg != null) {
        if ("ConfigName".equals(name)) {
          return cfg.getName();
        }
        try {
          String value = com.ti.common.project.core.initializer.ProjectAttributes.createFrom(cfg).getMacroValue(name);
          if (value != null) {
            return value;
          }
          for (ProductReference ref : getConfigurationSettings(cfg).getProducts()) {
            if (ref.getProduct() != null && ref.getProduct().getContributedMacros() != null
                && ref.getProduct().getContributedMacros().get(name) != null) {
              return ref.getProduct().getContributedMacros().get(name);
            }
          }
        } catch (RuntimeException e) {
          // not a macro of the project's attributes or products
        }
        if ("BuildDirectory".equals(name) || "CWD".equals(name) || "PROJECT_BUILD_DIR".equals(name)) {
          IPath dir = getBuildDirectory(cfg);
          return dir == null ? null : dir.toString();
        }
      }
      try {
        java.net.URI uri = project.getPathVariableManager().getURIValue(name);
        if (uri != null) {
          java.net.URI resolved = project.getPathVariableManager().resolveURI(uri);
          if (resolved != null && resolved.getPath() != null) {
            return resolved.getPath();
          }
        }
      } catch (RuntimeException e) {
        // not a path variable
      }
    }
    try {
      String s = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${" + name + "}", true);
      if (s != null && !s.equals("${" + name + "}")) {
        return s;
      }
    } catch (CoreException | RuntimeException e) {
      // not a workspace variable
    }
    return System.getenv(name);
  }

  // ================================================================ misc

  /** Reads a stream to its end on its own thread; getResult gives the text read. */
  public static class StreamReader extends Thread {

    private final InputStream stream;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public StreamReader(InputStream stream) {
      this.stream = stream;
      setDaemon(true);
    }

    @Override
    public void run() {
      byte[] chunk = new byte[4096];
      try {
        int n;
        while ((n = stream.read(chunk)) > 0) {
          synchronized (buffer) {
            buffer.write(chunk, 0, n);
          }
        }
      } catch (IOException e) {
        // the process ended; what was read is kept
      }
    }

    public String getResult() {
      synchronized (buffer) {
        return new String(buffer.toByteArray(), Charset.defaultCharset());
      }
    }
  }

  /** The version stored in a setting, or null. */
  protected static Version parseVersion(String s) {
    if (s == null || s.trim().isEmpty()) {
      return null;
    }
    Version v = Version.parse(s.trim());
    return v == Version.ZERO ? null : v;
  }

  /** Every project that the given ones reference, transitively (both static and dynamic). */
  protected static Set<IProject> referencedClosure(Collection<IProject> roots) {
    Set<IProject> result = new LinkedHashSet<IProject>();
    List<IProject> todo = new ArrayList<IProject>(roots == null ? Collections.<IProject>emptyList() : roots);
    while (!todo.isEmpty()) {
      IProject p = todo.remove(0);
      if (p == null || !result.add(p)) {
        continue;
      }
      if (!p.isAccessible()) {
        continue;
      }
      try {
        todo.addAll(Arrays.asList(p.getReferencedProjects()));
      } catch (CoreException e) {
        // no references
      }
      IManagedProject mp = getManagedProject(p);
      if (mp != null) {
        for (IConfiguration cfg : mp.getConfigurations()) {
          todo.addAll(getDependencies(cfg).keySet());
        }
      }
    }
    return result;
  }

  /** The workspace project of the given name, or null for an invalid name. */
  protected static IProject projectByName(String name) {
    if (name == null || !ResourcesPlugin.getWorkspace().validateName(name, IResource.PROJECT).isOK()) {
      return null;
    }
    return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
  }
}
