// Stand-in for the host's start of its project-state monitoring: started with the workbench
// (org.eclipse.ui.startup), so that project events reach the contributed listeners from the start.
package com.ti.common.project.core.internal.events;

import org.eclipse.ui.IStartup;

public class ProjectStateMonitorStartup implements IStartup {

  @Override
  public void earlyStartup() {
    ProjectStateMonitor.INSTANCE.start();
  }
}
