// Stand-in for CDT's core plug-in class: the build console, the index manager and the build variable
// manager.
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.internal.core.BuildConsole;
import org.eclipse.cdt.internal.core.StubLog;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.cdt.internal.core.index.IndexManager;
import org.eclipse.core.runtime.IStatus;

public class CCorePlugin {
  public static final String PLUGIN_ID = "org.eclipse.cdt.core";

  private static final CCorePlugin INSTANCE = new CCorePlugin();
  private static final IndexManager INDEX_MANAGER = new IndexManager();

  public static CCorePlugin getDefault() {
    return INSTANCE;
  }

  /** A build console: each start(project) shows and clears that project's console. */
  public IConsole getConsole() {
    return new BuildConsole();
  }

  public static IIndexManager getIndexManager() {
    return INDEX_MANAGER;
  }

  public ICdtVariableManager getCdtVariableManager() {
    return CdtVariableManager.getInstance();
  }

  public static void log(IStatus status) {
    StubLog.log(status);
  }

  public static void log(Throwable e) {
    StubLog.error(e.getMessage() == null ? e.toString() : e.getMessage(), e);
  }
}
