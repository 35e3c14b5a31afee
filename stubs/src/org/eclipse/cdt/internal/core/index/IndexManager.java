// Stand-in for CDT's index manager: an update runs as a job that refreshes the projects (or files) from
// disk and re-reads which translation units each C project has, with their modification stamps (the
// stand-in's index; no parsing).
package org.eclipse.cdt.internal.core.index;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.model.TranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class IndexManager implements IIndexManager {
  /** The job family of index updates. */
  public static final Object FAMILY = new Object();

  /**
   * The stamps live only in this map, so a new IndexManager starts empty, unlike CDT, whose index
   * databases are kept on disk across restarts.
   */
  private final Map<IProject, Map<IPath, Long>> index = new HashMap<IProject, Map<IPath, Long>>();

  @Override
  public void update(ICElement[] tuSelection, int options) throws CoreException {
    if (tuSelection == null) {
      return;
    }
    ICElement[] elements = Arrays.stream(tuSelection).filter(e -> e != null && e.exists()).toArray(ICElement[]::new);
    if (elements.length == 0) {
      return;
    }
    WorkspaceJob job = new WorkspaceJob("Updating C/C++ index") {
      @Override
      public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        for (ICElement e : elements) {
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          if (e instanceof ICProject) {
            IProject p = ((ICProject) e).getProject();
            if (p.isAccessible()) {
              p.refreshLocal(IResource.DEPTH_INFINITE, monitor);
              indexProject(p);
            }
          } else if (e instanceof ITranslationUnit && ((ITranslationUnit) e).getFile() != null) {
            IFile f = ((ITranslationUnit) e).getFile();
            f.refreshLocal(IResource.DEPTH_ZERO, monitor);
            indexFile(f);
          }
        }
        return Status.OK_STATUS;
      }

      @Override
      public boolean belongsTo(Object family) {
        return family == FAMILY;
      }
    };
    job.setRule(ResourcesPlugin.getWorkspace().getRoot());
    job.setSystem(true);
    job.schedule();
  }

  @Override
  public void reindex(ICProject project) {
    try {
      update(new ICElement[] { project }, UPDATE_ALL);
    } catch (CoreException e) {
      org.eclipse.cdt.internal.core.StubLog.log(e.getStatus());
    }
  }

  private void indexProject(IProject project) throws CoreException {
    Map<IPath, Long> files = new LinkedHashMap<IPath, Long>();
    project.accept(r -> {
      if (r.getType() == IResource.FILE && TranslationUnit.contentTypeOf(r.getName()) != null) {
        files.put(r.getFullPath(), r.getModificationStamp());
      }
      return true;
    });
    synchronized (index) {
      index.put(project, files);
    }
  }

  private void indexFile(IFile file) {
    synchronized (index) {
      Map<IPath, Long> files = index.computeIfAbsent(file.getProject(), p -> new LinkedHashMap<IPath, Long>());
      if (file.exists()) {
        files.put(file.getFullPath(), file.getModificationStamp());
      } else {
        files.remove(file.getFullPath());
      }
    }
  }

  /** The translation units indexed for the project with their modification stamps (empty if none yet). */
  public Map<IPath, Long> getIndexedFiles(IProject project) {
    synchronized (index) {
      Map<IPath, Long> files = index.get(project);
      return files == null ? new LinkedHashMap<IPath, Long>() : new LinkedHashMap<IPath, Long>(files);
    }
  }

  @Override
  public boolean isIndexerIdle() {
    return Job.getJobManager().find(FAMILY).length == 0;
  }

  @Override
  public boolean joinIndexer(int waitMaxMillis, IProgressMonitor monitor) {
    long end = System.currentTimeMillis() + waitMaxMillis;
    while (!isIndexerIdle()) {
      if (System.currentTimeMillis() >= end || (monitor != null && monitor.isCanceled())) {
        return false;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }
}
