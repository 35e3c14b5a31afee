/*
 * Stand-in for the host's device model: a concrete device with its cores, its own setup item and
 * its target (the chip or board it sits on), not available outside the host. Canonical instances.
 */
package com.ti.ccstudio.devicemodel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

public class RealDevice extends Device {

  /** Stands for "any core of the device" in a core choice. */
  public static final Cpu ANY_CORE = new Cpu("*", "*", null); //$NON-NLS-1$ //$NON-NLS-2$

  final Set<Cpu> cores = new LinkedHashSet<>();
  SetupItem setupItem;
  Target target;

  RealDevice(String id, String name, ISA isa) {
    super(id, name, isa, Type.REAL);
  }

  @Override
  public boolean isReal() {
    return true;
  }

  /** The cores of the device that run code of its ISA, in data order. */
  public Set<Cpu> getCompatibleCores() {
    return Collections.unmodifiableSet(cores);
  }

  /** The core with this id, or null. */
  public Cpu findCoreById(String coreId) {
    for (Cpu c : cores) {
      if (c.getId().equals(coreId)) {
        return c;
      }
    }
    return null;
  }

  /** The device's own item of a target configuration. */
  public SetupItem getSetupItem() {
    return setupItem;
  }

  /** The target (chip) the device belongs to. */
  public Target getTarget() {
    return target;
  }

  /**
   * The connection to preselect among the given ones: the device's default connection when it is
   * among them, else the first one; null for none.
   */
  public SetupItem pickDefaultConnection(Set<SetupItem> connections) {
    if (connections == null || connections.isEmpty()) {
      return null;
    }
    for (SetupItem c : connections) {
      if (c.fileName.equals(getDefaultConnectionFileName())) {
        return c;
      }
    }
    return connections.iterator().next();
  }

  /** Stand-in extra: all debug connections that reach the device. */
  public Set<SetupItem> getSupportedConnections() {
    return new LinkedHashSet<>(getISA().getSupportedConnections(setupItem));
  }
}
