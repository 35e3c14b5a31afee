/*
 * Stand-in for the host's build variables of a configuration: the installation folders
 * (CCS_INSTALL_ROOT, CCS_BASE_ROOT), the configuration's compiler (CG_TOOL_ROOT,
 * CG_TOOL_INCLUDE_PATH), PROJECT_ROOT, and the macros the configuration's installed products
 * contribute. Registered once with the CDT stand-in's variable manager.
 */
package com.ti.ccstudio.project.core.internal;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.internal.core.cdtvariables.DefaultVariableContextInfo;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableManager;
import org.eclipse.core.runtime.IPath;

public class ProjectCoreVariableSupplier implements ICdtVariableSupplier {

  private static final String[] ATTRIBUTE_MACROS = { ProjectAttributes.MACRO__CCS_INSTALL_ROOT,
      ProjectAttributes.MACRO__CCS_BASE_ROOT, ProjectAttributes.MACRO__CG_TOOL_ROOT,
      ProjectAttributes.MACRO__CG_TOOL_INCLUDE_PATH };

  private static final ProjectCoreVariableSupplier INSTANCE = new ProjectCoreVariableSupplier();

  /** Registers the supplier (once). */
  public static void register() {
    SupplierBasedCdtVariableManager.addConfigurationVariableSupplier(INSTANCE);
  }

  @Override
  public ICdtVariable getVariable(String name, IVariableContextInfo context) {
    return variables(DefaultVariableContextInfo.configurationOf(context)).get(name);
  }

  @Override
  public ICdtVariable[] getVariables(IVariableContextInfo context) {
    return variables(DefaultVariableContextInfo.configurationOf(context)).values().toArray(new ICdtVariable[0]);
  }

  private static Map<String, ICdtVariable> variables(IConfiguration cfg) {
    Map<String, ICdtVariable> result = new LinkedHashMap<String, ICdtVariable>();
    if (cfg == null) {
      return result;
    }
    ProjectAttributes attributes = ProjectAttributes.createFrom(cfg);
    for (String name : ATTRIBUTE_MACROS) {
      String value = attributes.getMacroValue(name);
      if (value != null) {
        result.put(name, new CdtVariable(name, ICdtVariable.VALUE_PATH_DIR, value));
      }
    }
    IPath location = cfg.getOwner() == null ? null : cfg.getOwner().getProject().getLocation();
    if (location != null) {
      result.put("PROJECT_ROOT", new CdtVariable("PROJECT_ROOT", ICdtVariable.VALUE_PATH_DIR, location.toString()));
    }
    for (ProductReference ref : CTIProjectCoreUtils.getConfigurationSettings(cfg).getProducts()) {
      IProduct product = ref.getProduct();
      if (product == null || product.getContributedMacros() == null) {
        continue;
      }
      for (Map.Entry<String, String> e : product.getContributedMacros().entrySet()) {
        if (e.getValue() != null && !result.containsKey(e.getKey())) {
          result.put(e.getKey(), new CdtVariable(e.getKey(), ICdtVariable.VALUE_PATH_DIR, e.getValue()));
        }
      }
    }
    return result;
  }
}
