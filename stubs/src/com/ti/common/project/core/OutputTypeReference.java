/*
 * Stand-in for the host's reference to a project output type (kept in project settings by the
 * type's key, its toString()), not available outside the host. Value-compared by key.
 */
package com.ti.common.project.core;

public final class OutputTypeReference {

  private final String key;

  public OutputTypeReference(String key) {
    if (key == null) {
      throw new IllegalArgumentException();
    }
    this.key = key;
  }

  /** Reads {@link #toString()} (or an {@link OutputType#toString()}) back; null for null or blank. */
  public static OutputTypeReference fromString(String s) {
    if (s == null || s.trim().isEmpty() || "null".equals(s.trim())) { //$NON-NLS-1$
      return null;
    }
    return new OutputTypeReference(s.trim());
  }

  /** The referenced type's id (see {@link OutputType#getId()}), or the key of an unknown type. */
  public String getId() {
    OutputType t = getReference();
    return t != null ? t.getId() : key;
  }

  /** The referenced output type, or null if no type has this key. */
  public OutputType getReference() {
    return OutputType.findOutputType(key);
  }

  /** The display name of the referenced type, or the key of an unknown one. */
  public String getName() {
    OutputType t = getReference();
    return t != null ? t.getName() : key;
  }

  public boolean isSubTypeOf(OutputType type) {
    OutputType t = getReference();
    return t != null && t.isSubTypeOf(type);
  }

  public boolean supportsCompileCapability() {
    OutputType t = getReference();
    return t != null && t.supportsCompileCapability();
  }

  public boolean supportsLinkCapability() {
    OutputType t = getReference();
    return t != null && t.supportsLinkCapability();
  }

  public boolean supportsDebugCapability() {
    OutputType t = getReference();
    return t != null && t.supportsDebugCapability();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OutputTypeReference && ((OutputTypeReference) o).key.equals(key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return key;
  }
}
