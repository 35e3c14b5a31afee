// Stand-in for CDT's ManagedBuildManager: the static entry to the managed-build model. It keeps each
// project's model in memory, loads it lazily from the project's .cproject (so opened, imported and
// reopened projects work) and saves it there. Stand-in extras (for the host's project services):
// findProjectTypeId and createBuildInfo.
package org.eclipse.cdt.managedbuilder.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.StubLog;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.internal.core.Builder;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ModelRegistry;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectStore;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectType;
import org.eclipse.cdt.managedbuilder.projectconverter.UpdateManagedProjectManager;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.dialogs.IOverwriteQuery;

public class ManagedBuildManager {
  public static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";
  public static final String MANAGED_BUILD_NATURE_ID = "org.eclipse.cdt.managedbuilder.core.managedBuildNature";
  public static final String BUILDER_ID = Builder.ID;

  private static final Map<IProject, ManagedBuildInfo> infos = new HashMap<IProject, ManagedBuildInfo>();
  private static final Map<IProject, byte[]> lastWritten = new HashMap<IProject, byte[]>();
  private static final Random random = new Random();
  private static final AtomicInteger counter = new AtomicInteger();
  private static boolean listening;

  // ---- definitions

  /** Stand-in extra: the id of the project type for that ISA family, host tool chain and output type, or null. */
  public static String findProjectTypeId(String isaFamily, String toolChain, String outputTypeId) {
    for (ProjectType pt : ModelRegistry.get().getProjectTypes()) {
      if (pt.matches(isaFamily, toolChain, outputTypeId)) {
        return pt.getId();
      }
    }
    return null;
  }

  public static IProjectType getExtensionProjectType(String id) {
    return ModelRegistry.get().getProjectType(id);
  }

  public static IProjectType[] getDefinedProjectTypes() {
    return ModelRegistry.get().getProjectTypes().toArray(new IProjectType[0]);
  }

  public static IConfiguration getExtensionConfiguration(String id) {
    return ModelRegistry.get().getConfiguration(id);
  }

  public static IToolChain getExtensionToolChain(String id) {
    return ModelRegistry.get().getToolChain(id);
  }

  public static ITool getExtensionTool(String id) {
    return ModelRegistry.get().getTool(id);
  }

  public static IOption getExtensionOption(String id) {
    return ModelRegistry.get().getOption(id);
  }

  public static String calculateChildId(String id, String suffix) {
    return id + "." + (suffix != null ? suffix : Integer.toString(getRandomNumber()));
  }

  public static int getRandomNumber() {
    synchronized (random) {
      return Math.abs((random.nextInt() & 0x7fff0000) | (counter.incrementAndGet() & 0xffff));
    }
  }

  // ---- build information of projects

  /** The build information of the resource's project (loaded from .cproject when needed), or null. */
  public static IManagedBuildInfo getBuildInfo(IResource resource) {
    if (resource == null) {
      return null;
    }
    return getInfo(resource.getProject());
  }

  public static boolean manages(IResource resource) {
    return getBuildInfo(resource) != null;
  }

  /** The live build information of the project, or null. */
  public static ManagedBuildInfo getInfo(IProject project) {
    if (project == null || !project.isAccessible()) {
      return null;
    }
    startListening();
    ProjectStore.Loaded loaded;
    synchronized (infos) {
      ManagedBuildInfo info = infos.get(project);
      if (info != null) {
        return info;
      }
      File file = project.getLocation() == null ? null
          : project.getLocation().append(ProjectStore.FILE_NAME).toFile();
      if (file == null || !file.isFile()) {
        return null;
      }
      // Reads and parses .cproject here through ProjectStore and caches the resulting model per
      // project; CDT's own ManagedBuildManager instead takes a project's build information from
      // the CDT project description that CProjectDescriptionManager loads and owns.
      try (InputStream in = Files.newInputStream(file.toPath())) {
        loaded = ProjectStore.read(project, in);
      } catch (Exception e) {
        StubLog.error("Cannot read " + project.getName() + "/" + ProjectStore.FILE_NAME, e);
        return null;
      }
      infos.put(project, loaded.info);
      try {
        lastWritten.put(project, Files.readAllBytes(file.toPath()));
      } catch (IOException e) {
        lastWritten.remove(project);
      }
    }
    if (loaded.oldFormat) {
      IOverwriteQuery query = UpdateManagedProjectManager.getUpdateProjectQuery();
      String answer = query == null ? IOverwriteQuery.YES : query.queryOverwrite(project.getFullPath().toString());
      if (IOverwriteQuery.YES.equals(answer) || IOverwriteQuery.ALL.equals(answer)) {
        write(project, loaded.info);
      }
    }
    CProjectDescriptionManager.getInstance().fire(CProjectDescriptionEvent.LOADED, project,
        loaded.info.getProjectDescription(), null);
    return loaded.info;
  }

