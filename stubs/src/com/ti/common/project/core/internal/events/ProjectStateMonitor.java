// Stand-in for the host's project-state monitor: watches the workspace (projects loaded, unloaded,
// created, imported, configuration changes saved to .cproject, resources added or changed) and the
// builder (build pre/post), and calls the project-state listeners on those events: the ones
// contributed to the extension point com.ti.common.project.core.projectStateListeners (element
// <listener class="..."/>, a subclass of AProjectStateAdapter) and the ones added through
// addListener. Build events are delivered in the builder's thread, a switch of the active
// configuration in the UI thread; all others in order, from a background job (family: INSTANCE),
// outside the workspace's resource-change notification.
package com.ti.common.project.core.internal.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

public final class ProjectStateMonitor implements IResourceChangeListener {

  public static final String EXTENSION_POINT_ID = "com.ti.common.project.core.projectStateListeners";

  private static final String PLUGIN_ID = "com.ti.common.project.core";
  private static final String CPROJECT_FILE = ".cproject";
  /** Time a newly added project has to be announced as created before it counts as imported. */
  private static final long IMPORT_DETECTION_DELAY = 1500;

  public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();

  private final List<AProjectStateAdapter> listeners = new CopyOnWriteArrayList<AProjectStateAdapter>();
  private List<AProjectStateAdapter> contributedListeners;
  private final Set<IProject> loadedProjects = ConcurrentHashMap.newKeySet();
  private final Set<IProject> announcedProjects = ConcurrentHashMap.newKeySet();
  /** Projects added to the workspace closed (an import that opens them in a second step). */
  private final Set<IProject> addedClosedProjects = ConcurrentHashMap.newKeySet();
  private final Map<IProject, String> activeConfigurationNames = new ConcurrentHashMap<IProject, String>();
  private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
  private final Job dispatchJob;
  private boolean started;

  private interface Call {
    void call(AProjectStateAdapter listener) throws CoreException;
  }

  private interface DescriptionCall {
    void call(AProjectStateAdapter listener, ICProjectDescription d) throws CoreException;
  }

  private ProjectStateMonitor() {
    dispatchJob = systemJob("Project state events", () -> {
      Runnable r;
      while ((r = queue.poll()) != null) {
        try {
          r.run();
        } catch (Throwable t) {
          log(t);
        }
      }
    });
  }

  /** A system job of this monitor's family that runs the body. */
  private Job systemJob(String name, Runnable body) {
    Job job = new Job(name) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        body.run();
        return Status.OK_STATUS;
      }

