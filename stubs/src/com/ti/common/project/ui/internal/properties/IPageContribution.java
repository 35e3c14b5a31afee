/*
 * Stand-in for the host's page contribution: what every contribution to a page viewer
 * (BasePropertiesPageViewer) does, whatever page it contributes to.
 */
package com.ti.common.project.ui.internal.properties;

import org.eclipse.swt.widgets.Composite;

public interface IPageContribution {

  void dispose();

  /** Forgets the device-specific initial values, so a later device change is measured from now. */
  void forgetInitialValues_deviceSpecific();

  /** Forgets the tool-chain-specific initial values. */
  void forgetInitialValues_toolChainSpecific();

  /** Creates the contribution's controls under the parent (which has a GridLayout). */
  void contributeControls(Composite parent);

  /** Fills the controls created by {@link #contributeControls(Composite)} with their values. */
  void initializeControls();

  String getErrorMessage();

  String getWarningMessage();

  String getInfoMessage();

  /** Reacts to a change of the named property, announced through the viewer's notifyChange. */
  void handleChange(String property);
}
