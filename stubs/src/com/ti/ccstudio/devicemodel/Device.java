/*
 * Stand-in for the host's device model: a device (a CPU of an ISA), not available outside the
 * host. Canonical instances (compared with ==) from the device data (stubs/data/devices.xml),
 * loaded by DeviceModelLoader. Real devices are RealDevice instances; custom (generic) and legacy
 * devices are plain Devices.
 */
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;

public class Device extends ACPUProperties {

  /** The generic C runtime library, the "automatic" runtime support library choice. */
  public static final IPath LIB_C = new Path("libc.a"); //$NON-NLS-1$

  /** Kind of a device definition. */
  public enum Type {
    /** A concrete device. */
    REAL,
    /** A generic device of an ISA, for boards the host does not know. */
    CUSTOM,
    /** A device no longer offered for new projects; still found by id. */
    LEGACY
  }

  private final String id;
  private final String name;
  private final ISA isa;
  private final Type type;
  ToolChain defaultToolChain;
  final List<ToolChain> toolChains = new ArrayList<>();
  final Set<Endianness> endianness = new LinkedHashSet<>();
  OutputFormat outputFormat;
  Boolean promoteSDKExamples;
  final Map<ToolChain, Version[]> codegenRanges = new EnumMap<>(ToolChain.class);
  final Map<ToolChain, String> linkerCommandFiles = new EnumMap<>(ToolChain.class);
  final Map<ToolChain, String> runtimeLibraries = new EnumMap<>(ToolChain.class);
  final List<String[]> filesToCopy = new ArrayList<>(); // {toolChain or null, path}
  final List<String> connections = new ArrayList<>();
  String defaultConnection;

  Device(String id, String name, ISA isa, Type type) {
    this.id = id;
    this.name = name;
    this.isa = isa;
    this.type = type;
  }

  // == lookup ====================================================================================

  /** The device with this id (any type), or null. */
  public static Device getInstance(String deviceId) {
    return deviceId == null ? null : DeviceModelLoader.INSTANCE.model().devices.get(deviceId);
  }

  /**
   * The devices of a family that are offered for new projects (not legacy), in data order.
   *
   * @param includeCustom whether the family's custom (generic) devices are included
   */
  public static Set<Device> getInstances(ISAFamily family, boolean includeCustom) {
    Set<Device> result = new LinkedHashSet<>();
    for (Device d : DeviceModelLoader.INSTANCE.model().devices.values()) {
      if (d.getISAFamily() == family && d.type != Type.LEGACY && (includeCustom || d.type != Type.CUSTOM)) {
        result.add(d);
      }
    }
    return result;
  }

  /**
   * The devices of a family listed under an index filter (one of {@link #getIndexFilters}, case
   * ignored), or null when the text is not an index filter of the family.
   */
  public static Set<Device> getInstances(ISAFamily family, String filter, boolean includeCustom) {
    if (family == null || filter == null) {
      return null;
    }
    for (Map.Entry<String, String> e : family.indexFilters.entrySet()) {
      if (e.getKey().equalsIgnoreCase(filter.trim())) {
        Pattern p = Pattern.compile(e.getValue(), Pattern.CASE_INSENSITIVE);
        Set<Device> result = new LinkedHashSet<>();
        for (Device d : getInstances(family, includeCustom)) {
          if (p.matcher(d.getName()).matches()) {
            result.add(d);
          }
        }
        return result;
      }
    }
    return null;
  }

  /**
   * The index filters of a family (names of device groups), in data order after the "None" entry
   * that lists every device; empty if the family has none.
   */
  public static Set<String> getIndexFilters(ISAFamily family) {
    if (family == null || family.indexFilters.isEmpty()) {
      return Collections.<String>emptySet();
    }
    Set<String> result = new LinkedHashSet<>();
    result.add(ProjectCoreMessages.device_filter_none);
    result.addAll(family.indexFilters.keySet());
    return result;
  }

  // == identity ==================================================================================

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public ISA getISA() {
    return isa;
  }

  public ISAFamily getISAFamily() {
    return isa.getISAFamily();
  }

  public Type getType() {
    return type;
  }

  /** True for concrete devices (then this is a RealDevice). */
  public boolean isReal() {
    return false;
  }

  /** Whether the device's examples are offered through the SDKs rather than templates; null if unset. */
  public Boolean getPromoteSDKExamples() {
    return promoteSDKExamples;
  }

  // == tool chains and compilers =================================================================

  /** The tool chain new projects for the device use, or null. */
  public ToolChain getDefaultToolChain() {
    return defaultToolChain;
  }

  /** The tool chains that build for the device. */
  public List<ToolChain> getSupportedToolChains() {
    return Collections.unmodifiableList(toolChains);
  }

