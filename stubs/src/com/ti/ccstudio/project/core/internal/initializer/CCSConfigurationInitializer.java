/*
 * Stand-in for the host's initializer of its projects' build configurations. It writes the
 * settings the arguments give (device, core, compiler version, tool chain, output type and
 * format, endianness, linker command file, runtime support library, products, connection) and
 * the build options they imply:
 *   compiler, define option:       __<DEVICE NAME>__ (upper case, other characters as '_')
 *   compiler, include path option: "${CCS_BASE_ROOT}/<isa family, lower case>/include"
 *                                   (include_gcc for the GNU tool chain of MSP430)
 *   compiler, endianness option (enumerated, if the tool has one): the value whose id ends in
 *                                   ".little" or ".big"
 *   compiler, outputFormat option (enumerated, if any): the value whose id ends in ".elf"/".coff"
 *   compiler, mcu option (string, if any, e.g. GNU's -mmcu=): the device name in lower case
 * The options the old settings implied are taken out first, unless the arguments ask to append.
 * When the arguments ask for another tool chain, a configuration of that tool chain's project
 * type is added to the project (named by composeConfigurationNameForToolChain), initialised and
 * made the active one.
 */
package com.ti.ccstudio.project.core.internal.initializer;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class CCSConfigurationInitializer extends AConfigurationInitializer {

  public CCSConfigurationInitializer(IConfiguration configuration) {
    super(configuration);
  }

  @Override
  protected void copySettings(IConfiguration source) {
    new CCSConfigurationSettings(configuration).copyFrom(source);
  }

  @Override
  protected void log(Throwable t) {
    ProjectCorePlugin.log(t);
  }

  @Override
  public IConfiguration initialize(Map<String, Object> data) {
    if (configuration == null) {
      return null;
    }
    if (data == null) {
      data = Collections.emptyMap();
    }
    try {
      Map<String, List<String>> oldImplied = impliedCompilerOptions(configuration);
      CCSConfigurationSettings current = new CCSConfigurationSettings(configuration);
      Device device = CCSInitializerCommand.getDevice(data);
      Device effectiveDevice = device != null ? device : ProjectCoreUtils.getDevice(configuration);
      Version version = CCSInitializerCommand.getCodegenToolVersion(data);
      ICommonTypes.ToolChain toolChain = CCSInitializerCommand.getToolChain(data);
      OutputTypeReference outputType = CCSInitializerCommand.getOutputType(data);

      IConfiguration target = configuration;
      if (toolChain != null && current.getToolChain() != null && toolChain != current.getToolChain()
          && effectiveDevice != null) {
        target = switchToolChain(effectiveDevice, toolChain, outputType != null ? outputType : current.getOutputType());
        if (target == null) {
          return null;
        }
      }

      CCSConfigurationSettings s = new CCSConfigurationSettings(target);
      if (device != null) {
        if (!device.getId().equals(s.getDeviceId())) {
          s.setDeviceCoreId(null);
        }
        s.setDeviceId(device.getId());
      }
      SystemSetupReader.Cpu core = CCSInitializerCommand.getDeviceCore(data);
      if (core != null) {
        s.setDeviceCoreId(core.getId());
      } else if (data.containsKey(CCSInitializerCommand.ARG__DEVICE_CORE)) {
        s.setDeviceCoreId(null);
      }
      if (version != null) {
        s.setCompilerVersion(version);
      }
      if (toolChain != null) {
        s.setToolChain(toolChain);
      } else if (version != null && version.toolChain != null) {
        s.setToolChain(version.toolChain);
      }
      if (outputType != null) {
        // a configuration keeps the concrete type (DEFAULT, left to the template, is an executable)
        s.setOutputType(outputType.getReference() != null ? outputType.getReference().resolve().createReference() : outputType);
      }
      if (CCSInitializerCommand.getEndianness(data) != null) {
        s.setEndianness(CCSInitializerCommand.getEndianness(data));
      }
      if (CCSInitializerCommand.getOutputFormat(data) != null) {
        s.setOutputFormat(CCSInitializerCommand.getOutputFormat(data));
      }
      IPath cmdFile = CCSInitializerCommand.getLinkerCommandFile(data);
      if (cmdFile != null) {
        s.setLinkerCommandFile(installLinkerCommandFile(target, effectiveDevice, cmdFile, null));
      }
      IPath rts = CCSInitializerCommand.getRuntimeSupportLibrary(data);
      if (rts != null) {
        s.setRuntimeSupportLibrary(rts);
      }
      Set<ProductReference> products = CCSInitializerCommand.getProducts(data);
      if (products != null) {
        CTIProjectCoreUtils.setProducts(target, products);
      }
      SystemSetupWriter.SetupItem connection = CCSInitializerCommand.getConnection(data);
      if (connection != null && target.getOwner() != null) {
        CCSProjectSettings.setConnection(target.getOwner().getProject(), connection.fileName);
      }

      applyImpliedOptions(target, target == configuration && !CCSInitializerCommand.getAppendSettings(data)
          ? oldImplied : null);
      target.setRebuildState(true);
      if (target.getOwner() != null && target.getOwner().getProject().isAccessible()) {
        CCSProjectSettings.INSTANCE.setCCSVersionTag(target.getOwner().getProject(), CCSProjectSettings.getHostVersionTag());
      }
      return target;
    } catch (BuildException | CoreException | RuntimeException e) {
      log(e);
      return null;
    }
  }

  /** Adds (or reuses) a configuration of the tool chain's project type and makes it active. */
  private IConfiguration switchToolChain(Device device, ICommonTypes.ToolChain toolChain, OutputTypeReference outputType) {
    IManagedProject mp = configuration.getManagedProject();
    IProject project = configuration.getOwner().getProject();
    String name = composeConfigurationNameForToolChain(configuration, toolChain);
    IConfiguration existing = CTIProjectCoreUtils.findBuildConfigurationByName(name, project);
    IConfiguration target = existing;
    if (target == null) {
      OutputType type = outputType == null ? OutputType.DEFAULT : outputType.getReference();
      String typeId = ManagedBuildManager.findProjectTypeId(device.getISAFamily().getName(), toolChain.name(),
          (type == null ? OutputType.DEFAULT : type).getId());
      IProjectType projectType = typeId == null ? null : ManagedBuildManager.getExtensionProjectType(typeId);
      if (projectType == null || projectType.getConfigurations().length == 0) {
        log(new IllegalStateException("No build definitions for " + device.getISAFamily().getName() + "/" + toolChain));
        return null;
      }
      IConfiguration parent = projectType.getConfigurations()[0];
      String rootName = CTIProjectCoreUtils.getRootSuperClass(configuration).getName();
      for (IConfiguration c : projectType.getConfigurations()) {
        if (c.getName().equals(rootName)) {
          parent = c;
        }
      }
      target = mp.createConfiguration(parent, CTIProjectCoreUtils.generateChildId(parent));
      target.setName(name);
      new CCSConfigurationSettings(target).copyFrom(configuration);
    }
    IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
    if (info != null) {
      info.setDefaultConfiguration(target);
    }
    return target;
  }

  // ================================================================ implied options

  /** The compiler option values (by role) the configuration's settings imply. */
  static Map<String, List<String>> impliedCompilerOptions(IConfiguration cfg) {
    Map<String, List<String>> implied = new LinkedHashMap<String, List<String>>();
    Device device = ProjectCoreUtils.getDevice(cfg);
    if (device == null) {
      return implied;
    }
    implied.put(CTIProjectCoreUtils.ROLE__DEFINE, new ArrayList<String>(Collections.singletonList(deviceSymbol(device))));
    ISAFamily family = device.getISAFamily();
    if (family != null) {
      String familyName = family.toCommonType() != null ? family.toCommonType().name() : family.getName();
      // the GNU compiler for MSP430 takes the device headers of include_gcc
      String folder = family.toCommonType() == ICommonTypes.DeviceFamily.MSP430
          && CTIProjectCoreUtils.getToolChain(cfg) == ICommonTypes.ToolChain.GNU ? "/include_gcc" : "/include";
      implied.put(CTIProjectCoreUtils.ROLE__INCLUDE_PATH, new ArrayList<String>(Collections.singletonList(
          CTIProjectCoreUtils.quote(CTIProjectCoreUtils.createMacroRef("CCS_BASE_ROOT",
              familyName.toLowerCase(Locale.ENGLISH) + folder)))));
    }
    return implied;
  }

  static String deviceSymbol(Device device) {
    return "__" + device.getName().toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9]", "_") + "__";
  }

  private static void applyImpliedOptions(IConfiguration cfg, Map<String, List<String>> oldImplied) throws BuildException {
    ITool compiler = CTIProjectCoreUtils.getCompilerTool(cfg.getToolChain());
    if (compiler == null) {
      return;
    }
    Map<String, List<String>> implied = impliedCompilerOptions(cfg);
    for (String role : new String[] { CTIProjectCoreUtils.ROLE__DEFINE, CTIProjectCoreUtils.ROLE__INCLUDE_PATH }) {
      IOption option = CTIProjectCoreUtils.ROLE__DEFINE.equals(role) ? ProjectCoreUtils.getDefinedSymbolsOption(compiler)
          : ProjectCoreUtils.getIncludePathOption(compiler);
      if (option == null) {
        continue;
      }
      List<String> values = CTIProjectCoreUtils.getListValue(option);
      List<String> before = new ArrayList<String>(values);
      if (oldImplied != null && oldImplied.get(role) != null) {
        values.removeAll(oldImplied.get(role));
      }
      if (implied.get(role) != null) {
        for (String v : implied.get(role)) {
          if (!values.contains(v)) {
            values.add(v);
          }
        }
      }
      if (!values.equals(before)) {
        CTIProjectCoreUtils.setBuildOption(compiler, option, values);
      }
    }
    IOption mcu = CTIProjectCoreUtils.findOptionByRole(compiler, "mcu");
    Device device = ProjectCoreUtils.getDevice(cfg);
    if (mcu != null && device != null && CTIProjectCoreUtils.valueType(mcu) == IOption.STRING
        && !device.getName().toLowerCase(Locale.ENGLISH).equals(mcu.getStringValue())) {
      ManagedBuildManager.setOption(cfg, compiler, mcu, device.getName().toLowerCase(Locale.ENGLISH));
    }
    setEnumeratedBySuffix(cfg, compiler, "endianness", CTIProjectCoreUtils.getEndianness(cfg) == null ? null
        : CTIProjectCoreUtils.getEndianness(cfg).name().toUpperCase(Locale.ENGLISH).contains("BIG") ? "big" : "little");
    setEnumeratedBySuffix(cfg, compiler, "outputFormat", CTIProjectCoreUtils.getOutputFormat(cfg) == null ? null
        : CTIProjectCoreUtils.getOutputFormat(cfg) == ICommonTypes.OutputFormat.COFF ? "coff" : "elf");
  }

  private static void setEnumeratedBySuffix(IConfiguration cfg, ITool tool, String role, String valueSuffix)
      throws BuildException {
    IOption option = CTIProjectCoreUtils.findOptionByRole(tool, role);
    if (option == null || valueSuffix == null || CTIProjectCoreUtils.valueType(option) != IOption.ENUMERATED) {
      return;
    }
    String[] names = option.getApplicableValues();
    if (names == null) {
      return;
    }
    for (String name : names) {
      String id = option.getEnumeratedId(name);
      if (id != null && id.toLowerCase(Locale.ENGLISH).endsWith("." + valueSuffix) && !id.equals(option.getStringValue())) {
        ManagedBuildManager.setOption(cfg, tool, option, id);
        return;
      }
    }
  }

  /**
   * The option values a tool has without any user choice: the definitions' defaults of its list
   * options plus what the configuration's settings imply (both with and without quotes).
   */
  public static Map<IOption, Set<String>> getDefaultBuildSettings(ITool tool) {
    Map<IOption, Set<String>> result = new LinkedHashMap<IOption, Set<String>>();
    if (tool == null) {
      return result;
    }
    IConfiguration cfg = CTIProjectCoreUtils.getConfiguration(tool);
    Map<String, List<String>> implied = cfg == null ? Collections.<String, List<String>>emptyMap() : impliedCompilerOptions(cfg);
    ITool root = CTIProjectCoreUtils.getRootSuperClass(tool);
    boolean compiler = root != null && CTIProjectCoreUtils.BASE_COMPILER_TOOL.equals(root.getId());
    for (IOption option : tool.getOptions()) {
      Set<String> values = new LinkedHashSet<String>();
      Object def = option.getDefaultValue();
      if (def instanceof List) {
        for (Object o : (List<?>) def) {
          values.add(String.valueOf(o));
        }
      } else if (def instanceof String[]) {
        Collections.addAll(values, (String[]) def);
      }
      if (compiler && option == ProjectCoreUtils.getDefinedSymbolsOption(tool) && implied.get(CTIProjectCoreUtils.ROLE__DEFINE) != null) {
        values.addAll(implied.get(CTIProjectCoreUtils.ROLE__DEFINE));
      }
      if (compiler && option == ProjectCoreUtils.getIncludePathOption(tool) && implied.get(CTIProjectCoreUtils.ROLE__INCLUDE_PATH) != null) {
        values.addAll(implied.get(CTIProjectCoreUtils.ROLE__INCLUDE_PATH));
      }
      if (!values.isEmpty()) {
        Set<String> withUnquoted = new LinkedHashSet<String>(values);
        for (String v : values) {
          withUnquoted.add(CTIProjectCoreUtils.unquote(v));
        }
        result.put(option, withUnquoted);
      }
    }
    return result;
  }

  // ================================================================ linker command file

  /**
   * Puts the linker command file into the project and gives its project-relative path: a file
   * already in the project stays; an absolute file elsewhere is copied into the project root; a
   * relative name not in the project is copied from the device's linker command file folder of
   * the configuration's compiler. Path.EMPTY (none) stays empty.
   */
  public static IPath installLinkerCommandFile(IConfiguration cfg, Device device, IPath path, IProgressMonitor monitor)
      throws CoreException {
    if (path == null || path.isEmpty() || cfg == null || cfg.getOwner() == null) {
      return path;
    }
    IProject project = cfg.getOwner().getProject();
    IPath projectLocation = project.getLocation();
    File source = null;
    if (path.isAbsolute()) {
      if (projectLocation != null && projectLocation.isPrefixOf(path)) {
        return path.makeRelativeTo(projectLocation);
      }
      source = path.toFile();
    } else {
      IResource member = project.findMember(path);
      if (member != null && member.getType() == IResource.FILE) {
        return path;
      }
      File dir = linkerCommandFileDirectory(cfg, device);
      if (dir != null) {
        source = new File(dir, path.toOSString());
      }
    }
    if (source == null || !source.isFile()) {
      return path;
    }
    IFile file = project.getFile(source.getName());
    if (!file.exists()) {
      try (InputStream in = new FileInputStream(source)) {
        file.create(in, IResource.FORCE, monitor);
      } catch (java.io.IOException e) {
        throw new CoreException(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR,
            ProjectCorePlugin.PLUGIN_ID, e.getMessage(), e));
      }
    }
    return new Path(source.getName());
  }

  /** The device's folder of linker command files for the configuration's compiler, or null. */
  public static File linkerCommandFileDirectory(IConfiguration cfg, Device device) {
    if (device == null) {
      return null;
    }
    Version version = ProjectCoreUtils.getCodegenVersion(cfg, true, true);
    if (version == null) {
      return null;
    }
    CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(device.getISAFamily(), version);
    if (tool == null) {
      return null;
    }
    IPath dir = device.getLinkerCommandFileLocation(ProjectAttributes.createFrom(cfg), tool);
    return dir == null || !dir.toFile().isDirectory() ? null : dir.toFile();
  }
}
