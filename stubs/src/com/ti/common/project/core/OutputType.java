/*
 * Stand-in for the host's project output types, not available outside the host. Canonical
 * instances (compared with ==) forming a small hierarchy: every type is a sub-type of itself;
 * DEFAULT, the "other" choice of the new-project wizard that leaves the output type to the
 * template, is a kind of EXECUTABLE: its id (the build definitions' output type id) is
 * "executable", its key (toString, what references persist) is "default".
 */
package com.ti.common.project.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class OutputType {

  public static final OutputType EXECUTABLE =
      new OutputType("executable", "executable", "Executable", null, false, true, true, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  public static final OutputType STATIC_LIBRARY =
      new OutputType("staticLibrary", "staticLibrary", "Static Library", null, false, true, false, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  public static final OutputType SYSTEM =
      new OutputType("system", "system", "System", null, true, false, false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  /** The default output type: an executable unless the project's template says otherwise. */
  public static final OutputType DEFAULT =
      new OutputType("default", "executable", "Default", EXECUTABLE, false, true, true, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  private static final List<OutputType> VALUES =
      Collections.unmodifiableList(Arrays.asList(EXECUTABLE, STATIC_LIBRARY, SYSTEM, DEFAULT));

  private final String key;
  private final String id;
  private final String name;
  private final OutputType parent;
  private final boolean templateDriven;
  private final boolean compile;
  private final boolean link;
  private final boolean debug;

  private OutputType(String key, String id, String name, OutputType parent, boolean templateDriven, boolean compile,
      boolean link, boolean debug) {
    this.key = key;
    this.id = id;
    this.name = name;
    this.parent = parent;
    this.templateDriven = templateDriven;
    this.compile = compile;
    this.link = link;
    this.debug = debug;
  }

  /** All output types, in display order. */
  public static OutputType[] values() {
    return VALUES.toArray(new OutputType[0]);
  }

  /** The output type with this key ({@link #toString()}) or, failing that, this id; null if none. */
  public static OutputType findOutputType(String keyOrId) {
    for (OutputType t : VALUES) {
      if (t.key.equals(keyOrId)) {
        return t;
      }
    }
    for (OutputType t : VALUES) {
      if (t.id.equals(keyOrId)) {
        return t;
      }
    }
    return null;
  }

  /** The build definitions' output type id: "executable" (also for DEFAULT), "staticLibrary", "system". */
  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /** True if this type is the given type or derives from it. */
  public boolean isSubTypeOf(OutputType type) {
    for (OutputType t = this; t != null; t = t.parent) {
      if (t == type) {
        return true;
      }
    }
    return false;
  }

  /** True for types only a project template can give a project (system projects). */
  public boolean isTemplateDriven() {
    return templateDriven;
  }

  public boolean supportsCompileCapability() {
    return compile;
  }

  public boolean supportsLinkCapability() {
    return link;
  }

  public boolean supportsDebugCapability() {
    return debug;
  }

  /**
   * Stand-in extra: the concrete output type a project gets for this one: EXECUTABLE for DEFAULT
   * (used when the template names no output type), the type itself otherwise.
   */
  public OutputType resolve() {
    return this == DEFAULT ? EXECUTABLE : this;
  }

  public OutputTypeReference createReference() {
    return new OutputTypeReference(key);
  }

  /** The key ("default" for DEFAULT, else the id); {@link OutputTypeReference#fromString(String)} reads it back. */
  @Override
  public String toString() {
    return key;
  }
}
