/*
 * Stand-in for the host's common project UI preferences, kept in the Eclipse preference store of the
 * node "com.ti.common.project.ui" (instance scope, i.e. per workspace, over the defaults below).
 */
package com.ti.common.project.ui.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public final class CommonProjectUIPreferences {

  /** The preference node (qualifier) of these preferences. */
  public static final String QUALIFIER = "com.ti.common.project.ui"; //$NON-NLS-1$

  /** Whether the Problems view (or the advice view) is brought forward after a build with issues. */
  public static final String PREF__AUTO_SHOW_PROBLEMS_VIEW = "autoShowProblemsView"; //$NON-NLS-1$

  private static final boolean DEFAULT__AUTO_SHOW_PROBLEMS_VIEW = true;

  static {
    IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(QUALIFIER);
    defaults.putBoolean(PREF__AUTO_SHOW_PROBLEMS_VIEW, DEFAULT__AUTO_SHOW_PROBLEMS_VIEW);
  }

  private CommonProjectUIPreferences() {
  }

  public static boolean getAutoShowProblemsView() {
    return Platform.getPreferencesService().getBoolean(QUALIFIER, PREF__AUTO_SHOW_PROBLEMS_VIEW,
        DEFAULT__AUTO_SHOW_PROBLEMS_VIEW, null);
  }
}