  public boolean hasSupportFor(ToolChain toolChain) {
    return toolChain != null && toolChains.contains(toolChain);
  }

  /** The lowest compiler version of the tool chain that supports the device, or null (no limit). */
  public Version getMinCodegenToolVersion(ToolChain toolChain) {
    Version[] range = codegenRanges.get(toolChain);
    return range == null ? null : range[0];
  }

  /** The first compiler version of the tool chain that no longer supports the device, or null. */
  public Version getEndCodegenToolVersion(ToolChain toolChain) {
    Version[] range = codegenRanges.get(toolChain);
    return range == null ? null : range[1];
  }

  /** True if the compiler version is of a supported tool chain and within [min, end). */
  public boolean isSupportedBy(Version version) {
    if (version == null || version == Version.ZERO || !hasSupportFor(version.toolChain)) {
      return false;
    }
    Version min = getMinCodegenToolVersion(version.toolChain);
    Version end = getEndCodegenToolVersion(version.toolChain);
    return (min == null || !version.isOlderThan(min)) && (end == null || version.isOlderThan(end));
  }

  // == defaults ==================================================================================

  public Set<Endianness> getSupportedEndiannessTypes() {
    return Collections.unmodifiableSet(endianness);
  }

  public Endianness getDefaultEndianness() {
    return endianness.isEmpty() ? null : endianness.iterator().next();
  }

  public OutputFormat getDefaultOutputFormat() {
    return outputFormat;
  }

  /**
   * The default linker command file for the attributes' tool chain (the device's default tool
   * chain when none), relative to {@link #getLinkerCommandFileLocation}; null if none.
   */
  public IPath getDefaultLinkerCommandFile(ProjectAttributes attributes) {
    String file = linkerCommandFiles.get(toolChainOf(attributes, null));
    return file == null ? null : new Path(file);
  }

  /**
   * The default runtime support library: {@link #LIB_C} for the TI tool chain when the compiler
   * picks the library automatically, else the device's library for the tool chain, null (the
   * tool chain's automatic choice) if the device names none.
   */
  public IPath getDefaultRuntimeSupportLibrary(ProjectAttributes attributes, boolean supportsAutoRts) {
    ToolChain toolChain = toolChainOf(attributes, null);
    if (toolChain == ToolChain.TI && supportsAutoRts) {
      return LIB_C;
    }
    String lib = runtimeLibraries.get(toolChain);
    return lib == null ? null : new Path(lib);
  }

  /**
   * The folder holding the linker command files for the tool's tool chain (else the attributes'
   * one), resolved for the attributes; an empty path if the family has none.
   */
  public IPath getLinkerCommandFileLocation(ProjectAttributes attributes, CodegenToolDescriptor tool) {
    ToolChain toolChain = toolChainOf(attributes, tool);
    String location = getISAFamily().getLinkerCommandFileLocation(toolChain);
    if (location == null) {
      return Path.EMPTY;
    }
    return contextFor(attributes).resolveMacros(XTIPath.fromOSString(location));
  }

  /** The files new projects get for the attributes' tool chain, resolved; empty if none. */
  public Set<FileToCopyDirective> getFilesToCopyDirective(ProjectAttributes attributes) {
    ToolChain toolChain = toolChainOf(attributes, null);
    ProjectAttributes context = contextFor(attributes);
    Set<FileToCopyDirective> result = new LinkedHashSet<>();
    for (String[] f : filesToCopy) {
      ToolChain tc = ToolChain.fromString(f[0]);
      if (tc == null || tc == toolChain) {
        result.add(new FileToCopyDirective(context.resolveMacros(XTIPath.fromOSString(f[1])), tc));
      }
    }
    return result;
  }

  /** Stand-in extra: the file name of the default debug connection, or null. */
  public String getDefaultConnectionFileName() {
    return defaultConnection;
  }

  private ToolChain toolChainOf(ProjectAttributes attributes, CodegenToolDescriptor tool) {
    if (tool != null) {
      return tool.getToolChain();
    }
    if (attributes != null && attributes.toolChain != null) {
      return attributes.toolChain;
    }
    if (attributes != null && attributes.toolVersion != null && attributes.toolVersion.toolChain != null) {
      return attributes.toolVersion.toolChain;
    }
    return defaultToolChain;
  }

  private ProjectAttributes contextFor(ProjectAttributes attributes) {
    if (attributes != null) {
      return attributes;
    }
    ProjectAttributes a = new ProjectAttributes();
    a.deviceId = id;
    a.deviceFamily = getISAFamily().toCommonType();
    a.toolChain = defaultToolChain;
    return a;
  }

  @Override
  public String toString() {
    return name;
  }
}
