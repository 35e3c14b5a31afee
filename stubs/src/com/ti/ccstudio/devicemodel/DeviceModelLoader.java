/*
 * Stand-in for the host's device model loader, not available outside the host. Reads the device
 * data (stubs/data/devices.xml: ISA families, ISAs, devices, boards, debug connections) once into
 * canonical instances; every lookup of the device model loads it on demand.
 */
package com.ti.ccstudio.devicemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Element;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;

import static com.ti.common.core.internal.CommonCorePlugin.attr;
import static com.ti.common.core.internal.CommonCorePlugin.children;
import static com.ti.common.core.internal.CommonCorePlugin.listAttr;
import static com.ti.common.core.internal.CommonCorePlugin.text;

public final class DeviceModelLoader {

  public static final DeviceModelLoader INSTANCE = new DeviceModelLoader();

  /** The device data file, relative to the stand-in bundle's data folder. */
  public static final String DATA_FILE = "devices.xml"; //$NON-NLS-1$

  /** The loaded model. */
  static final class Model {
    final Map<String, ISAFamily> families = new LinkedHashMap<>();
    final Map<String, ISA> isas = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Device> devicesBySetupItem = new HashMap<>();
    final Map<String, Target> targets = new LinkedHashMap<>();
    final Map<Device, Target> deviceTargets = new HashMap<>();
    final Map<String, SetupItem> connections = new LinkedHashMap<>();
    final Map<SetupItem, List<String>> connectionIsas = new HashMap<>();
    final Set<SetupItem> boardOnlyConnections = new HashSet<>();
  }

  private final CommonCorePlugin.DataXmlModel<Model> model =
      new CommonCorePlugin.DataXmlModel<>(DATA_FILE, Model::new, DeviceModelLoader::load, "the device model"); //$NON-NLS-1$

  private DeviceModelLoader() {
  }

  /**
   * Loads the device model unless it is loaded.
   *
   * @param wait true to load it now, false to load it in a background job
   */
  public void initialize(boolean wait) {
    if (model.isLoaded()) {
      return;
    }
    if (wait) {
      model();
    } else {
      Job job = new Job("Loading device model") { //$NON-NLS-1$
        @Override
        protected IStatus run(IProgressMonitor monitor) {
          model();
          return Status.OK_STATUS;
        }
      };
      job.setSystem(true);
      job.schedule();
    }
  }

  /** True once the model is loaded. */
  public boolean isInitialized() {
    return model.isLoaded();
  }

  /** Stand-in extra: the debug connections of the device data by setup file name, in data order. */
  public Map<String, SetupItem> getConnections() {
    return Collections.unmodifiableMap(model().connections);
  }

  Model model() {
    return model.get();
  }

