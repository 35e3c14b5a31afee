/*
 * Stand-in for the host's project importer. importProject takes either a project folder (one
 * with a .project file) or a workspace import spec (*.importspec, see ImportSpecParser):
 * a folder is imported in place or copied into the workspace; the projects named by a project
 * import spec in the folder (.ccsimportspec), and, if asked, the projects it references (its
 * project references, its configurations' dependencies and a system project's mapped projects)
 * are imported with it, looked for in the search directory (else the folder's parent).
 * The managed-build model is read from the project's .cproject when the project opens.
 */
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.services.ImportSpecParser;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.services.AProjectService;
import com.ti.common.project.core.services.IServiceCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class ProjectImporter extends AProjectService {

  public static final ProjectImporter INSTANCE = new ProjectImporter();

  /** What to import. */
  public static class ProjectImportCommand {
    /** A project folder, or a workspace import spec file. */
    public final IPath location;
    public boolean copyIntoWorkspace;
    public boolean autoImportReferencedProjects;
    /** Where referenced projects are looked for (null: the parent of the project folder). */
    public IPath referencedProjectSearchDirectory;

    public ProjectImportCommand(IPath location) {
      this.location = location;
    }
  }

  protected ProjectImporter() {
  }

  /** Imports what the command names; returns the projects imported (the first one first). */
  public List<IProject> importProject(final ProjectImportCommand cmd, final IServiceCallback callback,
      IProgressMonitor monitor) throws CoreException {
    final List<IProject> imported = new ArrayList<IProject>();
    final IWorkspace workspace = ResourcesPlugin.getWorkspace();
    workspace.run(new IWorkspaceRunnable() {
      @Override
      public void run(IProgressMonitor m) throws CoreException {
        File location = cmd.location == null ? null : cmd.location.toFile();
        if (location != null && location.isFile()) {
          ImportSpecParser.ImportSpecDescriptor spec = new ImportSpecParser(location).parse();
          if (spec == null) {
            error(callback, ProjectCoreMessages.projectImporter_error_specNotReadable, location);
            return;
          }
          for (ImportSpecParser.ProjectEntry entry : spec.projects) {
            importFolder(entry.location, entry.copy || cmd.copyIntoWorkspace, true,
                cmd.referencedProjectSearchDirectory, callback, imported, m);
          }
        } else {
          importFolder(location, cmd.copyIntoWorkspace, cmd.autoImportReferencedProjects,
              cmd.referencedProjectSearchDirectory, callback, imported, m);
        }
      }
    }, workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor == null ? new NullProgressMonitor() : monitor);
    for (IProject p : imported) {
      ProjectStateMonitor.INSTANCE.fireProjectImported(p);
    }
    return imported;
  }

  private void importFolder(File folder, boolean copy, boolean withReferences, IPath searchDirectory,
      IServiceCallback callback, List<IProject> imported, IProgressMonitor monitor) throws CoreException {
    if (folder == null || !new File(folder, ".project").isFile()) {
      error(callback, ProjectCoreMessages.projectImporter_error_noProject, folder);
      return;
    }
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IProjectDescription description = workspace.loadProjectDescription(
        Path.fromOSString(new File(folder, ".project").getAbsolutePath()));
    IProject project = workspace.getRoot().getProject(description.getName());
    if (imported.contains(project)) {
      return;
    }
    if (project.exists()) {
      error(callback, ProjectCoreMessages.projectImporter_error_projectExists, project.getName());
      return;
    }
    if (callback != null) {
      callback.handleEvent(100, project.getName());
    }
    monitor.subTask(NLS.bind(ProjectCoreMessages.projectImporter_task_importingProject, project.getName()));
    File target = workspace.getRoot().getLocation().append(project.getName()).toFile();
    boolean inWorkspaceFolder = target.getAbsoluteFile().equals(folder.getAbsoluteFile());
    if (copy && !inWorkspaceFolder) {
      if (target.exists()) {
        error(callback, ProjectCoreMessages.projectImporter_error_projectExists, project.getName());
        return;
      }
      try {
        copy(folder, target);
      } catch (java.io.IOException e) {
        status(callback, ProjectCorePlugin.createStatus(org.eclipse.core.runtime.IStatus.ERROR, e.getMessage(), e));
        return;
      }
      description.setLocation(null);
    } else {
      description.setLocation(inWorkspaceFolder ? null : Path.fromOSString(folder.getAbsolutePath()));
    }
    project.create(description, monitor);
    project.open(monitor);
    if (copy) {
      makeFilesWriteable(org.eclipse.core.filesystem.EFS.getStore(project.getLocationURI()));
    }
    imported.add(project);

    // projects that go with this one
    File base = searchDirectory != null ? searchDirectory.toFile() : folder.getAbsoluteFile().getParentFile();
    File projectSpec = ImportSpecParser.findProjectImportSpecFile(folder);
    if (projectSpec != null) {
      ImportSpecParser.ImportSpecDescriptor spec = new ImportSpecParser(projectSpec).parse();
      if (spec != null) {
        for (ImportSpecParser.ProjectEntry entry : spec.projects) {
          if (entry.name != null && !workspace.getRoot().getProject(entry.name).exists()) {
            importFolder(entry.location, copy || entry.copy, withReferences, searchDirectory, callback, imported, monitor);
          }
        }
      }
    }
    if (!withReferences) {
      return;
    }
    for (String name : referencedProjectNames(project)) {
      if (workspace.getRoot().getProject(name).exists()) {
        continue;
      }
      File found = findProjectFolder(base, name, 3);
      if (found == null) {
        warning(callback, ProjectCoreMessages.projectImporter_warning_referencedProjectNotFound, project.getName(), name);
        continue;
      }
      importFolder(found, copy, true, searchDirectory, callback, imported, monitor);
    }
  }

  /** The names of the projects the project refers to. */
  private static Set<String> referencedProjectNames(IProject project) throws CoreException {
    Set<String> names = new LinkedHashSet<String>();
    for (IProject p : project.getDescription().getReferencedProjects()) {
      names.add(p.getName());
    }
    IManagedProject mp = ProjectCoreUtils.getManagedProject(project);
    if (mp != null) {
      for (IConfiguration cfg : mp.getConfigurations()) {
        for (IProject p : ProjectCoreUtils.getDependencies(cfg).keySet()) {
          names.add(p.getName());
        }
      }
    }
    SystemProjectSettings system = SystemProjectSettings.loadSystemProjectSettings(project);
    if (system != null) {
      for (SystemProjectSettings.ProjectConfiguration pc : system.getProjectConfigurations()) {
        names.add(pc.project.getName());
      }
    }
    names.remove(project.getName());
    return names;
  }

  /** A folder under the directory (a few levels deep) whose .project names the project, or null. */
  private static File findProjectFolder(File directory, String name, int depth) {
    if (directory == null || !directory.isDirectory() || depth < 0) {
      return null;
    }
    File dotProject = new File(directory, ".project");
    if (dotProject.isFile()) {
      try {
        IProjectDescription d = ResourcesPlugin.getWorkspace()
            .loadProjectDescription(Path.fromOSString(dotProject.getAbsolutePath()));
        if (name.equals(d.getName())) {
          return directory;
        }
      } catch (CoreException e) {
        // not a readable project
      }
    }
    File[] children = directory.listFiles(File::isDirectory);
    if (children == null) {
      return null;
    }
    for (File child : children) {
      if (child.getName().startsWith(".")) {
        continue;
      }
      File found = findProjectFolder(child, name, depth - 1);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
