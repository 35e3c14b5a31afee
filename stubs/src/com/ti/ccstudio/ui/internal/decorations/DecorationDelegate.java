/*
 * Stand-in for the host UI's editor-part listener base: contributions to the extension point
 * com.ti.ccstudio.ui.editorPartListeners (element `listener`, attribute `class`) extend it; the host
 * UI tells them about every editor opened or closed in any workbench page (and, when it starts, about
 * the editors already open). See DecorationDelegateManager.
 */
package com.ti.ccstudio.ui.internal.decorations;

import org.eclipse.ui.IWorkbenchPart;

public abstract class DecorationDelegate {

  protected DecorationDelegate() {
  }

  /** An editor part was opened (its part exists). */
  public abstract void handlePartOpened(IWorkbenchPart part);

  /** An editor part was closed. */
  public abstract void handlePartClosed(IWorkbenchPart part);
}
