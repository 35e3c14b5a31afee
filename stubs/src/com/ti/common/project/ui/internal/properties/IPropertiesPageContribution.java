/*
 * Stand-in for the host's project settings page contribution, read from the extension point
 * com.ti.common.project.ui.projectSettingsPageContributions (see CommonProjectUIPlugin).
 */
package com.ti.common.project.ui.internal.properties;

import org.eclipse.jface.dialogs.IDialogSettings;

public interface IPropertiesPageContribution extends IPageContribution {

  /** Runs after the controls were initialized, e.g. to set the focus or the first selection. */
  void postInitializeControls();

  void setVisible(boolean visible);

  /** Whether the contribution's settings are complete enough to finish. */
  boolean isDataComplete();

  /** Stores the user's choices for the next time the page is shown. */
  void persistPageSettings(IDialogSettings pageSettings);

  /** Runs when the page is about to finish, before the result is read. */
  void onFinish_pre();
}
