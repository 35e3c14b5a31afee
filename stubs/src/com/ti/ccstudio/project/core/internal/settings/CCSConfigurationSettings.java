/*
 * Stand-in for the host's per-configuration settings of its own projects: the common settings
 * (AConfigurationSettings) plus the device, core, compiler version, linker command file and
 * runtime support library, kept in the configuration under the KEY__* keys (see
 * AConfigurationSettings for the storage).
 */
package com.ti.ccstudio.project.core.internal.settings;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CCSConfigurationSettings extends AConfigurationSettings {

  public static final String KEY__DEVICE_ID = "ccs.deviceId";
  public static final String KEY__DEVICE_CORE = "ccs.deviceCore";
  public static final String KEY__COMPILER_VERSION = "ccs.compilerVersion";
  public static final String KEY__LINKER_COMMAND_FILE = "ccs.linkerCommandFile";
  public static final String KEY__RUNTIME_SUPPORT_LIBRARY = "ccs.runtimeSupportLibrary";

  /** Every key of these settings (the common ones and the host's), for copying them. */
  public static final String[] ALL_KEYS;

  static {
    String[] own = { KEY__DEVICE_ID, KEY__DEVICE_CORE, KEY__COMPILER_VERSION, KEY__LINKER_COMMAND_FILE,
        KEY__RUNTIME_SUPPORT_LIBRARY };
    ALL_KEYS = new String[COMMON_KEYS.length + own.length];
    System.arraycopy(COMMON_KEYS, 0, ALL_KEYS, 0, COMMON_KEYS.length);
    System.arraycopy(own, 0, ALL_KEYS, COMMON_KEYS.length, own.length);
  }

  public CCSConfigurationSettings(IConfiguration configuration) {
    super(configuration);
  }

  public String getDeviceId() {
    return get(KEY__DEVICE_ID);
  }

  public void setDeviceId(String deviceId) {
    set(KEY__DEVICE_ID, deviceId);
  }

  public String getDeviceCoreId() {
    return get(KEY__DEVICE_CORE);
  }

  public void setDeviceCoreId(String coreId) {
    set(KEY__DEVICE_CORE, coreId);
  }

  public Version getCompilerVersion() {
    String s = get(KEY__COMPILER_VERSION);
    if (s == null || s.trim().isEmpty()) {
      return null;
    }
    Version v = Version.parse(s.trim());
    return v == Version.ZERO ? null : v;
  }

  public void setCompilerVersion(Version version) {
    set(KEY__COMPILER_VERSION, version == null ? null : version.toString());
  }

  /** The linker command file (project-relative, or absolute), Path.EMPTY for none, null if unset. */
  public IPath getLinkerCommandFile() {
    String s = configuration == null ? null : configuration.getSetting(KEY__LINKER_COMMAND_FILE);
    return s == null ? null : s.isEmpty() ? Path.EMPTY : Path.fromPortableString(s);
  }

  public void setLinkerCommandFile(IPath path) {
    if (configuration != null) {
      configuration.setSetting(KEY__LINKER_COMMAND_FILE, path == null ? null : path.toPortableString());
    }
  }

  /** The runtime support library, Path.EMPTY for none, null if unset. */
  public IPath getRuntimeSupportLibrary() {
    String s = configuration == null ? null : configuration.getSetting(KEY__RUNTIME_SUPPORT_LIBRARY);
    return s == null ? null : s.isEmpty() ? Path.EMPTY : Path.fromPortableString(s);
  }

  public void setRuntimeSupportLibrary(IPath path) {
    if (configuration != null) {
      configuration.setSetting(KEY__RUNTIME_SUPPORT_LIBRARY, path == null ? null : path.toPortableString());
    }
  }

  /** Copies every setting of the source configuration into this one. */
  public void copyFrom(IConfiguration source) {
    if (source == null || configuration == null) {
      return;
    }
    for (String key : ALL_KEYS) {
      configuration.setSetting(key, source.getSetting(key));
    }
  }
}
