/*
 * Stand-in for the host's system setup (target configuration) reader, not available outside the
 * host: the cores of the device data, and reading back a target configuration file written by
 * SystemSetupWriter.
 */
package com.ti.ccstudio.system.setup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.core.internal.CommonCorePlugin;

public class SystemSetupReader {

  /** A core (CPU) of a device. Value-compared by id and ISA. */
  public static class Cpu {
    /** The core's ISA (null only for RealDevice.ANY_CORE). */
    public final ISA isa;
    private final String id;
    private final String name;

    public Cpu(String id, String name, ISA isa) {
      this.id = id;
      this.name = name;
      this.isa = isa;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    /** The display text: the name and, if known, the ISA ("Cortex_M4_0 (Cortex M)"). */
    public String getDecoratedLabelText() {
      return isa == null ? name : name + " (" + isa.getName() + ')'; //$NON-NLS-1$
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Cpu && ((Cpu) o).id.equals(id) && ((Cpu) o).isa == isa;
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, isa == null ? null : isa.getId());
    }

    @Override
    public String toString() {
      return getDecoratedLabelText();
    }
  }

  /** Stand-in extra: one entry of a target configuration file. */
  public static class Configuration {
    /** The device, or null if the file names an unknown device. */
    public final Device device;
    /** The device id as written. */
    public final String deviceId;
    /** The core, or null when the file names none. */
    public final Cpu core;
    /** The connection, or null when the file names none or an unknown one. */
    public final SetupItem connection;

    Configuration(Device device, String deviceId, Cpu core, SetupItem connection) {
      this.device = device;
      this.deviceId = deviceId;
      this.core = core;
      this.connection = connection;
    }
  }

  private static final SystemSetupReader INSTANCE = new SystemSetupReader();

  public static SystemSetupReader getInstance() {
    return INSTANCE;
  }

  /** Stand-in extra: reads a target configuration file written by SystemSetupWriter. */
  public List<Configuration> readTargetConfiguration(IFile file) throws CoreException {
    List<Configuration> result = new ArrayList<>();
    try (InputStream in = file.getContents(true)) {
      Element root = CommonCorePlugin.newDocumentBuilder().parse(in).getDocumentElement();
      for (Element e : CommonCorePlugin.children(root, "configuration")) { //$NON-NLS-1$
        String deviceId = CommonCorePlugin.attr(e, "device"); //$NON-NLS-1$
        Device device = Device.getInstance(deviceId);
        String coreId = CommonCorePlugin.attr(e, "core"); //$NON-NLS-1$
        Cpu core = device instanceof RealDevice && coreId != null ? ((RealDevice) device).findCoreById(coreId) : null;
        SetupItem connection = SystemSetupWriter.getInstance().findConnection(CommonCorePlugin.attr(e, "connection")); //$NON-NLS-1$
        result.add(new Configuration(device, deviceId, core, connection));
      }
    } catch (CoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CoreException(new Status(IStatus.ERROR, CommonCorePlugin.PLUGIN_ID,
          "Cannot read target configuration " + file.getFullPath(), e)); //$NON-NLS-1$
    }
    return result;
  }
}
