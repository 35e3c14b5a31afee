// Stand-in for CDT's file description implementation.
package org.eclipse.cdt.internal.core.settings.model;

import org.eclipse.cdt.core.settings.model.ICFileDescription;
import org.eclipse.cdt.managedbuilder.internal.core.FileInfo;

public class CFileDescription extends CResourceDescription implements ICFileDescription {
  public CFileDescription(FileInfo info) {
    super(info);
  }
}
