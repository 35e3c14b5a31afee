/*
 * Stand-in for CDT's managed-build property tab base (org.eclipse.cdt.managedbuilder.ui): a
 * property tab that edits the managed-build configuration selected on its page.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.newui.AbstractCPropertyTab;

public abstract class AbstractCBuildPropertyTab extends AbstractCPropertyTab {

  /** The managed-build configuration selected on the page. */
  public IConfiguration getCfg() {
    ICResourceDescription rd = getResDesc();
    return rd != null ? getCfg(rd.getConfiguration()) : null;
  }

  /** The managed-build configuration of a configuration description. */
  public static IConfiguration getCfg(ICConfigurationDescription cfgd) {
    return cfgd != null ? ManagedBuildManager.getConfigurationForDescription(cfgd) : null;
  }

  /** The resource description of the page's element in the selected configuration. */
  public ICResourceDescription getResDesc() {
    return page.getResDesc();
  }
}
