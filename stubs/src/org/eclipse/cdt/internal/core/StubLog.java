// Stand-in for CDT core's logging (CCorePlugin.log): logs to the platform log of the stand-in bundle.
package org.eclipse.cdt.internal.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.FrameworkUtil;

public final class StubLog {
  private StubLog() {
  }

  public static void log(IStatus status) {
    if (FrameworkUtil.getBundle(StubLog.class) != null) {
      Platform.getLog(StubLog.class).log(status);
    } else {
      System.err.println(status);
      if (status.getException() != null) {
        status.getException().printStackTrace();
      }
    }
  }

  public static void error(String message, Throwable t) {
    log(Status.error(message, t));
  }
}
