/*
 * Stand-in for the host's project attributes (the device, tool chain, compiler version and output
 * settings a project is, or is to be, built with), not available outside the host. Value-compared.
 * Also resolves the build macros that depend on them (${CCS_INSTALL_ROOT}, ${CCS_BASE_ROOT},
 * ${CG_TOOL_ROOT}, ${CG_TOOL_INCLUDE_PATH}) to folders of the stand-in's installation.
 */
package com.ti.common.project.core.initializer;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.common.core.ICommonTypes.DeviceFamily;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.XTIPath;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

public class ProjectAttributes {

  /** Build macro: the stand-in's installation. */
  public static final String MACRO__CCS_INSTALL_ROOT = "CCS_INSTALL_ROOT"; //$NON-NLS-1$
  /** Build macro: the device support files of the installation (per family: msp430/, arm/). */
  public static final String MACRO__CCS_BASE_ROOT = "CCS_BASE_ROOT"; //$NON-NLS-1$
  /** Build macro: the installation folder of the compiler the attributes name. */
  public static final String MACRO__CG_TOOL_ROOT = "CG_TOOL_ROOT"; //$NON-NLS-1$
  /** Build macro: the compiler's include folder. */
  public static final String MACRO__CG_TOOL_INCLUDE_PATH = "CG_TOOL_INCLUDE_PATH"; //$NON-NLS-1$

  private static final Pattern MACRO_REF = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

  public DeviceFamily deviceFamily;
  public String deviceId;
  /** The id of the chosen core, or null. */
  public String deviceCore;
  public ToolChain toolChain;
  public Version toolVersion;
  public OutputTypeReference outputType;
  public OutputFormat outputFormat;
  public Endianness endianness;
  /**
   * Not part of the value (equals, hashCode): the pages rebuild the lists that depend on the
   * attributes when the value changes, so a chosen file must not count as a change.
   */
  public IPath linkerCommandFile;
  /** Not part of the value (equals, hashCode), as the linker command file. */
  public IPath runtimeSupportLibrary;

  public ProjectAttributes() {
  }

  /** Stand-in extra: attributes for a device (its family; the version's tool chain, else the device's default). */
  public static ProjectAttributes create(Device device, Version toolVersion, OutputTypeReference outputType) {
    ProjectAttributes a = new ProjectAttributes();
    if (device != null) {
      a.deviceId = device.getId();
      a.deviceFamily = device.getISAFamily().toCommonType();
      a.toolChain = device.getDefaultToolChain();
      a.endianness = device.getDefaultEndianness();
      a.outputFormat = device.getDefaultOutputFormat();
    }
    if (toolVersion != null && toolVersion != Version.ZERO) {
      a.toolVersion = toolVersion;
      if (toolVersion.toolChain != null) {
        a.toolChain = toolVersion.toolChain;
      }
    }
    a.outputType = outputType;
    return a;
  }

  /** The attributes in initializer arguments (page user data); null for null. */
  public static ProjectAttributes createFrom(Map<String, Object> userData) {
    if (userData == null) {
      return null;
    }
    Device device = CCSInitializerCommand.getDevice(userData);
    ProjectAttributes a = create(device, CCSInitializerCommand.getCodegenToolVersion(userData),
        CCSInitializerCommand.getOutputType(userData));
    ToolChain toolChain = CTIInitializerCommand.getToolChain(userData);
    if (toolChain != null) {
      a.toolChain = toolChain;
    }
    Cpu core = CCSInitializerCommand.getDeviceCore(userData);
    a.deviceCore = core != null ? core.getId() : null;
    Endianness endianness = CTIInitializerCommand.getEndianness(userData);
    if (endianness != null) {
      a.endianness = endianness;
    }
    OutputFormat outputFormat = CTIInitializerCommand.getOutputFormat(userData);
    if (outputFormat != null) {
      a.outputFormat = outputFormat;
    }
    a.linkerCommandFile = CCSInitializerCommand.getLinkerCommandFile(userData);
    a.runtimeSupportLibrary = CCSInitializerCommand.getRuntimeSupportLibrary(userData);
    return a;
  }