      @Override
      public boolean belongsTo(Object family) {
        return family == ProjectStateMonitor.this;
      }
    };
    job.setSystem(true);
    return job;
  }

  /** Starts watching the workspace (idempotent); the open projects with a build model count as loaded. */
  public synchronized void start() {
    if (started) {
      return;
    }
    started = true;
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
        IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
    for (final IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (p.isOpen() && getDescription(p) != null) {
        markLoaded(p);
      }
    }
  }

  public void addListener(AProjectStateAdapter listener) {
    start();
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(AProjectStateAdapter listener) {
    listeners.remove(listener);
  }

  /** True once the project's build model has been loaded and reported (until it is unloaded). */
  public boolean isLoaded(IProject project) {
    start();
    return project != null && loadedProjects.contains(project);
  }

  /** Called by the host's project creator when it has set up a new project. */
  public void fireProjectCreated(final IProject project) {
    start();
    announcedProjects.add(project);
    enqueue(() -> {
      loadIfNeeded(project);
      dispatch(project, (l, d) -> l.onProjectCreated(d));
    });
  }

  /** Called by the host's project importer when it has imported a project. */
  public void fireProjectImported(final IProject project) {
    start();
    announcedProjects.add(project);
    enqueue(() -> fireImported(project));
  }

  /** Called by the builder before it builds the project (in the builder's thread). */
  public void fireProjectBuildPre(IProject project, final int buildKind) {
    start();
    dispatch(project, (l, d) -> l.onProjectBuild_Pre(d, buildKind));
  }

  /** Called by the builder after it built the project (in the builder's thread). */
  public void fireProjectBuildPost(IProject project, final int buildKind) {
    start();
    dispatch(project, (l, d) -> l.onProjectBuild_Post(d, buildKind));
  }

  @Override
  public void resourceChanged(final IResourceChangeEvent event) {
    if (event.getType() == IResourceChangeEvent.PRE_CLOSE
        || event.getType() == IResourceChangeEvent.PRE_DELETE) {
      if (event.getResource() instanceof IProject) {
        IProject p = (IProject) event.getResource();
        // a deleted project is reported unloaded once it is gone (its REMOVED delta below)
        if (event.getType() == IResourceChangeEvent.PRE_DELETE) {
          announcedProjects.remove(p);
        } else {
          unload(p);
        }
      }
      return;
    }
    IResourceDelta root = event.getDelta();
    if (root == null) {
      return;
    }
    for (IResourceDelta projectDelta : root.getAffectedChildren()) {
      if (!(projectDelta.getResource() instanceof IProject)) {
        continue;
      }
      final IProject project = (IProject) projectDelta.getResource();
      int kind = projectDelta.getKind();
      if (kind == IResourceDelta.REMOVED) {
        unload(project);
        addedClosedProjects.remove(project);
        continue;
      }
      if (kind == IResourceDelta.ADDED
          || (projectDelta.getFlags() & IResourceDelta.OPEN) != 0) {
        if (project.isOpen()) {
          final boolean hadModel = project.getFile(CPROJECT_FILE).getLocation() != null
              && project.getFile(CPROJECT_FILE).getLocation().toFile().isFile();
          enqueue(() -> loadIfNeeded(project));
          boolean added = kind == IResourceDelta.ADDED || addedClosedProjects.remove(project);
          if (added && hadModel) {
            scheduleImportDetection(project);
          }
        } else {
          if (kind == IResourceDelta.ADDED) {
            addedClosedProjects.add(project);
          }
          unload(project);
          continue;
        }
      }
      if (!project.isOpen()) {
        continue;
      }
      IResourceDelta cproject = projectDelta.findMember(new org.eclipse.core.runtime.Path(CPROJECT_FILE));
      if (cproject != null && cproject.getKind() != IResourceDelta.REMOVED) {
        final boolean contentChanged = cproject.getKind() == IResourceDelta.CHANGED
            && (cproject.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0;
        enqueue(() -> {
          boolean wasLoaded = loadedProjects.contains(project);
          loadIfNeeded(project);
          if (wasLoaded && contentChanged) {
            configurationsChanged(project);
          }
        });
      }
      final List<IResourceDelta> changes = new ArrayList<IResourceDelta>();
      try {
        projectDelta.accept(delta -> {
          if (delta.getResource().getType() != IResource.PROJECT) {
            changes.add(delta);
          }
          return true;
        });
      } catch (CoreException e) {
        log(e);
      }
      if (!changes.isEmpty()) {
        enqueue(() -> {
          for (final IResourceDelta delta : changes) {
            final IResource r = delta.getResource();
            if (delta.getKind() == IResourceDelta.ADDED) {
              dispatch(l -> l.onResourceAdded(r, project, event));
            }
            dispatch(l -> l.onResourceChanged(r, delta, project, event));
          }
        });
      }
    }
  }

  private void scheduleImportDetection(final IProject project) {
    systemJob("Project import detection", () -> {
      if (!announcedProjects.contains(project) && project.isOpen()) {
        announcedProjects.add(project);
        enqueue(() -> fireImported(project));
      }
    }).schedule(IMPORT_DETECTION_DELAY);
  }

  private void fireImported(IProject project) {
    loadIfNeeded(project);
    dispatch(project, (l, d) -> l.onProjectImported(d));
  }

  /** Reports the project loaded if it has a build model and was not reported yet (dispatch thread). */
  private void loadIfNeeded(IProject project) {
    if (!project.isOpen() || loadedProjects.contains(project)) {
      return;
    }
    if (getDescription(project) != null) {
      markLoaded(project);
    }
  }

  private void markLoaded(final IProject project) {
    if (!loadedProjects.add(project)) {
      return;
    }
    final ICProjectDescription d = getDescription(project);
    if (d == null) {
      return;
    }
    ICConfigurationDescription active = d.getActiveConfiguration();
    if (active != null) {
      activeConfigurationNames.put(project, active.getName());
    }
    enqueue(() -> dispatch(l -> l.onProjectLoaded(d)));
  }

  private void unload(final IProject project) {
    activeConfigurationNames.remove(project);
    if (!loadedProjects.remove(project)) {
      return;
    }
    enqueue(() -> dispatch(l -> l.onProjectUnloaded(project)));
  }

  /** The project's .cproject was saved: reports the active-configuration switch and the modified configurations. */
  private void configurationsChanged(IProject project) {
    final ICProjectDescription d = getDescription(project);
    if (d == null) {
      return;
    }
    final ICConfigurationDescription active = d.getActiveConfiguration();
    String previousName = activeConfigurationNames.get(project);
    if (active != null) {
      activeConfigurationNames.put(project, active.getName());
      if (previousName != null && !previousName.equals(active.getName())) {
        final ICConfigurationDescription previous = d.getConfigurationByName(previousName);
        final Runnable report = () -> dispatch(l -> l.onActiveConfigurationChanged(d, active, previous));
        // the switch is the user's, made in the UI: its listeners (an open editor) refresh their
        // widgets at once, so it is reported in the UI thread
        if (PlatformUI.isWorkbenchRunning()) {
          PlatformUI.getWorkbench().getDisplay().asyncExec(report);
        } else {
          report.run();
        }
      }
    }
    ICConfigurationDescription[] cfgs = d.getConfigurations();
    if (cfgs != null) {
      for (final ICConfigurationDescription c : cfgs) {
        dispatch(l -> l.onConfigurationModified(d, c));
      }
    }
  }

  private void enqueue(Runnable r) {
    queue.add(r);
    dispatchJob.schedule();
  }

  /** Calls the listeners with the project's build-model description, if it has one. */
  private void dispatch(IProject project, DescriptionCall call) {
    final ICProjectDescription d = getDescription(project);
    if (d != null) {
      dispatch(l -> call.call(l, d));
    }
  }

  private void dispatch(Call call) {
    for (AProjectStateAdapter l : getAllListeners()) {
      try {
        call.call(l);
      } catch (Throwable t) {
        log(t);
      }
    }
  }

  private List<AProjectStateAdapter> getAllListeners() {
    List<AProjectStateAdapter> all = new ArrayList<AProjectStateAdapter>(getContributedListeners());
    all.addAll(listeners);
    return all;
  }

  /** The listeners contributed to the extension point, created once. */
  private synchronized List<AProjectStateAdapter> getContributedListeners() {
    if (contributedListeners == null) {
      List<AProjectStateAdapter> result = new ArrayList<AProjectStateAdapter>();
      IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_POINT_ID);
      if (ep != null) {
        for (IConfigurationElement e : ep.getConfigurationElements()) {
          if (!"listener".equals(e.getName())) {
            continue;
          }
          try {
            Object o = e.createExecutableExtension("class");
            if (o instanceof AProjectStateAdapter) {
              result.add((AProjectStateAdapter) o);
            } else {
              log(new IllegalArgumentException(e.getAttribute("class")
                  + " is not a project-state listener (AProjectStateAdapter)"));
            }
          } catch (CoreException x) {
            log(x);
          }
        }
      }
      contributedListeners = Collections.unmodifiableList(result);
    }
    return contributedListeners;
  }

  private static ICProjectDescription getDescription(IProject project) {
    if (project == null || !project.isOpen()) {
      return null;
    }
    try {
      return CoreModel.getDefault().getProjectDescription(project);
    } catch (Throwable t) {
      log(t);
      return null;
    }
  }

  private static void log(Throwable t) {
    Platform.getLog(ProjectStateMonitor.class).log(new Status(IStatus.ERROR, PLUGIN_ID,
        "Project state listener failed: " + t.getMessage(), t));
  }
}