  /**
   * Stand-in extra: makes the project a managed-build project of the project type: one configuration per
   * name (from the type's configuration of that name, else from its first configuration, renamed), the C
   * and managed-build natures and the builder; saves .cproject.
   */
  public static IManagedBuildInfo createBuildInfo(IProject project, String projectTypeId, String[] configurationNames)
      throws CoreException {
    ProjectType type = ModelRegistry.get().getProjectType(projectTypeId);
    if (type == null) {
      throw new CoreException(Status.error("Unknown project type " + projectTypeId));
    }
    IConfiguration[] extConfigs = type.getConfigurations();
    if (extConfigs.length == 0) {
      throw new CoreException(Status.error("Project type " + projectTypeId + " has no configurations"));
    }
    String[] names = configurationNames == null || configurationNames.length == 0
        ? Arrays.stream(extConfigs).map(IConfiguration::getName).toArray(String[]::new) : configurationNames;
    ManagedProject mp = new ManagedProject(project, type);
    ManagedBuildInfo info = new ManagedBuildInfo(project, mp, false);
    for (String name : names) {
      Configuration ext = null;
      for (IConfiguration c : extConfigs) {
        if (c.getName().equals(name)) {
          ext = (Configuration) c;
        }
      }
      if (ext == null) {
        ext = (Configuration) extConfigs[0];
      }
      mp.createConfigurationClone(ext, calculateChildId(ext.getId(), null)).setName(name);
    }
    info.setDefaultConfiguration(mp.getConfigurations()[0]);

    IProjectDescription d = project.getDescription();
    LinkedHashSet<String> natures = new LinkedHashSet<String>(Arrays.asList(d.getNatureIds()));
    natures.add(C_NATURE_ID);
    natures.add(MANAGED_BUILD_NATURE_ID);
    d.setNatureIds(natures.toArray(new String[0]));
    addBuilder(d);
    project.setDescription(d, null);

    startListening();
    synchronized (infos) {
      infos.put(project, info);
    }
    write(project, info);
    CProjectDescriptionManager.getInstance().fire(CProjectDescriptionEvent.APPLIED, project,
        info.getProjectDescription(), null);
    return info;
  }

  /** Adds the managed builder to the build spec if it is missing; true when it was added. */
  public static boolean addBuilder(IProjectDescription d) {
    ICommand[] cmds = d.getBuildSpec();
    for (ICommand c : cmds) {
      if (BUILDER_ID.equals(c.getBuilderName())) {
        return false;
      }
    }
    ICommand cmd = d.newCommand();
    cmd.setBuilderName(BUILDER_ID);
    ICommand[] newCmds = Arrays.copyOf(cmds, cmds.length + 1);
    newCmds[cmds.length] = cmd;
    d.setBuildSpec(newCmds);
    return true;
  }

  /** Saves the project's build information to .cproject; false when the project has none. */
  public static boolean saveBuildInfo(IProject project, boolean force) {
    ManagedBuildInfo info;
    synchronized (infos) {
      info = infos.get(project);
    }
    if (info == null) {
      return false;
    }
    if (!write(project, info)) {
      return false;
    }
    CProjectDescription desc = info.getProjectDescription();
    CProjectDescriptionManager.getInstance().fire(CProjectDescriptionEvent.APPLIED, project, desc, desc);
    return true;
  }

  /**
   * Stand-in extra: drops the project's in-memory model when it differs from what was last saved to (or
   * read from) .cproject, so the next access reloads the saved state; for a Properties dialog closed with
   * Cancel, whose pages edit the live model. True when changes were dropped.
   */
  public static boolean discardUnsavedChanges(IProject project) {
    ManagedBuildInfo info;
    byte[] saved;
    synchronized (infos) {
      info = infos.get(project);
      saved = lastWritten.get(project);
    }
    if (info == null) {
      return false;
    }
    try {
      if (saved != null && Arrays.equals(ProjectStore.write(info), saved)) {
        return false;
      }
    } catch (Exception e) {
      // cannot tell: reload
    }
    forget(project);
    return true;
  }

  /** Applies a (working copy) project description to the live model and saves it. */
  public static void applyProjectDescription(IProject project, CProjectDescription description) throws CoreException {
    ManagedBuildInfo live = getInfo(project);
    ManagedBuildInfo src = description.getBuildInfo();
    if (live == null) {
      throw new CoreException(Status.error("Project " + project.getName() + " has no build information"));
    }
    CProjectDescription old = live.getProjectDescription();
    if (src != live) {
      old = live.applyFrom(src);
    }
    if (!write(project, live)) {
      throw new CoreException(Status.error("Cannot save " + project.getName() + "/" + ProjectStore.FILE_NAME));
    }
    CProjectDescriptionManager.getInstance().fire(CProjectDescriptionEvent.APPLIED, project,
        live.getProjectDescription(), old);
  }

