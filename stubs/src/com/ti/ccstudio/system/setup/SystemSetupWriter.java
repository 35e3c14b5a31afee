/*
 * Stand-in for the host IDE's system setup (target configuration) writer, not available outside
 * the host. Knows the debug connections of the device data and writes a project's target
 * configuration file (*.ccxml, the stand-in's own plain XML, read back by SystemSetupReader):
 *   <configurations>
 *     <configuration device="deviceId" core="coreId" connection="fileName" connectionName="name"/>
 *   </configurations>
 */
package com.ti.ccstudio.system.setup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;

public class SystemSetupWriter {

  /** One item of a target configuration: a connection or a device. */
  public static class SetupItem {
    /** The display name. */
    public final String name;
    /** The setup file name, the item's key. */
    public final String fileName;

    public SetupItem(String name, String fileName) {
      this.name = name;
      this.fileName = fileName;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private static final SystemSetupWriter INSTANCE = new SystemSetupWriter();

  public static SystemSetupWriter getInstance() {
    return INSTANCE;
  }

  /** The connection with this setup file name, or null (also for null). */
  public SetupItem findConnection(String fileName) {
    return fileName == null ? null : DeviceModelLoader.INSTANCE.getConnections().get(fileName);
  }

  /** Stand-in extra: all known debug connections, in data order. */
  public Set<SetupItem> getConnections() {
    return new LinkedHashSet<>(DeviceModelLoader.INSTANCE.getConnections().values());
  }

  /**
   * Stand-in extra: writes a target configuration file for one device (core and connection may be
   * null; ANY_CORE is written as no core), creating missing parent folders.
   */
  public void writeTargetConfiguration(IFile file, Device device, Cpu core, SetupItem connection,
      IProgressMonitor monitor) throws CoreException {
    writeTargetConfiguration(file, java.util.Collections.singletonList(device), core, connection, monitor);
  }

  /**
   * Stand-in extra: writes a target configuration file for several devices (e.g. a board's), all
   * reached over the same connection; the core, if not null, is the one of the device it belongs to.
   */
  public void writeTargetConfiguration(IFile file, Collection<? extends Device> devices, Cpu core,
      SetupItem connection, IProgressMonitor monitor) throws CoreException {
    byte[] bytes = composeTargetConfiguration(devices, core, connection).getBytes(StandardCharsets.UTF_8);
    createParents(file.getParent(), monitor);
    if (file.exists()) {
      file.setContents(new ByteArrayInputStream(bytes), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
    } else {
      file.create(new ByteArrayInputStream(bytes), IResource.FORCE, monitor);
    }
  }

  /** Stand-in extra: the text of a target configuration file. */
  public String composeTargetConfiguration(Collection<? extends Device> devices, Cpu core, SetupItem connection) {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"); //$NON-NLS-1$
    sb.append("<configurations>\n"); //$NON-NLS-1$
    for (Device device : devices) {
      if (device == null) {
        continue;
      }
      sb.append("    <configuration device=\"").append(escape(device.getId())).append('"'); //$NON-NLS-1$
      if (core != null && core != RealDevice.ANY_CORE && device instanceof RealDevice
          && ((RealDevice) device).getCompatibleCores().contains(core)) {
        sb.append(" core=\"").append(escape(core.getId())).append('"'); //$NON-NLS-1$
      }
      if (connection != null) {
        sb.append(" connection=\"").append(escape(connection.fileName)).append('"'); //$NON-NLS-1$
        sb.append(" connectionName=\"").append(escape(connection.name)).append('"'); //$NON-NLS-1$
      }
      sb.append("/>\n"); //$NON-NLS-1$
    }
    sb.append("</configurations>\n"); //$NON-NLS-1$
    return sb.toString();
  }

  private static void createParents(IContainer container, IProgressMonitor monitor) throws CoreException {
    if (container instanceof IFolder && !container.exists()) {
      createParents(container.getParent(), monitor);
      ((IFolder) container).create(IResource.FORCE, true, monitor);
    }
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
  }
}
