/*
 * Stand-in for the host's path helper, not available outside the host: builds an IPath from a
 * path written with either separator, keeping build-macro references such as ${VAR} intact, and
 * the ".." segments that follow a leading one (the macro's value is not known here, so they
 * cannot be folded into it, as IPath's canonical form would).
 */
package com.ti.common.core;

import java.lang.reflect.Constructor;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class XTIPath {

  private XTIPath() {
  }

  /**
   * Like {@link Path#fromOSString(String)}, but '\' and '/' are both separators on every OS. A
   * macro reference (${NAME}) stays one segment, and ".." segments after a leading one stay too
   * ("${A}/../b" keeps its three segments). Null gives null.
   */
  public static IPath fromOSString(String pathString) {
    if (pathString == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(pathString.length());
    int depth = 0;
    for (int i = 0; i < pathString.length(); i++) {
      char c = pathString.charAt(i);
      if (c == '$' && i + 1 < pathString.length() && pathString.charAt(i + 1) == '{') {
        depth++;
      } else if (c == '}' && depth > 0) {
        depth--;
      } else if (c == '\\' && depth == 0) {
        c = '/';
      }
      sb.append(c);
    }
    String portable = sb.toString();
    int macroEnd = portable.startsWith("${") ? portable.indexOf('}') + 1 : 0; //$NON-NLS-1$
    if (macroEnd > 0 && portable.startsWith("/..", macroEnd)) { //$NON-NLS-1$
      IPath rest = new Path(portable.substring(macroEnd + 1));
      String[] segments = new String[rest.segmentCount() + 1];
      segments[0] = portable.substring(0, macroEnd);
      System.arraycopy(rest.segments(), 0, segments, 1, rest.segmentCount());
      try {
        // Path's own constructor from segments: it takes them as they are (no canonical form)
        Constructor<Path> raw = Path.class.getDeclaredConstructor(String.class, String[].class, int.class);
        raw.setAccessible(true);
        return raw.newInstance(null, segments, rest.hasTrailingSeparator() ? 4 /* HAS_TRAILING */ : 0);
      } catch (ReflectiveOperationException | RuntimeException e) {
        // fall back to the canonical form
      }
    }
    return new Path(portable);
  }
}