  private static boolean write(IProject project, ManagedBuildInfo info) {
    byte[] bytes;
    try {
      bytes = ProjectStore.write(info);
    } catch (Exception e) {
      StubLog.error("Cannot write the build information of " + project.getName(), e);
      return false;
    }
    synchronized (infos) {
      lastWritten.put(project, bytes);
    }
    IFile file = project.getFile(ProjectStore.FILE_NAME);
    File ioFile = file.getLocation() == null ? null : file.getLocation().toFile();
    try {
      if (ioFile != null && ioFile.isFile() && Arrays.equals(Files.readAllBytes(ioFile.toPath()), bytes)) {
        info.setDirty(false);
        return true;
      }
    } catch (IOException e) {
      // written below
    }
    try {
      if (file.exists()) {
        file.setContents(new ByteArrayInputStream(bytes), IResource.FORCE, null);
      } else {
        file.create(new ByteArrayInputStream(bytes), IResource.FORCE, null);
      }
    } catch (CoreException | RuntimeException e) {
      // The workspace cannot be changed now (e.g. during a resource change notification or under another
      // scheduling rule): write the file directly and let the workspace refresh it afterwards.
      if (ioFile == null) {
        StubLog.error("Cannot save " + project.getName() + "/" + ProjectStore.FILE_NAME, e);
        return false;
      }
      try {
        Files.write(ioFile.toPath(), bytes);
      } catch (IOException x) {
        StubLog.error("Cannot save " + ioFile, x);
        return false;
      }
      WorkspaceJob refresh = new WorkspaceJob("Refresh " + project.getName() + "/" + ProjectStore.FILE_NAME) {
        @Override
        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
          if (file.getProject().isAccessible()) {
            file.refreshLocal(IResource.DEPTH_ZERO, monitor);
          }
          return Status.OK_STATUS;
        }
      };
      refresh.setSystem(true);
      refresh.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().refreshRule(file));
      refresh.schedule();
    }
    info.setDirty(false);
    return true;
  }

  /** Forgets the project's model when the project closes or goes, or when .cproject changes on disk. */
  private static synchronized void startListening() {
    if (listening) {
      return;
    }
    listening = true;
    ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
      if (event.getType() == IResourceChangeEvent.PRE_CLOSE || event.getType() == IResourceChangeEvent.PRE_DELETE) {
        if (event.getResource() instanceof IProject) {
          forget((IProject) event.getResource());
        }
        return;
      }
      IResourceDelta delta = event.getDelta();
      if (delta == null) {
        return;
      }
      for (IResourceDelta pd : delta.getAffectedChildren()) {
        IResourceDelta fd = pd.findMember(new org.eclipse.core.runtime.Path(ProjectStore.FILE_NAME));
        if (fd == null) {
          continue;
        }
        IProject project = (IProject) pd.getResource();
        if (fd.getKind() == IResourceDelta.REMOVED) {
          forget(project);
        } else if (fd.getKind() == IResourceDelta.ADDED || (fd.getFlags() & IResourceDelta.CONTENT) != 0
            || (fd.getFlags() & IResourceDelta.REPLACED) != 0) {
          File f = fd.getResource().getLocation() == null ? null : fd.getResource().getLocation().toFile();
          byte[] written;
          synchronized (infos) {
            written = lastWritten.get(project);
          }
          try {
            if (f == null || written == null || !Arrays.equals(written, Files.readAllBytes(f.toPath()))) {
              forget(project);
            }
          } catch (IOException e) {
            forget(project);
          }
        }
      }
    }, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.POST_CHANGE);
  }

  private static void forget(IProject project) {
    synchronized (infos) {
      infos.remove(project);
      lastWritten.remove(project);
    }
  }

  // ---- CDT descriptions

  public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
    if (cfgDes instanceof CConfigurationDescription) {
      return ((CConfigurationDescription) cfgDes).getConfigurationObject();
    }
    return null;
  }

  public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration cfg) {
    if (cfg instanceof Configuration) {
      return ((Configuration) cfg).getConfigurationDescription();
    }
    return null;
  }

  // ---- options

  public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, boolean value)
      throws BuildException {
    return config.setOption(holder, option, value);
  }

  public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value)
      throws BuildException {
    return config.setOption(holder, option, value);
  }

  public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value)
      throws BuildException {
    return config.setOption(holder, option, value);
  }

  public static IOption setOption(IResourceInfo resConfig, IHoldsOptions holder, IOption option, boolean value)
      throws BuildException {
    return resConfig.setOption(holder, option, value);
  }

  public static IOption setOption(IResourceInfo resConfig, IHoldsOptions holder, IOption option, String value)
      throws BuildException {
    return resConfig.setOption(holder, option, value);
  }

  public static IOption setOption(IResourceInfo resConfig, IHoldsOptions holder, IOption option, String[] value)
      throws BuildException {
    return resConfig.setOption(holder, option, value);
  }
}
