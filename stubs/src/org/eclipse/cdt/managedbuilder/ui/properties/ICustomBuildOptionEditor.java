/*
 * Stand-in for CDT's custom build-option editor interface (org.eclipse.cdt.managedbuilder.ui): a
 * FieldEditor contributed to org.eclipse.cdt.managedbuilder.ui.buildDefinitionsUI (element
 * "fieldEditor" with "id" and "class") for the options whose build definition names that id.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface ICustomBuildOptionEditor {
  /**
   * Prepares the editor for the option and creates its controls in parent.
   *
   * @param extraArgument the option's field-editor extra argument from the build definitions (may be null)
   * @param preferenceName the name under which the option's value is kept in the page's store
   * @return false when the editor cannot edit the option (nothing is then shown by it)
   */
  boolean init(IOption option, String extraArgument, String preferenceName, Composite parent);

  /** The controls that get the option's tooltip, or null. */
  Control[] getToolTipSources();
}
