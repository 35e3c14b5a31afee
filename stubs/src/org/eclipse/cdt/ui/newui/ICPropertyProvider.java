/*
 * Stand-in for CDT's property-provider interface (org.eclipse.cdt.ui): what a property tab can ask
 * of the page hosting it (the selected configuration's resource description, the element, its kind).
 */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;

public interface ICPropertyProvider {
  /** The resource description of the page's element in the selected configuration. */
  ICResourceDescription getResDesc();

  /** The resource description of the page's element in the given configuration. */
  ICResourceDescription getResDesc(ICConfigurationDescription cfgd);

  /** The configurations of the project description the page edits. */
  ICConfigurationDescription[] getCfgsEditable();

  IAdaptable getElement();

  IProject getProject();

  boolean isForProject();

  boolean isForFolder();

  boolean isForFile();

  boolean isForPrefs();
}