  private static void load(Element root, Model m) {
    for (Element c : children(root, "connection")) { //$NON-NLS-1$
      SetupItem item = new SetupItem(attr(c, "name"), attr(c, "fileName")); //$NON-NLS-1$ //$NON-NLS-2$
      m.connections.put(item.fileName, item);
      m.connectionIsas.put(item, listAttr(c, "isas")); //$NON-NLS-1$
      if ("true".equals(attr(c, "boardOnly"))) { //$NON-NLS-1$ //$NON-NLS-2$
        m.boardOnlyConnections.add(item);
      }
    }

    for (Element f : children(root, "isaFamily")) { //$NON-NLS-1$
      List<ToolChain> toolChains = new ArrayList<>();
      for (String t : listAttr(f, "toolChains")) { //$NON-NLS-1$
        toolChains.add(ToolChain.fromString(t));
      }
      Map<OutputFormat, String> formats = new LinkedHashMap<>();
      for (String s : listAttr(f, "outputFormats")) { //$NON-NLS-1$
        String[] kv = s.split("=", 2); //$NON-NLS-1$
        formats.put(OutputFormat.fromString(kv[0]), kv.length > 1 ? kv[1] : kv[0].toLowerCase());
      }
      Map<ToolChain, String> locations = new EnumMap<>(ToolChain.class);
      for (Element l : children(f, "linkerCommandFileLocation")) { //$NON-NLS-1$
        locations.put(ToolChain.fromString(attr(l, "toolChain")), text(l)); //$NON-NLS-1$
      }
      ISAFamily family = new ISAFamily(attr(f, "id"), attr(f, "name"), //$NON-NLS-1$ //$NON-NLS-2$
          ICommonTypes.DeviceFamily.fromString(attr(f, "deviceFamily")), toolChains, formats, locations); //$NON-NLS-1$
      m.families.put(family.getId(), family);

      for (Element i : children(f, "isa")) { //$NON-NLS-1$
        ISA isa = new ISA(attr(i, "id"), attr(i, "name"), attr(i, "coreName"), family); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        family.isas.add(isa);
        m.isas.put(isa.getId(), isa);
      }
      for (Element x : children(f, "indexFilter")) { //$NON-NLS-1$
        family.indexFilters.put(attr(x, "name"), attr(x, "pattern")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      for (Element d : children(f, "device")) { //$NON-NLS-1$
        loadDevice(d, family, m);
      }
    }

    for (Element b : children(root, "board")) { //$NON-NLS-1$
      Target board = new Target(attr(b, "id"), attr(b, "name"), true); //$NON-NLS-1$ //$NON-NLS-2$
      for (String deviceId : listAttr(b, "devices")) { //$NON-NLS-1$
        Device device = m.devices.get(deviceId);
        if (device != null) {
          board.devices.add(device);
        }
      }
      board.connections.addAll(listAttr(b, "connections")); //$NON-NLS-1$
      board.defaultConnection = attr(b, "defaultConnection"); //$NON-NLS-1$
      if (!board.devices.isEmpty()) {
        m.targets.put(board.getId(), board);
      }
    }
  }

  private static void loadDevice(Element d, ISAFamily family, Model m) {
    String name = attr(d, "name"); //$NON-NLS-1$
    ISA isa = m.isas.get(attr(d, "isa")); //$NON-NLS-1$
    if (isa == null) {
      isa = family.isas.get(0);
    }
    String id = attr(d, "id"); //$NON-NLS-1$
    if (id == null) {
      id = isa.getId() + '.' + name;
    }
    String typeName = attr(d, "type"); //$NON-NLS-1$
    Device.Type type = typeName == null ? Device.Type.REAL : Device.Type.valueOf(typeName);
    Device device = type == Device.Type.REAL ? new RealDevice(id, name, isa) : new Device(id, name, isa, type);

    List<String> toolChains = listAttr(d, "toolChains"); //$NON-NLS-1$
    if (toolChains.isEmpty()) {
      device.toolChains.addAll(family.getSupportedToolChains());
    } else {
      for (String t : toolChains) {
        device.toolChains.add(ToolChain.fromString(t));
      }
    }
    device.defaultToolChain = ToolChain.fromString(attr(d, "defaultToolChain")); //$NON-NLS-1$
    if (device.defaultToolChain == null && !device.toolChains.isEmpty()) {
      device.defaultToolChain = device.toolChains.get(0);
    }
    for (String e : listAttr(d, "endianness")) { //$NON-NLS-1$
      device.endianness.add(Endianness.fromString(e));
    }
    device.outputFormat = OutputFormat.fromString(attr(d, "outputFormat")); //$NON-NLS-1$
    String promote = attr(d, "promoteSDKExamples"); //$NON-NLS-1$
    device.promoteSDKExamples = promote == null ? null : Boolean.valueOf(promote);
    device.connections.addAll(listAttr(d, "connections")); //$NON-NLS-1$
    device.defaultConnection = attr(d, "defaultConnection"); //$NON-NLS-1$

    for (Element c : children(d, "codegenTools")) { //$NON-NLS-1$
      ToolChain tc = ToolChain.fromString(attr(c, "toolChain")); //$NON-NLS-1$
      String min = attr(c, "min"); //$NON-NLS-1$
      String end = attr(c, "end"); //$NON-NLS-1$
      device.codegenRanges.put(tc, new Version[] { min == null ? null : new Version(min, tc),
          end == null ? null : new Version(end, tc) });
    }
    for (Element c : children(d, "linkerCommandFile")) { //$NON-NLS-1$
      device.linkerCommandFiles.put(ToolChain.fromString(attr(c, "toolChain")), text(c)); //$NON-NLS-1$
    }
    for (Element c : children(d, "runtimeLibrary")) { //$NON-NLS-1$
      device.runtimeLibraries.put(ToolChain.fromString(attr(c, "toolChain")), text(c)); //$NON-NLS-1$
    }
    for (Element c : children(d, "fileToCopy")) { //$NON-NLS-1$
      device.filesToCopy.add(new String[] { attr(c, "toolChain"), text(c) }); //$NON-NLS-1$
    }
    for (Element c : children(d, "property")) { //$NON-NLS-1$
      device.properties.put(attr(c, "name"), text(c)); //$NON-NLS-1$
    }
    m.devices.put(id, device);

    if (device instanceof RealDevice) {
      RealDevice real = (RealDevice) device;
      List<Element> cores = children(d, "core"); //$NON-NLS-1$
      if (cores.isEmpty()) {
        real.cores.add(new Cpu(isa.getCoreName(), isa.getCoreName(), isa));
      }
      for (Element c : cores) {
        String coreId = attr(c, "id"); //$NON-NLS-1$
        String coreName = attr(c, "name"); //$NON-NLS-1$
        real.cores.add(new Cpu(coreId, coreName == null ? coreId : coreName, isa));
      }
      real.setupItem = new SetupItem(name, name + (isa.getId().equals(name) ? "" : '_' + isa.getId()) + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
      m.devicesBySetupItem.put(real.setupItem.fileName, real);
    }

    if (type != Device.Type.LEGACY) {
      // Devices with the same chip id (by default the same name) share one target.
      String chip = attr(d, "target"); //$NON-NLS-1$
      String targetId = chip != null ? chip : name;
      Target target = m.targets.get(targetId);
      if (target == null) {
        target = new Target(targetId, chip != null ? chip : name, false);
        m.targets.put(targetId, target);
      }
      target.devices.add(device);
      m.deviceTargets.put(device, target);
      if (device instanceof RealDevice) {
        ((RealDevice) device).target = target;
      }
    } else {
      Target target = new Target(id, name, false);
      target.devices.add(device);
      m.deviceTargets.put(device, target);
    }
  }
}
