// Stand-in for the host's configuration build-macro supplier, as far as the callers use it: the
// "inherited value" macros, through which a configuration's option entries refer to the values it
// inherits (with its products) from another project.
package com.ti.common.project.core.internal.build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CTIConfigurationBuildMacroSupplier {

  /** Name prefix of the inherited-value macros, e.g. ${INHERITED_INCLUDE_PATH}. */
  public static final String INHERITED_VALUE_MACRO_PREFIX = "INHERITED_";

  private static final Pattern MACRO_REF = Pattern.compile("\\$\\{([^}:]+)(:[^}]*)?\\}");

  /** True if the value references an inherited-value macro (${INHERITED_...}). */
  public static boolean hasInheritedValueMacroReference(String value) {
    if (value == null) {
      return false;
    }
    Matcher m = MACRO_REF.matcher(value);
    while (m.find()) {
      if (m.group(1).trim().startsWith(INHERITED_VALUE_MACRO_PREFIX)) {
        return true;
      }
    }
    return false;
  }
}
