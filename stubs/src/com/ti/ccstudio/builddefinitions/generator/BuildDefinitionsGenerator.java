/*
 * Stand-in for the host's build-definitions generator, not available outside the host. The host
 * generates a compiler's build options from the compiler's own option metadata; the stand-in keeps
 * only that metadata (deprecation of options and of enumerated option values, per compiler, from
 * stubs/data/codegenTools.xml) and looks it up for an option of a configuration.
 */
package com.ti.ccstudio.builddefinitions.generator;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.buildmodel.CodegenToolDefinition;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.buildmodel.CodegenToolMetadata;

public final class BuildDefinitionsGenerator {

  private BuildDefinitionsGenerator() {
  }

  /** How severe the use of a deprecated option or value is. */
  public enum Severity {
    INFO, WARNING, ERROR, FATAL
  }

  /** Why and how an option or value is deprecated. */
  public abstract static class ADeprecationDetails {
    /** The severity of using it. */
    public final Severity severity;
    /** The message to show; empty for a generic message naming the flag. Never null. */
    public final String diagnostic;

    protected ADeprecationDetails(Severity severity, String diagnostic) {
      this.severity = severity;
      this.diagnostic = diagnostic == null ? "" : diagnostic; //$NON-NLS-1$
    }
  }

  /** Deprecation of a whole option. */
  public static final class OptionDeprecationDetails extends ADeprecationDetails {
    public OptionDeprecationDetails(Severity severity, String diagnostic) {
      super(severity, diagnostic);
    }
  }

  /** Deprecation of one value of an enumerated option. */
  public static final class ValueDeprecationDetails extends ADeprecationDetails {
    public ValueDeprecationDetails(Severity severity, String diagnostic) {
      super(severity, diagnostic);
    }
  }

  /** The metadata of an option. */
  public static class OptionMetadata {
    public final String optionId;
    /** Null when the option is not deprecated. */
    public final ADeprecationDetails deprecate;

    public OptionMetadata(String optionId, ADeprecationDetails deprecate) {
      this.optionId = optionId;
      this.deprecate = deprecate;
    }
  }

  /** The metadata of one value of an enumerated option. */
  public static class EnumeratedOptionValueMetadata {
    public final String optionId;
    public final String valueId;
    /** Null when the value is not deprecated. */
    public final ADeprecationDetails deprecate;

    public EnumeratedOptionValueMetadata(String optionId, String valueId, ADeprecationDetails deprecate) {
      this.optionId = optionId;
      this.valueId = valueId;
      this.deprecate = deprecate;
    }
  }

  /**
   * Stand-in extra: the metadata the build definitions hold for an option (given by its id, or the
   * id of an option it derives from), from the first compiler definition that has some; null if
   * none has.
   */
  public static OptionMetadata getOptionMetadata(String optionId) {
    if (optionId == null) {
      return null;
    }
    for (CodegenToolDefinition def : BuildModelLoader.INSTANCE.getCodegenToolDefinitions()) {
      String[] entry = CodegenToolMetadata.find(def, optionId, null);
      if (entry != null) {
        return new OptionMetadata(optionId, new OptionDeprecationDetails(severity(entry[2]), entry[3]));
      }
    }
    return null;
  }

  /**
   * Stand-in extra: the metadata the build definitions hold for a value (its id) of an enumerated
   * option, from the first compiler definition that has some; null if none has.
   */
  public static EnumeratedOptionValueMetadata getEnumeratedOptionValueMetadata(String optionId, String enumValueId) {
    if (optionId == null || enumValueId == null) {
      return null;
    }
    for (CodegenToolDefinition def : BuildModelLoader.INSTANCE.getCodegenToolDefinitions()) {
      String[] entry = CodegenToolMetadata.find(def, optionId, enumValueId);
      if (entry != null) {
        return new EnumeratedOptionValueMetadata(optionId, enumValueId, new ValueDeprecationDetails(severity(entry[2]), entry[3]));
      }
    }
    return null;
  }

  /**
   * Stand-in extra: the metadata the compiler has for an option (given by its id, or the id of an
   * option it derives from); null when the compiler has none.
   */
  public static OptionMetadata getOptionMetadata(CodegenToolDescriptor tool, String optionId) {
    if (tool == null || optionId == null) {
      return null;
    }
    String[] entry = CodegenToolMetadata.find(tool, optionId, null);
    if (entry == null) {
      return null;
    }
    return new OptionMetadata(optionId, new OptionDeprecationDetails(severity(entry[2]), entry[3]));
  }

  /**
   * Stand-in extra: the metadata the compiler has for a value (its id) of an enumerated option;
   * null when the compiler has none.
   */
  public static EnumeratedOptionValueMetadata getEnumeratedOptionValueMetadata(CodegenToolDescriptor tool,
      String optionId, String enumValueId) {
    if (tool == null || optionId == null || enumValueId == null) {
      return null;
    }
    String[] entry = CodegenToolMetadata.find(tool, optionId, enumValueId);
    if (entry == null) {
      return null;
    }
    return new EnumeratedOptionValueMetadata(optionId, enumValueId, new ValueDeprecationDetails(severity(entry[2]), entry[3]));
  }

  private static Severity severity(String s) {
    try {
      return s == null ? Severity.WARNING : Severity.valueOf(s);
    } catch (IllegalArgumentException e) {
      return Severity.WARNING;
    }
  }
}
