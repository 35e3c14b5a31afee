// Stand-in for the host's service callback interface: how the host's project services (creation,
// import, modification, build) report errors, warnings, infos and progress events to their caller.
package com.ti.common.project.core.services;

import org.eclipse.core.runtime.IStatus;

public interface IServiceCallback {

  /** Event: a new per-project context starts; data[0] is its title (String). */
  int EVENT__PROJECT_CONTEXT = 100;

  /** Event: the requested build has actually started. */
  int EVENT__BUILD_STARTED = 200;

  /** Message id of an info that only details an earlier message. */
  int MESSAGE_ID__DETAILED_INFO = -100;

  /** An error; data may hold a Throwable (the cause) and/or the message's NLS arguments. */
  void handleError(String message, int messageId, Object... data);

  void handleWarning(String message, int messageId, Object... data);

  void handleInfo(String message, int messageId, Object... data);

  /** An arbitrary status, captured as it is. */
  void handleStatus(IStatus status);

  /** A progress event of the service (see the EVENT__ constants). */
  void handleEvent(int event, Object... data);
}
