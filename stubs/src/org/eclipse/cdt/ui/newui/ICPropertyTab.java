/*
 * Stand-in for CDT's property-tab interface (org.eclipse.cdt.ui): a tab that an AbstractPage hosts,
 * contributed through the extension point org.eclipse.cdt.ui.cPropertyTab.
 */
package org.eclipse.cdt.ui.newui;

import org.eclipse.swt.widgets.Composite;

public interface ICPropertyTab {
  /** Perform OK (data: null). */
  int OK = 0;
  /** Apply changes (data: the destination ICResourceDescription). */
  int APPLY = 1;
  /** Cancel changes (data: null). */
  int CANCEL = 2;
  /** Set defaults (data: null). */
  int DEFAULTS = 3;
  /** Re-read the configuration (data: the ICResourceDescription now selected). */
  int UPDATE = 4;
  /** Shown or hidden (data: non-null means shown). */
  int VISIBLE = 5;
  /** Dispose (data: null). */
  int DISPOSE = 6;

  void createControls(Composite parent, ICPropertyProvider provider);

  void handleTabEvent(int kind, Object data);

  boolean canBeVisible();
}
