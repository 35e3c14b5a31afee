/*
 * Stand-in for the host IDE's common UI plug-in base class (not available outside the host):
 * an AbstractUIPlugin whose start/stop call singletonInit/singletonDispose, with status and
 * logging helpers that write to the bundle's log.
 */
package com.ti.ccstudio.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public abstract class BaseCCSUIPlugin extends AbstractUIPlugin {

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    singletonInit();
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    singletonDispose();
    super.stop(context);
  }

  protected abstract void singletonInit();

  protected abstract void singletonDispose();

  protected IStatus doCreateStatus(int severity, int code, String msg, Throwable t) {
    return new Status(severity, getBundle().getSymbolicName(), code, msg == null ? "" : msg, t); //$NON-NLS-1$
  }

  protected void doLog(IStatus status) {
    getLog().log(status);
  }

  protected void doLog(Throwable t) {
    doLog(doCreateStatus(IStatus.ERROR, 0, t.getMessage(), t));
  }

  protected void doLog(String message, Throwable t) {
    doLog(doCreateStatus(IStatus.ERROR, 0, message, t));
  }
}
