/*
 * Stand-in for the host's device model: an ISA family (MSP430, ARM), not available outside the
 * host. Canonical instances from the device data (stubs/data/devices.xml).
 */
package com.ti.ccstudio.devicemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ti.common.core.ICommonTypes;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;

public final class ISAFamily {

  private final String id;
  private final String name;
  private final ICommonTypes.DeviceFamily deviceFamily;
  private final List<ToolChain> toolChains;
  private final Map<OutputFormat, String> outputFormats;
  private final Map<ToolChain, String> linkerCommandFileLocations;
  final List<ISA> isas = new ArrayList<>();
  final Map<String, String> indexFilters = new LinkedHashMap<>();

  ISAFamily(String id, String name, ICommonTypes.DeviceFamily deviceFamily, List<ToolChain> toolChains,
      Map<OutputFormat, String> outputFormats, Map<ToolChain, String> linkerCommandFileLocations) {
    this.id = id;
    this.name = name;
    this.deviceFamily = deviceFamily;
    this.toolChains = Collections.unmodifiableList(toolChains);
    this.outputFormats = Collections.unmodifiableMap(outputFormats);
    this.linkerCommandFileLocations = linkerCommandFileLocations;
  }

  /** All ISA families, in data order. */
  public static List<ISAFamily> getInstances() {
    return new ArrayList<>(DeviceModelLoader.INSTANCE.model().families.values());
  }

  /** The family with this id (or name), or null. */
  public static ISAFamily findInstance(String idOrName) {
    if (idOrName == null) {
      return null;
    }
    for (ISAFamily f : DeviceModelLoader.INSTANCE.model().families.values()) {
      if (f.id.equals(idOrName) || f.name.equals(idOrName)) {
        return f;
      }
    }
    return null;
  }

  /** The first family of this device family, or null. */
  public static ISAFamily findInstance(ICommonTypes.DeviceFamily deviceFamily) {
    for (ISAFamily f : DeviceModelLoader.INSTANCE.model().families.values()) {
      if (f.deviceFamily == deviceFamily) {
        return f;
      }
    }
    return null;
  }

  public String getId() {
    return id;
  }

  /** The display name; also the ISA family name of the build definitions ("MSP430", "ARM"). */
  public String getName() {
    return name;
  }

  public ICommonTypes.DeviceFamily toCommonType() {
    return deviceFamily;
  }

  /** The output formats the family's code can be generated in, each with its ABI name. */
  public Map<OutputFormat, String> getSupportedOutputFormats() {
    return outputFormats;
  }

  /** The tool chains that build for this family; the first one is the default. */
  public List<ToolChain> getSupportedToolChains() {
    return toolChains;
  }

  public ToolChain getDefaultToolChain() {
    return toolChains.isEmpty() ? null : toolChains.get(0);
  }

  /** The ISAs of the family. */
  public List<ISA> getISAs() {
    return Collections.unmodifiableList(isas);
  }

  /** The unresolved linker command file folder for a tool chain (with build macros), or null. */
  public String getLinkerCommandFileLocation(ToolChain toolChain) {
    return linkerCommandFileLocations.get(toolChain);
  }

  @Override
  public String toString() {
    return name;
  }
}
