// Stand-in for the host's common service callback: collects what a project service reports as
// IStatus objects (errors, warnings and, above a minimum severity, infos), optionally grouped into a
// context multi-status, so the caller can show them in one summary.
package com.ti.common.project.core.services;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class CommonServiceCallback implements IServiceCallback {

  public static final String PLUGIN_ID = "com.ti.common.project.core";

  /** The captured top-level statuses (a context multi-status counts as one). */
  public final List<IStatus> issues = new ArrayList<IStatus>();

  /** While set, captured statuses go into it instead of into issues. */
  protected MultiStatus contextStatus;

  /** Title of the current context (event 100), used to decorate messages. */
  protected String contextTitle;

  private final int minSeverity;

  public CommonServiceCallback() {
    this(IStatus.INFO);
  }

  /** @param minSeverity the lowest IStatus severity that is captured */
  public CommonServiceCallback(int minSeverity) {
    this.minSeverity = minSeverity;
  }

  @Override
  public void handleError(String message, int messageId, Object... data) {
    capture(IStatus.ERROR, messageId, message, data);
  }

  @Override
  public void handleWarning(String message, int messageId, Object... data) {
    capture(IStatus.WARNING, messageId, message, data);
  }

  @Override
  public void handleInfo(String message, int messageId, Object... data) {
    capture(IStatus.INFO, messageId, message, data);
  }

  @Override
  public void handleStatus(IStatus status) {
    if (status == null || status.getSeverity() < minSeverity || status.isOK()) {
      return;
    }
    synchronized (this) {
      if (contextStatus != null) {
        contextStatus.add(status);
      } else {
        issues.add(status);
      }
    }
  }

  @Override
  public void handleEvent(int event, Object... data) {
    if (event == EVENT__PROJECT_CONTEXT) {
      contextTitle = data != null && data.length > 0 && data[0] != null ? data[0].toString() : null;
    }
  }

  /** Prefixes the message with the current context's title, if any. */
  protected String decorateMessage(String message, int kind) {
    if (contextTitle == null || contextTitle.isEmpty()) {
      return message;
    }
    return contextTitle + ": " + message;
  }

  /** Creates the status and stores it (in the context status while one is set). */
  protected void captureStatus(int severity, int code, String message, Throwable exception) {
    if (severity < minSeverity) {
      return;
    }
    String text = decorateMessage(message != null ? message
        : (exception != null ? String.valueOf(exception.getLocalizedMessage()) : ""), severity);
    handleStatus(new Status(severity, PLUGIN_ID, code, text, exception));
  }

  /** All captured issues in one multi-status, OK when there are none. */
  public MultiStatus getMultiStatus() {
    MultiStatus result = new MultiStatus(PLUGIN_ID, 0, summaryMessage(), null);
    synchronized (this) {
      for (IStatus s : issues) {
        result.add(s);
      }
    }
    return result;
  }

  private String summaryMessage() {
    int errors = 0;
    int warnings = 0;
    synchronized (this) {
      for (IStatus s : issues) {
        errors += count(s, IStatus.ERROR);
        warnings += count(s, IStatus.WARNING);
      }
    }
    return NLS.bind("{0} error(s), {1} warning(s)", errors, warnings);
  }

  private static int count(IStatus s, int severity) {
    if (s.isMultiStatus()) {
      int n = 0;
      for (IStatus c : s.getChildren()) {
        n += count(c, severity);
      }
      return n;
    }
    return s.getSeverity() == severity ? 1 : 0;
  }

  private void capture(int severity, int messageId, String message, Object[] data) {
    Throwable cause = null;
    List<Object> args = new ArrayList<Object>();
    if (data != null) {
      for (Object o : data) {
        if (o instanceof Throwable && cause == null) {
          cause = (Throwable) o;
        } else {
          args.add(o);
        }
      }
    }
    String text = message;
    if (text != null && !args.isEmpty() && text.contains("{0")) {
      text = NLS.bind(text, args.toArray());
    }
    captureStatus(severity, messageId, text, cause);
  }
}
