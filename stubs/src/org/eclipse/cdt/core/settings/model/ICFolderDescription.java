// Stand-in for CDT's folder description.
package org.eclipse.cdt.core.settings.model;

public interface ICFolderDescription extends ICResourceDescription {
  ICResourceDescription[] getNestedResourceDescriptions();

  boolean isRoot();
}
