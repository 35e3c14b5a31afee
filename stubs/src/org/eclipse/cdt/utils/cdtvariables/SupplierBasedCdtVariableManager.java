// Stand-in for CDT's SupplierBasedCdtVariableManager: collects the variables of a context chain from the
// contexts' suppliers (a variable of an earlier supplier or context wins). Stand-in extra: the host
// registers suppliers of configuration variables (e.g. the compiler root, product roots) with
// addConfigurationVariableSupplier; they are asked after the built-in build variables of a configuration.
package org.eclipse.cdt.utils.cdtvariables;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public class SupplierBasedCdtVariableManager {
  private static final List<ICdtVariableSupplier> configurationSuppliers = new CopyOnWriteArrayList<ICdtVariableSupplier>();

  /**
   * Stand-in extra: adds a supplier of configuration variables. Its context is a configuration context
   * (org.eclipse.cdt.internal.core.cdtvariables.ICoreVariableContextInfo, type CONTEXT_CONFIGURATION, data the
   * ICConfigurationDescription; DefaultVariableContextInfo.getConfiguration() gives the IConfiguration).
   */
  public static void addConfigurationVariableSupplier(ICdtVariableSupplier supplier) {
    if (supplier != null && !configurationSuppliers.contains(supplier)) {
      configurationSuppliers.add(supplier);
    }
  }

  /** Stand-in extra: removes a supplier added with addConfigurationVariableSupplier. */
  public static void removeConfigurationVariableSupplier(ICdtVariableSupplier supplier) {
    configurationSuppliers.remove(supplier);
  }

  /** Stand-in extra: the registered configuration variable suppliers, in registration order. */
  public static ICdtVariableSupplier[] getConfigurationVariableSuppliers() {
    return configurationSuppliers.toArray(new ICdtVariableSupplier[0]);
  }

  public static ICdtVariable getVariable(String name, IVariableContextInfo contextInfo, boolean includeParentContexts) {
    for (IVariableContextInfo ctx = contextInfo; ctx != null; ctx = ctx.getNext()) {
      for (ICdtVariableSupplier s : ctx.getSuppliers()) {
        ICdtVariable v = s.getVariable(name, ctx);
        if (v != null) {
          return v;
        }
      }
      if (!includeParentContexts) {
        break;
      }
    }
    return null;
  }

  public static ICdtVariable[] getVariables(IVariableContextInfo contextInfo, boolean includeParentContexts) {
    Map<String, ICdtVariable> map = new LinkedHashMap<String, ICdtVariable>();
    for (IVariableContextInfo ctx = contextInfo; ctx != null; ctx = ctx.getNext()) {
      for (ICdtVariableSupplier s : ctx.getSuppliers()) {
        ICdtVariable[] vars = s.getVariables(ctx);
        if (vars != null) {
          for (ICdtVariable v : vars) {
            if (v != null) {
              map.putIfAbsent(v.getName(), v);
            }
          }
        }
      }
      if (!includeParentContexts) {
        break;
      }
    }
    return map.values().toArray(new ICdtVariable[0]);
  }
}
