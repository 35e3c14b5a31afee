// Stand-in for CDT's build variable manager (CCorePlugin.getCdtVariableManager()).
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface ICdtVariableManager {
  /** The variables of the configuration's context and its parent contexts (null: workspace context). */
  ICdtVariable[] getVariables(ICConfigurationDescription cfg);

  ICdtVariable getVariable(String name, ICConfigurationDescription cfg);

  /**
   * Resolves ${...} references; an unknown one becomes nonexistentMacrosValue, or throws when that is null.
   * List values are joined with listDelimiter.
   */
  String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, ICConfigurationDescription cfg)
      throws CdtVariableException;

  String[] resolveStringListValue(String value, String nonexistentMacrosValue, String listDelimiter,
      ICConfigurationDescription cfg) throws CdtVariableException;
}