  /** The attributes a build configuration has. */
  public static ProjectAttributes createFrom(IConfiguration configuration) {
    ProjectAttributes a = create(ProjectCoreUtils.getDevice(configuration),
        ProjectCoreUtils.getCodegenVersion(configuration, false), CTIProjectCoreUtils.getOutputType(configuration));
    if (a.deviceId == null) {
      a.deviceId = ProjectCoreUtils.getDeviceId(configuration);
    }
    if (a.deviceFamily == null) {
      ISAFamily family = ProjectCoreUtils.getISAFamily(configuration);
      a.deviceFamily = family != null ? family.toCommonType() : null;
    }
    ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);
    if (toolChain != null) {
      a.toolChain = toolChain;
    }
    Cpu core = ProjectCoreUtils.getDeviceCore(configuration);
    a.deviceCore = core != null ? core.getId() : null;
    a.endianness = CTIProjectCoreUtils.getEndianness(configuration);
    a.outputFormat = CTIProjectCoreUtils.getOutputFormat(configuration);
    a.linkerCommandFile = CTIProjectCoreUtils.getLinkerCommandFile(configuration);
    a.runtimeSupportLibrary = CTIProjectCoreUtils.getRuntimeSupportLibrary(configuration);
    return a;
  }

  /**
   * The value of a build macro that depends on these attributes, or null when it is unknown or
   * cannot be resolved (e.g. no compiler of the attributes' version is installed).
   */
  public String getMacroValue(String name) {
    IPath installation = CommonCorePlugin.getInstallLocation();
    switch (name) {
    case MACRO__CCS_INSTALL_ROOT:
      return installation.toString();
    case MACRO__CCS_BASE_ROOT:
      return installation.append("base").toString(); //$NON-NLS-1$
    case MACRO__CG_TOOL_ROOT:
    case MACRO__CG_TOOL_INCLUDE_PATH:
      CodegenToolDescriptor tool = findTool();
      if (tool == null) {
        return null;
      }
      return (MACRO__CG_TOOL_ROOT.equals(name) ? tool.getInstallLocation() : tool.getIncludeDirectory()).toString();
    default:
      return null;
    }
  }

  /**
   * Expands the build macros of {@link #getMacroValue} in a path; references to other macros are
   * left as they are. Null gives null.
   */
  public IPath resolveMacros(IPath path) {
    if (path == null) {
      return null;
    }
    String s = path.toString();
    Matcher m = MACRO_REF.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String value = getMacroValue(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(sb);
    return XTIPath.fromOSString(sb.toString());
  }

  private CodegenToolDescriptor findTool() {
    if (toolVersion == null) {
      return null;
    }
    Device device = Device.getInstance(deviceId);
    ISAFamily family = device != null ? device.getISAFamily() : ISAFamily.findInstance(deviceFamily);
    CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, toolVersion);
    if (tool == null && device != null) {
      Version supported = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, toolVersion);
      tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, supported);
    }
    return tool;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ProjectAttributes)) {
      return false;
    }
    ProjectAttributes a = (ProjectAttributes) o;
    return deviceFamily == a.deviceFamily && Objects.equals(deviceId, a.deviceId)
        && Objects.equals(deviceCore, a.deviceCore) && toolChain == a.toolChain
        && Objects.equals(toolVersion, a.toolVersion) && Objects.equals(outputType, a.outputType)
        && outputFormat == a.outputFormat && endianness == a.endianness;
  }

  @Override
  public int hashCode() {
    return Objects.hash(deviceFamily, deviceId, deviceCore, toolChain, toolVersion, outputType, outputFormat,
        endianness);
  }

  @Override
  public String toString() {
    return "ProjectAttributes[device=" + deviceId + ", family=" + deviceFamily + ", toolChain=" + toolChain //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + ", toolVersion=" + toolVersion + ", outputType=" + outputType + ", outputFormat=" + outputFormat //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + ", endianness=" + endianness + ']'; //$NON-NLS-1$
  }
}
