// Stand-in for CDT's UpdateManagedProjectManager: holds the query asked before a project whose .cproject
// has an older format is updated to the current format when it is loaded.
package org.eclipse.cdt.managedbuilder.projectconverter;

import org.eclipse.ui.dialogs.IOverwriteQuery;

public class UpdateManagedProjectManager {
  private static volatile IOverwriteQuery updateProjectQuery;

  /** Sets the query (answers YES or ALL update and save the project file); null removes it. */
  public static void setUpdateProjectQuery(IOverwriteQuery query) {
    updateProjectQuery = query;
  }

  public static IOverwriteQuery getUpdateProjectQuery() {
    return updateProjectQuery;
  }
}
