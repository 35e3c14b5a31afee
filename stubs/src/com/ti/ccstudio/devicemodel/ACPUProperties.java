/*
 * Stand-in for the host's device model: the properties a device (CPU) definition carries, not
 * available outside the host.
 */
package com.ti.ccstudio.devicemodel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

import com.ti.common.core.ICommonTypes.ToolChain;

public abstract class ACPUProperties {

  /** A file that new projects for the device get a copy of. */
  public static class FileToCopyDirective {
    /** The file's location (absolute once resolved for a project's attributes). */
    public final IPath path;
    /** The tool chain the file is for, or null for all. */
    public final ToolChain toolChain;

    public FileToCopyDirective(IPath path, ToolChain toolChain) {
      this.path = path;
      this.toolChain = toolChain;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof FileToCopyDirective && ((FileToCopyDirective) o).path.equals(path)
          && ((FileToCopyDirective) o).toolChain == toolChain;
    }

    @Override
    public int hashCode() {
      return path.hashCode();
    }

    @Override
    public String toString() {
      return path.toString();
    }
  }

  final Map<String, String> properties = new LinkedHashMap<>();

  /** A raw property of the device definition, or null. */
  public String getStringProperty(String key) {
    return properties.get(key);
  }

  /** All raw properties of the device definition. */
  public Map<String, String> getProperties() {
    return Collections.unmodifiableMap(properties);
  }
}
