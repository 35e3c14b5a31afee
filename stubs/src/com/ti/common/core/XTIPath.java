/*
 * Stand-in for the host's path helper, not available outside the host: builds an IPath from a
 * path written with either separator, keeping build-macro references such as ${VAR} intact.
 */
package com.ti.common.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class XTIPath {

  private XTIPath() {
  }

  /**
   * Like {@link Path#fromOSString(String)}, but '\' and '/' are both separators on every OS. A
   * macro reference (${NAME}) stays one segment. Null gives null.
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
    return new Path(sb.toString());
  }
}
