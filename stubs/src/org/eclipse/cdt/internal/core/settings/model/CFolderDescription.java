// Stand-in for CDT's folder description implementation.
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.internal.core.FolderInfo;

public class CFolderDescription extends CResourceDescription implements ICFolderDescription {
  public CFolderDescription(FolderInfo info) {
    super(info);
  }

  @Override
  public ICResourceDescription[] getNestedResourceDescriptions() {
    List<ICResourceDescription> list = new ArrayList<ICResourceDescription>();
    for (ICResourceDescription d : getConfiguration().getResourceDescriptions()) {
      if (d != this && d.getParentFolderDescription() == this) {
        list.add(d);
      }
    }
    return list.toArray(new ICResourceDescription[0]);
  }

  @Override
  public boolean isRoot() {
    return info.getPath().isEmpty();
  }
}
