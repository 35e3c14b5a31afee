// Stand-in for CDT's environment variable supplier: the variables of the IDE process's environment.
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;

/**
 * The context argument is ignored, so every call reads only the process environment; in CDT the
 * environment variables a supplier returns depend on the context's configuration or workspace
 * settings.
 */
public final class EnvironmentVariableSupplier implements ICdtVariableSupplier {
  public static final EnvironmentVariableSupplier INSTANCE = new EnvironmentVariableSupplier();

  private EnvironmentVariableSupplier() {
  }

  @Override
  public ICdtVariable getVariable(String name, IVariableContextInfo context) {
    String v = System.getenv(name);
    return v == null ? null : new CdtVariable(name, ICdtVariable.VALUE_TEXT, v);
  }

  @Override
  public ICdtVariable[] getVariables(IVariableContextInfo context) {
    List<ICdtVariable> list = new ArrayList<ICdtVariable>();
    for (Map.Entry<String, String> e : new TreeMap<String, String>(System.getenv()).entrySet()) {
      list.add(new CdtVariable(e.getKey(), ICdtVariable.VALUE_TEXT, e.getValue()));
    }
    return list.toArray(new ICdtVariable[0]);
  }
}
