/*
 * Stand-in for the host's version type (compiler and product versions), not available outside the
 * host. A version is a dot-separated list of numbers with an optional trailing qualifier
 * ("21.6.1.LTS"); a compiler version also names its tool chain.
 */
package com.ti.common.project.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.ti.common.core.ICommonTypes;

public final class Version implements Comparable<Version> {

  /** "No version"; {@link #parse(String)} hands out this very instance for it. */
  public static final Version ZERO = new Version("0.0.0", null); //$NON-NLS-1$

  /** The tool chain of a compiler version; null for other versions (e.g. products). */
  public final ICommonTypes.ToolChain toolChain;

  private final String text;
  private final int[] numbers;
  private final String qualifier;

  /** A version without tool chain, from its dotted text. */
  public Version(String text) {
    this(text, null);
  }

  /** A compiler version of the given tool chain, from its dotted text. */
  public Version(String text, ICommonTypes.ToolChain toolChain) {
    this.text = text.trim();
    this.toolChain = toolChain;
    List<Integer> n = new ArrayList<>();
    String q = null;
    String[] parts = this.text.split("\\."); //$NON-NLS-1$
    for (int i = 0; i < parts.length; i++) {
      if (q == null && parts[i].matches("\\d+")) { //$NON-NLS-1$
        n.add(Integer.valueOf(parts[i]));
      } else {
        // Everything from the first non-numeric segment on is the qualifier.
        StringBuilder sb = new StringBuilder(parts[i]);
        for (int j = i + 1; j < parts.length; j++) {
          sb.append('.').append(parts[j]);
        }
        q = sb.toString();
        break;
      }
    }
    if (n.isEmpty()) {
      throw new IllegalArgumentException("Not a version: " + text); //$NON-NLS-1$
    }
    this.numbers = n.stream().mapToInt(Integer::intValue).toArray();
    this.qualifier = q;
  }

  /**
   * Parses {@link #toString()}, {@link #toDisplayString()} and {@link #toDisplayString(boolean)}
   * texts. Returns {@link #ZERO} for null, blank or unparseable text and for "0.0.0".
   */
  public static Version parse(String s) {
    if (s == null || s.trim().isEmpty()) {
      return ZERO;
    }
    String t = s.trim();
    ICommonTypes.ToolChain tc = null;
    int sep = t.indexOf('_');
    int space = t.indexOf(' ');
    if (sep > 0 && (space < 0 || sep < space) && ICommonTypes.ToolChain.fromString(t.substring(0, sep)) != null) {
      // persisted form TOOLCHAIN_x.y.z
      tc = ICommonTypes.ToolChain.fromString(t.substring(0, sep));
      t = t.substring(sep + 1);
    } else if (space > 0 && ICommonTypes.ToolChain.fromString(t.substring(0, space)) != null) {
      // display form "TOOLCHAIN vx.y.z"
      tc = ICommonTypes.ToolChain.fromString(t.substring(0, space));
      t = t.substring(space + 1).trim();
    }
    if (t.startsWith("v") || t.startsWith("V")) { //$NON-NLS-1$ //$NON-NLS-2$
      t = t.substring(1);
    }
    try {
      Version v = new Version(t, tc);
      return v.equals(ZERO) ? ZERO : v;
    } catch (IllegalArgumentException e) {
      return ZERO;
    }
  }

  /** The numeric segments (major, minor, micro, ...). */
  public int[] getSegments() {
    return numbers.clone();
  }

  public int getMajor() {
    return numbers[0];
  }

  public int getMinor() {
    return numbers.length > 1 ? numbers[1] : 0;
  }

  /** The non-numeric tail (e.g. "LTS"), or null. */
  public String getQualifier() {
    return qualifier;
  }

  /** The version text without tool chain, e.g. "21.6.1.LTS". */
  public String toDisplayString() {
    return text;
  }

  /**
   * The version text, with the tool chain in front when asked for and known, e.g. "TI v21.6.1.LTS".
   * Unique per version.
   */
  public String toDisplayString(boolean withToolChain) {
    if (withToolChain && toolChain != null) {
      return toolChain.name() + " v" + text; //$NON-NLS-1$
    }
    return text;
  }

  /** True if this version is lower than the other one; false when the other one is null. */
  public boolean isOlderThan(Version other) {
    return other != null && compareNumbers(other) < 0;
  }

  /** True if this version is higher than the other one; false when the other one is null. */
  public boolean isNewerThan(Version other) {
    return other != null && compareNumbers(other) > 0;
  }

  /**
   * True if both versions are of the same tool chain and the same major and minor release: they
   * accept the same build settings and generate compatible code.
   */
  public boolean isEquivalentTo(Version other) {
    return other != null && toolChain == other.toolChain && getMajor() == other.getMajor()
        && getMinor() == other.getMinor();
  }

  /** Orders by tool chain (declaration order; none first), then numerically, then by qualifier. */
  @Override
  public int compareTo(Version other) {
    int a = toolChain == null ? -1 : toolChain.ordinal();
    int b = other.toolChain == null ? -1 : other.toolChain.ordinal();
    if (a != b) {
      return Integer.compare(a, b);
    }
    return compareNumbers(other);
  }

  private int compareNumbers(Version other) {
    int n = Math.max(numbers.length, other.numbers.length);
    for (int i = 0; i < n; i++) {
      int x = i < numbers.length ? numbers[i] : 0;
      int y = i < other.numbers.length ? other.numbers[i] : 0;
      if (x != y) {
        return Integer.compare(x, y);
      }
    }
    String q1 = qualifier == null ? "" : qualifier; //$NON-NLS-1$
    String q2 = other.qualifier == null ? "" : other.qualifier; //$NON-NLS-1$
    return q1.compareTo(q2);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Version)) {
      return false;
    }
    Version v = (Version) o;
    return toolChain == v.toolChain && compareNumbers(v) == 0;
  }

  @Override
  public int hashCode() {
    int n = numbers.length;
    while (n > 1 && numbers[n - 1] == 0) {
      n--;
    }
    int h = Objects.hash(toolChain, qualifier);
    for (int i = 0; i < n; i++) {
      h = 31 * h + numbers[i];
    }
    return h;
  }

  /** The persisted form, read back by {@link #parse(String)}: "TI_21.6.1.LTS" or "1.2.0". */
  @Override
  public String toString() {
    return toolChain != null ? toolChain.name() + '_' + text : text;
  }
}
