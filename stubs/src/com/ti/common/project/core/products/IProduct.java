/*
 * Stand-in for the host's installed product (one version of a product type), not available outside
 * the host. Canonical instances from ProductDiscoveryManager.
 */
package com.ti.common.project.core.products;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

public interface IProduct {

  IProductType getType();

  Version getVersion();

  /** The product's installation folder. */
  IPath getLocation();

  /** Folders of the product that hold examples to import (may be empty). */
  Set<IPath> getResourceLocations();

  /** The names (without ${}) of the build macros the product contributes. */
  Collection<String> getContributedMacroNames();

  /** Stand-in extra: the contributed build macros with their values, in order. */
  Map<String, String> getContributedMacros();

  /** Stand-in extra: the compiler include paths the product adds (with macro references). */
  List<String> getIncludePaths();

  /** Stand-in extra: the device families the product supports. */
  Set<ICommonTypes.DeviceFamily> getSupportedDeviceFamilies();

  /** Stand-in extra: name and version, e.g. "Sample RTOS Kernel 1.1.0". */
  String toDisplayString();
}
