/*
 * Stand-in helper of the host's build model (no host counterpart named by the callers): matches
 * build-option ids against the option metadata of a compiler definition.
 */
package com.ti.ccstudio.buildmodel;

public final class CodegenToolMetadata {

  private CodegenToolMetadata() {
  }

  /**
   * The metadata entry {option, value, severity, diagnostic} of the compiler for the option (and,
   * if not null, the enumerated value), or null. An entry's option matches an option id equal to
   * it or ending in "." + it, also with trailing numeric id parts (of derived options) left off;
   * values match when equal or ending in "." + it.
   */
  public static String[] find(CodegenToolDescriptor tool, String optionId, String valueId) {
    return find(tool.getDefinition(), optionId, valueId);
  }

  /** As {@link #find(CodegenToolDescriptor, String, String)}, for a compiler definition. */
  public static String[] find(CodegenToolDefinition definition, String optionId, String valueId) {
    for (String[] entry : definition.optionMetadata) {
      if (!matches(optionId, entry[0], true)) {
        continue;
      }
      if (valueId == null ? entry[1] == null : entry[1] != null && matches(valueId, entry[1], false)) {
        return entry;
      }
    }
    return null;
  }

  private static boolean matches(String id, String key, boolean derivable) {
    if (key == null) {
      return false;
    }
    if (id.equals(key) || id.endsWith('.' + key)) {
      return true;
    }
    if (!derivable) {
      return false;
    }
    String base = id;
    while (base.matches(".*\\.\\d+")) { //$NON-NLS-1$
      base = base.substring(0, base.lastIndexOf('.'));
    }
    return base.equals(key) || base.endsWith('.' + key);
  }
}
