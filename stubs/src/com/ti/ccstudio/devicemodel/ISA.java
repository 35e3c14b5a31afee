/*
 * Stand-in for the host's device model: an instruction set architecture (a core type), not
 * available outside the host. Canonical instances from the device data.
 */
package com.ti.ccstudio.devicemodel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

public final class ISA {

  private final String id;
  private final String name;
  private final String coreName;
  private final ISAFamily family;

  ISA(String id, String name, String coreName, ISAFamily family) {
    this.id = id;
    this.name = name;
    this.coreName = coreName;
    this.family = family;
  }

  /** The ISA with this id, or null. */
  public static ISA findInstance(String id) {
    return id == null ? null : DeviceModelLoader.INSTANCE.model().isas.get(id);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public ISAFamily getISAFamily() {
    return family;
  }

  /** The name of the one core of a single-core device of this ISA. */
  String getCoreName() {
    return coreName;
  }

  /**
   * The debug connections that can reach a device of this ISA, in data order: all connections for
   * this ISA that are not board-only, narrowed to the device's own list when it has one.
   *
   * @param deviceSetupItem the device's setup item (RealDevice.getSetupItem()), or null
   */
  public Set<SetupItem> getSupportedConnections(SetupItem deviceSetupItem) {
    DeviceModelLoader.Model model = DeviceModelLoader.INSTANCE.model();
    Device device = deviceSetupItem == null ? null : model.devicesBySetupItem.get(deviceSetupItem.fileName);
    List<String> restriction = device == null ? null : device.connections;
    Set<SetupItem> result = new LinkedHashSet<>();
    for (SystemSetupWriter.SetupItem c : model.connections.values()) {
      if (!model.connectionIsas.get(c).contains(id)) {
        continue;
      }
      if (restriction != null && !restriction.isEmpty()) {
        if (restriction.contains(c.fileName)) {
          result.add(c);
        }
      } else if (!model.boardOnlyConnections.contains(c)) {
        result.add(c);
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return name;
  }
}
