/*
 * Stand-in for the host's compiler discovery, not available outside the host. A compiler of the
 * build model (stubs/data/codegenTools.xml) counts as installed when its folder exists in the
 * stand-in's installation; discovery runs once, rediscover() runs it again.
 */
package com.ti.ccstudio.project.core.internal.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.buildmodel.CodegenToolDefinition;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;

public final class CodegenToolDiscoveryManager {

  public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

  private volatile List<CodegenToolDescriptor> tools;

  private CodegenToolDiscoveryManager() {
  }

  /** Stand-in extra: all installed compilers, highest version first (tool chains in declaration order, last first). */
  public List<CodegenToolDescriptor> getCodegenTools() {
    List<CodegenToolDescriptor> t = tools;
    if (t == null) {
      synchronized (this) {
        t = tools;
        if (t == null) {
          t = discover();
          tools = t;
        }
      }
    }
    return t;
  }

  /** Stand-in extra: looks for installed compilers again. */
  public synchronized void rediscover() {
    tools = null;
  }

  /** Stand-in extra: the installed compilers of a family, highest version first. */
  public List<CodegenToolDescriptor> getCodegenTools(ISAFamily family) {
    List<CodegenToolDescriptor> result = new ArrayList<>();
    for (CodegenToolDescriptor d : getCodegenTools()) {
      if (d.getISAFamily() == family) {
        result.add(d);
      }
    }
    return result;
  }

  /** The versions of the family's installed compilers, of all tool chains, in descending order. */
  public List<Version> getCodegenToolVersions(ISAFamily family) {
    List<Version> result = new ArrayList<>();
    for (CodegenToolDescriptor d : getCodegenTools(family)) {
      result.add(d.getVersion());
    }
    return result;
  }

  /** The installed compiler of this family and version (tool chain included), or null. */
  public CodegenToolDescriptor getCodegenTool(ISAFamily family, Version version) {
    if (family == null || version == null) {
      return null;
    }
    for (CodegenToolDescriptor d : getCodegenTools(family)) {
      if (d.getVersion().equals(version)) {
        return d;
      }
    }
    return null;
  }

  /** The highest installed version of the tool chain that supports the device; Version.ZERO if none. */
  public Version getHighestSupportedToolVersion(Device device, ToolChain toolChain) {
    if (device == null) {
      return Version.ZERO;
    }
    for (CodegenToolDescriptor d : getCodegenTools(device.getISAFamily())) {
      if ((toolChain == null || d.getToolChain() == toolChain) && device.isSupportedBy(d.getVersion())) {
        return d.getVersion();
      }
    }
    return Version.ZERO;
  }

  /** The highest installed version for the family (of the tool chain, any for null); Version.ZERO if none. */
  public Version getHighestAvailableToolVersion(ISAFamily family, ToolChain toolChain) {
    Version best = null;
    for (CodegenToolDescriptor d : getCodegenTools(family)) {
      if (toolChain == null || d.getToolChain() == toolChain) {
        if (best == null || d.getVersion().isNewerThan(best)) {
          best = d.getVersion();
        }
      }
    }
    return best == null ? Version.ZERO : best;
  }

  /**
   * The installed compiler version to build for the device when this one is requested: the
   * requested version itself if it is installed and supports the device, else among the installed
   * versions of its tool chain (the device's default tool chain for null) that support the device:
   * the highest equivalent one, else the lowest newer one, else the highest older one; null if
   * none supports the device.
   */
  public Version findSupportedCodegenToolVersion(Device device, Version requested) {
    if (device == null) {
      return null;
    }
    ToolChain toolChain = requested != null && requested != Version.ZERO ? requested.toolChain : device.getDefaultToolChain();
    List<Version> candidates = new ArrayList<>();
    for (CodegenToolDescriptor d : getCodegenTools(device.getISAFamily())) {
      if (d.getToolChain() == toolChain && device.isSupportedBy(d.getVersion())) {
        candidates.add(d.getVersion()); // highest first
      }
    }
    if (candidates.isEmpty()) {
      return null;
    }
    if (requested == null || requested == Version.ZERO) {
      return candidates.get(0);
    }
    for (Version v : candidates) {
      if (v.equals(requested)) {
        return v;
      }
    }
    for (Version v : candidates) {
      if (v.isEquivalentTo(requested)) {
        return v;
      }
    }
    Version lowestNewer = null;
    for (Version v : candidates) {
      if (v.isNewerThan(requested)) {
        lowestNewer = v;
      }
    }
    return lowestNewer != null ? lowestNewer : candidates.get(0);
  }

  private static List<CodegenToolDescriptor> discover() {
    IPath root = CommonCorePlugin.getInstallLocation();
    List<CodegenToolDescriptor> result = new ArrayList<>();
    for (CodegenToolDefinition def : BuildModelLoader.INSTANCE.getCodegenToolDefinitions()) {
      IPath location = root.append(def.getFolder());
      if (location.toFile().isDirectory()) {
        result.add(new CodegenToolDescriptor(def, location));
      }
    }
    result.sort((a, b) -> b.getVersion().compareTo(a.getVersion()));
    return Collections.unmodifiableList(result);
  }
}
