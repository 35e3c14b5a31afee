/*
 * Stand-in for the host IDE's device model (not available outside the host): a target, a board
 * or a device that a project is built for. Canonical instances from the device data: one target
 * per chip (holding the chip's devices, one per ISA), one per custom device, and the boards.
 */
package com.ti.ccstudio.devicemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

public class Target {

  private final String id;
  private final String name;
  private final boolean board;
  final Set<Device> devices = new LinkedHashSet<>();
  final List<String> connections = new ArrayList<>();
  String defaultConnection;

  Target(String id, String name, boolean board) {
    this.id = id;
    this.name = name;
    this.board = board;
  }

  // == lookup ====================================================================================

  /** The target (chip) of a device; null for null. */
  public static Target getInstance(Device device) {
    return device == null ? null : DeviceModelLoader.INSTANCE.model().deviceTargets.get(device);
  }

  /** All targets offered for new projects: the chips and custom devices in data order, then boards. */
  public static Set<Target> getInstances() {
    return new LinkedHashSet<>(DeviceModelLoader.INSTANCE.model().targets.values());
  }

  /**
   * The targets listed under an index filter (one of {@link #getIndexFilters()}, case ignored): an
   * ISA family name or a device index filter; null when the text is not an index filter.
   */
  public static Set<Target> getInstances(String filter) {
    if (filter == null) {
      return null;
    }
    String f = filter.trim();
    for (ISAFamily family : ISAFamily.getInstances()) {
      if (family.getName().equalsIgnoreCase(f)) {
        Set<Target> result = new LinkedHashSet<>();
        for (Target t : getInstances()) {
          for (Device d : t.devices) {
            if (d.getISAFamily() == family) {
              result.add(t);
              break;
            }
          }
        }
        return result;
      }
    }
    for (ISAFamily family : ISAFamily.getInstances()) {
      Set<Device> indexed = Device.getInstances(family, f, true);
      if (indexed != null) {
        Set<Target> result = new LinkedHashSet<>();
        for (Target t : getInstances()) {
          for (Device d : t.devices) {
            if (indexed.contains(d)) {
              result.add(t);
              break;
            }
          }
        }
        return result;
      }
    }
    return null;
  }

  /** The target with this id, or null (also for null). */
  public static Target findInstance(String id) {
    return id == null ? null : DeviceModelLoader.INSTANCE.model().targets.get(id);
  }

  /**
   * The index filters of targets: the "None" placeholder (no filter, the one first selected),
   * the ISA family names, then the device index filters.
   */
  public static Set<String> getIndexFilters() {
    Set<String> result = new LinkedHashSet<>();
    result.add(ProjectCoreMessages.device_filter_none);
    for (ISAFamily family : ISAFamily.getInstances()) {
      result.add(family.getName());
    }
    for (ISAFamily family : ISAFamily.getInstances()) {
      result.addAll(Device.getIndexFilters(family));
    }
    return result;
  }

  // == properties ================================================================================

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /** Stand-in extra: true for a board (a target made of devices of other targets). */
  public boolean isBoard() {
    return board;
  }

  /** The devices of the target, in order (never empty). */
  public Set<Device> getDevices() {
    return Collections.unmodifiableSet(devices);
  }

  /** True if every device of the target is real. */
  public boolean isReal() {
    for (Device d : devices) {
      if (!d.isReal()) {
        return false;
      }
    }
    return !devices.isEmpty();
  }

  /**
   * The debug connections that reach the target: a board's own list, else those that reach every
   * device of the target; empty for a target that is not real.
   */
  public Set<SetupItem> getSupportedConnections() {
    Set<SetupItem> result = new LinkedHashSet<>();
    if (!isReal()) {
      return result;
    }
    if (!connections.isEmpty()) {
      for (String fileName : connections) {
        SetupItem c = DeviceModelLoader.INSTANCE.model().connections.get(fileName);
        if (c != null) {
          result.add(c);
        }
      }
      return result;
    }
    boolean first = true;
    for (Device d : devices) {
      Set<SetupItem> s = ((RealDevice) d).getSupportedConnections();
      if (first) {
        result.addAll(s);
        first = false;
      } else {
        result.retainAll(s);
      }
    }
    return result;
  }

  /**
   * The connection to preselect among the given ones: the board's default, else the first device's
   * choice; null for none.
   */
  public SetupItem pickDefaultConnection(Set<SetupItem> connections) {
    if (connections == null || connections.isEmpty()) {
      return null;
    }
    if (defaultConnection != null) {
      for (SetupItem c : connections) {
        if (c.fileName.equals(defaultConnection)) {
          return c;
        }
      }
    }
    Device firstDevice = devices.iterator().next();
    if (firstDevice instanceof RealDevice) {
      return ((RealDevice) firstDevice).pickDefaultConnection(connections);
    }
    return connections.iterator().next();
  }

  /** The cores of all real devices of the target, grouped by ISA, in order. */
  public Map<ISA, Set<Cpu>> getAllCores() {
    Map<ISA, Set<Cpu>> result = new LinkedHashMap<>();
    for (Device d : devices) {
      if (d instanceof RealDevice) {
        result.computeIfAbsent(d.getISA(), k -> new LinkedHashSet<>()).addAll(((RealDevice) d).getCompatibleCores());
      }
    }
    return result;
  }

  /** The real device of the target whose cores are of this ISA, or null. */
  public RealDevice findDeviceByCoreISA(ISA isa) {
    for (Device d : devices) {
      if (d instanceof RealDevice && d.getISA() == isa && !((RealDevice) d).getCompatibleCores().isEmpty()) {
        return (RealDevice) d;
      }
    }
    return null;
  }

  /** The real device of the target that has a core with this id, or null. */
  public RealDevice findDeviceByCoreId(String coreId) {
    for (Device d : devices) {
      if (d instanceof RealDevice && ((RealDevice) d).findCoreById(coreId) != null) {
        return (RealDevice) d;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return name;
  }
}
