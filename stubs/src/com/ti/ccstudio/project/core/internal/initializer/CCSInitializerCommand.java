/*
 * Stand-in for the host's initializer arguments of its own projects: the common ones
 * (CTIInitializerCommand) plus device, core, connection, linker command file, runtime support
 * library and slave-project directives.
 */
package com.ti.ccstudio.project.core.internal.initializer;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
import com.ti.common.project.core.products.ProductReference;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

public class CCSInitializerCommand extends CTIInitializerCommand {

  public static final String ARG__DEVICE = "ccs.device";
  public static final String ARG__DEVICE_CORE = "ccs.deviceCore";
  public static final String ARG__CONNECTION = "ccs.connection";
  public static final String ARG__LINKER_COMMAND_FILE = "ccs.linkerCommandFile";
  public static final String ARG__RUNTIME_SUPPORT_LIBRARY = "ccs.runtimeSupportLibrary";
  public static final String ARG__CREATE_SLAVE_PROJECTS = "ccs.createSlaveProjects";

  protected CCSInitializerCommand() {
  }

  /** The arguments for the given output type, device, core, compiler version and products. */
  public static Map<String, Object> createArguments(OutputTypeReference outputType, Device device,
      SystemSetupReader.Cpu deviceCore, Version codegenToolVersion, Set<ProductReference> products) {
    Map<String, Object> args = createArguments(outputType, codegenToolVersion);
    put(ARG__DEVICE, device, args);
    put(ARG__DEVICE_CORE, deviceCore, args);
    if (products != null) {
      setProducts(products, args);
    }
    return args;
  }

  public static Device getDevice(Map<String, Object> args) {
    return args == null ? null : (Device) args.get(ARG__DEVICE);
  }

  public static void setDevice(Device device, Map<String, Object> args) {
    put(ARG__DEVICE, device, args);
  }

  public static void setDeviceCore(SystemSetupReader.Cpu core, Map<String, Object> args) {
    put(ARG__DEVICE_CORE, core, args);
  }

  public static SystemSetupReader.Cpu getDeviceCore(Map<String, Object> args) {
    return args == null ? null : (SystemSetupReader.Cpu) args.get(ARG__DEVICE_CORE);
  }

  public static void setConnection(SystemSetupWriter.SetupItem connection, Map<String, Object> args) {
    put(ARG__CONNECTION, connection, args);
  }

  public static SystemSetupWriter.SetupItem getConnection(Map<String, Object> args) {
    return args == null ? null : (SystemSetupWriter.SetupItem) args.get(ARG__CONNECTION);
  }

  /** The linker command file: a path, Path.EMPTY for none. */
  public static void setLinkerCommandFile(IPath linkerCommandFile, Map<String, Object> args) {
    put(ARG__LINKER_COMMAND_FILE, linkerCommandFile, args);
  }

  public static IPath getLinkerCommandFile(Map<String, Object> args) {
    return args == null ? null : (IPath) args.get(ARG__LINKER_COMMAND_FILE);
  }

  /** The runtime support library: a path, Device.LIB_C for automatic, Path.EMPTY for none. */
  public static void setRuntimeSupportLibrary(IPath runtimeSupportLibrary, Map<String, Object> args) {
    put(ARG__RUNTIME_SUPPORT_LIBRARY, runtimeSupportLibrary, args);
  }

  public static IPath getRuntimeSupportLibrary(Map<String, Object> args) {
    return args == null ? null : (IPath) args.get(ARG__RUNTIME_SUPPORT_LIBRARY);
  }

  public static void setCreateSlaveProjects(Set<String> directives, Map<String, Object> args) {
    put(ARG__CREATE_SLAVE_PROJECTS, directives == null ? null : new LinkedHashSet<String>(directives), args);
  }

  @SuppressWarnings("unchecked")
  public static Set<String> getCreateSlaveProjects(Map<String, Object> args) {
    return args == null ? null : (Set<String>) args.get(ARG__CREATE_SLAVE_PROJECTS);
  }
}
