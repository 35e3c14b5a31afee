// Stand-in for the host's project build service: builds, cleans or rebuilds the given projects (or
// given configurations of them) with the workspace's build of the managed-build builder, the
// projects a selected one depends on first, and reports to the service callback: the build's start
// (event 200), one context per project (event 100) and the problems the build left on it.
package com.ti.ccstudio.project.core.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ti.ccstudio.project.core.internal.build.CCSBuildRunner;
import com.ti.ccstudio.project.core.internal.build.CCSManagedBuilder;
import com.ti.ccstudio.project.core.internal.build.ProjectValidator;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ProjectBuilder {

  public static final ProjectBuilder INSTANCE = new ProjectBuilder();

  public enum BuildType {
    INCREMENTAL, CLEAN, FULL
  }

  /** What to build. */
  public static class ProjectBuildCommand {
    public final Set<IProject> projects;
    public BuildType buildType = BuildType.INCREMENTAL;
    /** Configurations to build per project (by name); a project without an entry builds its active one. */
    public final Map<IProject, Set<String>> configurations = new LinkedHashMap<IProject, Set<String>>();

    public ProjectBuildCommand(Set<IProject> projects) {
      this.projects = new LinkedHashSet<IProject>(projects);
    }
  }

  private ProjectBuilder() {
  }

  public void buildProjects(ProjectBuildCommand cmd, IServiceCallback callback, IProgressMonitor monitor)
      throws CoreException {
    List<IProject> ordered = buildOrder(cmd);
    SubMonitor sub = SubMonitor.convert(monitor, "Building projects", Math.max(1, ordered.size()));
    int kind = cmd.buildType == BuildType.CLEAN ? IncrementalProjectBuilder.CLEAN_BUILD
        : cmd.buildType == BuildType.FULL ? IncrementalProjectBuilder.FULL_BUILD
            : IncrementalProjectBuilder.INCREMENTAL_BUILD;
    if (callback != null) {
      callback.handleEvent(IServiceCallback.EVENT__BUILD_STARTED);
    }
    for (IProject project : ordered) {
      if (sub.isCanceled()) {
        break;
      }
      if (callback != null) {
        callback.handleEvent(IServiceCallback.EVENT__PROJECT_CONTEXT, project.getName());
      }
      Set<String> names = cmd.configurations.get(project);
      if (names != null && !names.isEmpty()) {
        CCSManagedBuilder.requestConfigurations(project, names);
      }
      try {
        Map<String, String> args = new LinkedHashMap<String, String>();
        if (names != null && !names.isEmpty()) {
          args.put(CCSManagedBuilder.ARG_CONFIGURATIONS, String.join(",", names));
        }
        project.build(kind, CCSManagedBuilder.BUILDER_ID, args, sub.split(1));
      } catch (OperationCanceledException e) {
        break;
      } catch (CoreException e) {
        if (callback != null) {
          callback.handleError(e.getStatus().getMessage(), -1, e);
        } else {
          throw e;
        }
      } finally {
        CCSManagedBuilder.requestConfigurations(project, null);
      }
      if (callback != null) {
        if (project.equals(CCSBuildRunner.wasLastBuildCancelled) || sub.isCanceled()) {
          callback.handleWarning(NLS.bind("The build of project ''{0}'' was cancelled.", project.getName()), -1);
        } else if (kind != IncrementalProjectBuilder.CLEAN_BUILD) {
          reportProblems(project, callback);
        }
      }
    }
  }

  /** The projects in build order: the ones a project depends on (among the given ones) before it. */
  private static List<IProject> buildOrder(ProjectBuildCommand cmd) {
    List<IProject> ordered = new ArrayList<IProject>();
    Set<IProject> visiting = new LinkedHashSet<IProject>();
    for (IProject p : cmd.projects) {
      visit(p, cmd, ordered, visiting);
    }
    return ordered;
  }

  private static void visit(IProject p, ProjectBuildCommand cmd, List<IProject> ordered, Set<IProject> visiting) {
    if (p == null || !p.isAccessible() || ordered.contains(p) || !visiting.add(p)) {
      return;
    }
    for (IConfiguration cfg : configurations(p, cmd)) {
      try {
        Map<IProject, ?> deps = CTIProjectCoreUtils.getDependencies(cfg);
        if (deps != null) {
          for (IProject d : deps.keySet()) {
            if (cmd.projects.contains(d)) {
              visit(d, cmd, ordered, visiting);
            }
          }
        }
      } catch (Exception e) {
        // no dependencies known
      }
    }
    visiting.remove(p);
    ordered.add(p);
  }

  private static List<IConfiguration> configurations(IProject p, ProjectBuildCommand cmd) {
    List<IConfiguration> result = new ArrayList<IConfiguration>();
    Set<String> names = cmd.configurations.get(p);
    try {
      if (names != null && CTIProjectCoreUtils.getManagedProject(p) != null) {
        for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(p).getConfigurations()) {
          if (names.contains(c.getName())) {
            result.add(c);
          }
        }
      }
      if (result.isEmpty()) {
        IConfiguration active = CTIProjectCoreUtils.getActiveBuildConfiguration(p);
        if (active != null) {
          result.add(active);
        }
      }
    } catch (Exception e) {
      // none
    }
    return result;
  }

  /** Hands the build's problems (compiler, linker, validator) of the project to the callback. */
  private static void reportProblems(IProject project, IServiceCallback callback) {
    try {
      List<IMarker> markers = new ArrayList<IMarker>();
      for (String type : new String[] {CCSBuildRunner.PROBLEM_MARKER, ProjectValidator.MARKER_TYPE}) {
        for (IMarker m : project.findMarkers(type, true, IResource.DEPTH_INFINITE)) {
          markers.add(m);
        }
      }
      for (IMarker m : markers) {
        String message = m.getAttribute(IMarker.MESSAGE, "");
        IResource r = m.getResource();
        int line = m.getAttribute(IMarker.LINE_NUMBER, -1);
        if (r.getType() != IResource.PROJECT) {
          message = r.getFullPath().makeRelative() + (line > 0 ? ":" + line : "") + ": " + message;
        } else {
          message = project.getName() + ": " + message;
        }
        switch (m.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO)) {
          case IMarker.SEVERITY_ERROR:
            callback.handleError(message, 0);
            break;
          case IMarker.SEVERITY_WARNING:
            callback.handleWarning(message, 0);
            break;
          default:
            callback.handleInfo(message, 0);
        }
      }
    } catch (CoreException e) {
      callback.handleError(e.getStatus().getMessage(), -1, e);
    }
  }
}
