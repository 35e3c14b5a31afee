// Stand-in for CDT's index manager.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IIndexManager {
  int UPDATE_ALL = 0x1;
  int UPDATE_CHECK_TIMESTAMPS = 0x2;
  int UPDATE_CHECK_CONFIGURATION = 0x4;
  int UPDATE_EXTERNAL_FILES_FOR_PROJECT = 0x8;

  /** Re-indexes the given projects or translation units (in a job). */
  void update(ICElement[] tuSelection, int options) throws CoreException;

  void reindex(ICProject project);

  boolean isIndexerIdle();

  /** Waits up to waitMaxMillis for the indexer to finish; true when it is idle. */
  boolean joinIndexer(int waitMaxMillis, IProgressMonitor monitor);
}
