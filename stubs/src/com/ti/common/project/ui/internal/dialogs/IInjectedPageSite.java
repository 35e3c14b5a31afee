/*
 * Stand-in for the host's injected-page site: the page (or selector) that hosts pages injected by
 * its contributions and shows their messages.
 */
package com.ti.common.project.ui.internal.dialogs;

import com.ti.common.project.core.initializer.ProjectAttributes;

import org.eclipse.swt.widgets.Shell;

public interface IInjectedPageSite {

  /** Shows the page (creating its control) and returns the page now held. */
  IInjectedPage addInjectedPage(IInjectedPage page);

  /** Removes the page from the site; the page's owner disposes it. */
  void removeInjectedPage(IInjectedPage page);

  /** Marks the site's settings as changed (or not). */
  void setIsDirty(boolean isDirty);

  /** Makes the site re-read the messages and completeness of its pages. */
  void refreshSite();

  Shell getShell();

  /** The project attributes the site's settings currently describe, or null if unknown. */
  ProjectAttributes getProjectAttributes();
}
