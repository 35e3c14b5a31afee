// Stand-in for CDT's CDTListComparator: orders build variables by name, other objects by their text,
// ignoring case.
package org.eclipse.cdt.core.model.util;

import java.util.Comparator;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public class CDTListComparator implements Comparator<Object> {
  private static final CDTListComparator INSTANCE = new CDTListComparator();

  public static CDTListComparator getInstance() {
    return INSTANCE;
  }

  @Override
  public int compare(Object a, Object b) {
    if (a == b) {
      return 0;
    }
    if (a == null) {
      return -1;
    }
    if (b == null) {
      return 1;
    }
    return text(a).compareToIgnoreCase(text(b));
  }

  private static String text(Object o) {
    if (o instanceof ICdtVariable) {
      return ((ICdtVariable) o).getName();
    }
    return o.toString();
  }
}
