// Stand-in for CDT's ExternalTranslationUnit: a translation unit for a file outside the workspace,
// identified by its file system location.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.runtime.IPath;

public class ExternalTranslationUnit extends TranslationUnit {
  public ExternalTranslationUnit(ICElement parent, IPath location, String contentTypeId) {
    super(parent, location, contentTypeId);
  }
}
