// Stand-in for the managed-build builder (id org.eclipse.cdt.managedbuilder.core.genmakebuilder):
// the project builder the workspace runs for a managed-build project. It builds the active
// configuration, or the configurations named by the build's "configurations" argument (comma
// separated) or requested through ProjectBuilder, with CCSBuildRunner, and tells the project-state
// monitor before and after (build pre/post). Auto-builds run only when the configuration's build
// behaviour enables them, and incremental builds and cleans only while it enables those.
package com.ti.ccstudio.project.core.internal.build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class CCSManagedBuilder extends IncrementalProjectBuilder {

  public static final String BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";

  /** Build argument: the names of the configurations to build, comma separated. */
  public static final String ARG_CONFIGURATIONS = "configurations";

  /** Configurations requested for the next build or clean of a project (set around IProject.build). */
  static final Map<IProject, Collection<String>> REQUESTED_CONFIGURATIONS =
      new ConcurrentHashMap<IProject, Collection<String>>();

  /** Requests the configurations for the next build or clean of the project (null: the active one). */
  public static void requestConfigurations(IProject project, Collection<String> names) {
    if (names == null || names.isEmpty()) {
      REQUESTED_CONFIGURATIONS.remove(project);
    } else {
      REQUESTED_CONFIGURATIONS.put(project, new ArrayList<String>(names));
    }
  }

  @Override
  protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
    IProject project = getProject();
    List<IConfiguration> configurations = configurations(project, args);
    if (configurations.isEmpty()) {
      return null;
    }
    // the workspace's auto-build asks for a full build when it has no earlier state (new project, after a clean)
    Job job = Job.getJobManager().currentJob();
    boolean auto = kind == AUTO_BUILD || (job != null && job.belongsTo(ResourcesPlugin.FAMILY_AUTO_BUILD));
    if (auto && !isAutoBuildEnabled(configurations.get(0))) {
      return null;
    }
    if (!isEnabled(configurations.get(0), false)) {
      return null;
    }
    if (project.equals(CCSBuildRunner.wasLastBuildCancelled)) {
      CCSBuildRunner.wasLastBuildCancelled = null;
    }
    int runKind = kind == FULL_BUILD ? FULL_BUILD : INCREMENTAL_BUILD;
    ProjectStateMonitor.INSTANCE.fireProjectBuildPre(project, kind);
    CCSBuildRunner.Session session = new CCSBuildRunner.Session();
    try {
      for (IConfiguration cfg : configurations) {
        if (monitor.isCanceled()) {
          break;
        }
        monitor.subTask(project.getName() + " [" + cfg.getName() + "]");
        new CCSBuildRunner(project, cfg, session).build(runKind, monitor);
      }
    } finally {
      session.close();
      if (monitor.isCanceled()) {
        CCSBuildRunner.wasLastBuildCancelled = project;
        forgetLastBuiltState();
      }
      ProjectStateMonitor.INSTANCE.fireProjectBuildPost(project, kind);
    }
    return null;
  }

  @Override
  protected void clean(IProgressMonitor monitor) throws CoreException {
    IProject project = getProject();
    List<IConfiguration> configurations = configurations(project, null);
    if (configurations.isEmpty() || !isEnabled(configurations.get(0), true)) {
      return;
    }
    ProjectStateMonitor.INSTANCE.fireProjectBuildPre(project, CLEAN_BUILD);
    CCSBuildRunner.Session session = new CCSBuildRunner.Session();
    try {
      for (IConfiguration cfg : configurations) {
        new CCSBuildRunner(project, cfg, session).clean(monitor);
      }
    } finally {
      session.close();
      ProjectStateMonitor.INSTANCE.fireProjectBuildPost(project, CLEAN_BUILD);
    }
  }

  /** The configurations to build: requested by name, else the active one. */
  static List<IConfiguration> configurations(IProject project, Map<String, String> args) {
    List<IConfiguration> result = new ArrayList<IConfiguration>();
    IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
    if (info == null) {
      return result;
    }
    Collection<String> names = REQUESTED_CONFIGURATIONS.get(project);
    if (args != null && args.get(ARG_CONFIGURATIONS) != null) {
      names = new ArrayList<String>();
      for (String n : args.get(ARG_CONFIGURATIONS).split(",")) {
        if (!n.trim().isEmpty()) {
          names.add(n.trim());
        }
      }
    }
    if (names != null && !names.isEmpty() && info.getManagedProject() != null) {
      for (String name : names) {
        for (IConfiguration c : info.getManagedProject().getConfigurations()) {
          if (c.getName().equals(name)) {
            result.add(c);
          }
        }
      }
    }
    if (result.isEmpty() && info.getDefaultConfiguration() != null) {
      result.add(info.getDefaultConfiguration());
    }
    return result;
  }

  /** The build behaviour's "build (incremental)" resp. "clean" switch (on when not known). */
  private static boolean isEnabled(IConfiguration cfg, boolean clean) {
    try {
      IBuilder builder = cfg.getBuilder();
      return builder == null || (clean ? builder.isCleanBuildEnabled() : builder.isIncrementalBuildEnabled());
    } catch (Exception e) {
      return true;
    }
  }

  private static boolean isAutoBuildEnabled(IConfiguration cfg) {
    try {
      IBuilder builder = cfg.getBuilder();
      return builder != null && builder.isAutoBuildEnable();
    } catch (Exception e) {
      return false;
    }
  }
}
