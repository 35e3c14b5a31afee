// Stand-in for CDT's build variable manager: resolves ${name} references through the configuration's
// context chain (build variables, host suppliers, path variables, environment), then through the Eclipse
// string variables (e.g. ${workspace_loc:/project}).
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

public final class CdtVariableManager implements ICdtVariableManager {
  private static final CdtVariableManager INSTANCE = new CdtVariableManager();
  private static final int MAX_DEPTH = 20;

  public static CdtVariableManager getInstance() {
    return INSTANCE;
  }

  /** The context chain of a configuration description or configuration (null: the workspace). */
  public static IVariableContextInfo contextOf(Object cfg) {
    if (cfg == null) {
      return new DefaultVariableContextInfo(ICoreVariableContextInfo.CONTEXT_WORKSPACE, null);
    }
    return new DefaultVariableContextInfo(ICoreVariableContextInfo.CONTEXT_CONFIGURATION, cfg);
  }

  @Override
  public ICdtVariable[] getVariables(ICConfigurationDescription cfg) {
    return SupplierBasedCdtVariableManager.getVariables(contextOf(cfg), true);
  }

  @Override
  public ICdtVariable getVariable(String name, ICConfigurationDescription cfg) {
    return SupplierBasedCdtVariableManager.getVariable(name, contextOf(cfg), true);
  }

  @Override
  public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
      ICConfigurationDescription cfg) throws CdtVariableException {
    return resolve(value, contextOf(cfg), nonexistentMacrosValue, false, listDelimiter, 0);
  }

  @Override
  public String[] resolveStringListValue(String value, String nonexistentMacrosValue, String listDelimiter,
      ICConfigurationDescription cfg) throws CdtVariableException {
    String delim = listDelimiter == null ? ";" : listDelimiter;
    String resolved = resolve(value, contextOf(cfg), nonexistentMacrosValue, false, delim, 0);
    List<String> list = new ArrayList<String>();
    for (String s : resolved.split(java.util.regex.Pattern.quote(delim))) {
      if (!s.isEmpty()) {
        list.add(s);
      }
    }
    return list.toArray(new String[0]);
  }

  /** Resolves the references the configuration's contexts know; unknown ones stay as they are. */
  public String resolveKnown(String value, IConfiguration cfg) {
    try {
      return resolve(value, contextOf(cfg), null, true, " ", 0);
    } catch (CdtVariableException e) {
      return value;
    }
  }

  private String resolve(String s, IVariableContextInfo ctx, String nonexistent, boolean keepUnknown, String delim,
      int depth) throws CdtVariableException {
    if (s == null || depth > MAX_DEPTH || !s.contains("${")) {
      return s;
    }
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < s.length()) {
      int start = s.indexOf("${", i);
      if (start < 0) {
        out.append(s, i, s.length());
        break;
      }
      int nested = 0;
      int end = -1;
      for (int j = start + 2; j < s.length(); j++) {
        if (s.startsWith("${", j)) {
          nested++;
          j++;
        } else if (s.charAt(j) == '}') {
          if (nested == 0) {
            end = j;
            break;
          }
          nested--;
        }
      }
      if (end < 0) {
        out.append(s, start, s.length());
        break;
      }
      out.append(s, i, start);
      String name = resolve(s.substring(start + 2, end), ctx, nonexistent, keepUnknown, delim, depth + 1);
      String value = lookup(name, ctx, delim);
      if (value != null) {
        out.append(resolve(value, ctx, nonexistent, keepUnknown, delim, depth + 1));
      } else if (nonexistent != null) {
        out.append(nonexistent);
      } else if (keepUnknown) {
        out.append("${").append(name).append('}');
      } else {
        throw new CdtVariableException("Unknown build variable " + name);
      }
      i = end + 1;
    }
    return out.toString();
  }

  private static String lookup(String name, IVariableContextInfo ctx, String delim) throws CdtVariableException {
    ICdtVariable v = SupplierBasedCdtVariableManager.getVariable(name, ctx, true);
    if (v != null) {
      int t = v.getValueType();
      boolean list = t == ICdtVariable.VALUE_TEXT_LIST || t == ICdtVariable.VALUE_PATH_FILE_LIST
          || t == ICdtVariable.VALUE_PATH_DIR_LIST || t == ICdtVariable.VALUE_PATH_ANY_LIST;
      return list ? String.join(delim == null ? " " : delim, v.getStringListValue()) : v.getStringValue();
    }
    if (VariablesPlugin.getDefault() == null) {
      return null;
    }
    IStringVariableManager svm = VariablesPlugin.getDefault().getStringVariableManager();
    String varName = name.contains(":") ? name.substring(0, name.indexOf(':')) : name;
    if (svm.getValueVariable(varName) == null && svm.getDynamicVariable(varName) == null) {
      return null;
    }
    try {
      return svm.performStringSubstitution("${" + name + "}", true);
    } catch (CoreException e) {
      return null;
    }
  }
}
