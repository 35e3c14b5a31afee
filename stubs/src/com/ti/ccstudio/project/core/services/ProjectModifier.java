/*
 * Stand-in for the host's project modifier: applies a modification command to an existing
 * project of the host's kind: build flags per tool (each flag goes into the tool option whose
 * command takes it, other flags into the tool's extraFlags option), enabling optional tools
 * (their enableTool option), and a project template (its files, build options and files to
 * open); then saves the managed-build model.
 */
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.common.project.core.internal.services.AProjectService;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ProjectModifier extends AProjectService {

  public static final ProjectModifier INSTANCE = new ProjectModifier();

  /** The tools a modification command can give build flags to. */
  public enum ToolKind {
    COMPILER, LINKER, HEX, OBJCOPY, SYSCONFIG, OPTISHARE;

    /** The tool of this kind in the tool chain, or null. */
    public ITool find(IToolChain toolChain) {
      switch (this) {
        case COMPILER:
          return CTIProjectCoreUtils.findTool(toolChain, CTIProjectCoreUtils.BASE_COMPILER_TOOL);
        case LINKER:
          ITool linker = CTIProjectCoreUtils.findTool(toolChain, CTIProjectCoreUtils.BASE_LINKER_TOOL);
          return linker != null ? linker : CTIProjectCoreUtils.findTool(toolChain, CTIProjectCoreUtils.BASE_ARCHIVER_TOOL);
        case HEX:
        case OBJCOPY:
          ITool hex = CTIProjectCoreUtils.findTool(toolChain, CTIProjectCoreUtils.BASE_HEX_TOOL);
          return hex != null && name().equalsIgnoreCase(CTIProjectCoreUtils.getToolTag(hex)) ? hex : null;
        case SYSCONFIG:
          return CTIProjectCoreUtils.findTool(toolChain, CTIProjectCoreUtils.BASE_SYSCONFIG_TOOL);
        case OPTISHARE:
        default:
          return CTIProjectCoreUtils.findTool(toolChain, CTIProjectCoreUtils.BASE_OPTISHARE_TOOL);
      }
    }

    /** The kind of a tool by its root super-class (and tag), or null. */
    public static ToolKind of(ITool tool) {
      ITool root = CTIProjectCoreUtils.getRootSuperClass(tool);
      String id = root == null ? "" : root.getId();
      if (CTIProjectCoreUtils.BASE_COMPILER_TOOL.equals(id)) {
        return COMPILER;
      }
      if (CTIProjectCoreUtils.BASE_LINKER_TOOL.equals(id) || CTIProjectCoreUtils.BASE_ARCHIVER_TOOL.equals(id)) {
        return LINKER;
      }
      if (CTIProjectCoreUtils.BASE_HEX_TOOL.equals(id)) {
        return "objcopy".equals(CTIProjectCoreUtils.getToolTag(tool)) ? OBJCOPY : HEX;
      }
      if (CTIProjectCoreUtils.BASE_SYSCONFIG_TOOL.equals(id)) {
        return SYSCONFIG;
      }
      if (CTIProjectCoreUtils.BASE_OPTISHARE_TOOL.equals(id)) {
        return OPTISHARE;
      }
      return null;
    }

    /** The kind named in a project spec ("compiler", "linker" ...) or by a root tool id, or null. */
    public static ToolKind fromName(String name) {
      if (name == null) {
        return null;
      }
      switch (name) {
        case CTIProjectCoreUtils.BASE_COMPILER_TOOL:
          return COMPILER;
        case CTIProjectCoreUtils.BASE_LINKER_TOOL:
        case CTIProjectCoreUtils.BASE_ARCHIVER_TOOL:
          return LINKER;
        case CTIProjectCoreUtils.BASE_HEX_TOOL:
          return HEX;
        case CTIProjectCoreUtils.BASE_SYSCONFIG_TOOL:
          return SYSCONFIG;
        case CTIProjectCoreUtils.BASE_OPTISHARE_TOOL:
          return OPTISHARE;
        default:
          for (ToolKind k : values()) {
            if (k.name().equalsIgnoreCase(name.trim())) {
              return k;
            }
          }
          return "archiver".equalsIgnoreCase(name.trim()) ? LINKER : null;
      }
    }
  }

  /** Build flags for one kind of tool, for some configurations (null: all). */
  public static class BuildFlags {
    public final ToolKind tool;
    public final String flags;
    public final Set<String> configurationNames;

    public BuildFlags(ToolKind tool, String flags, Set<String> configurationNames) {
      this.tool = tool;
      this.flags = flags;
      this.configurationNames = configurationNames == null ? null : new LinkedHashSet<String>(configurationNames);
    }

    boolean appliesTo(IConfiguration cfg) {
      return configurationNames == null || configurationNames.contains(cfg.getName());
    }
  }

  /** What to change in a project. */
  public static class CCSProjectModificationCommand implements Cloneable {

    public IProject project;

    public boolean enableSysConfigTool;
    public boolean enableHexTool;
    public boolean enableObjcopyTool;
    public boolean enableOptiShareTool;

    /** The template to apply (files, build options, files to open), or null. */
    public ProjectTemplateReference template;

    protected List<BuildFlags> buildFlags = new ArrayList<BuildFlags>();

    public CCSProjectModificationCommand(IProject project) {
      this.project = project;
    }

    public void setCompilerBuildOptions(String options) {
      setCompilerBuildOptions(options, null);
    }

    public void setCompilerBuildOptions(String options, Set<String> configurationNames) {
      addBuildFlags(ToolKind.COMPILER, options, configurationNames);
    }

    public void setLinkerBuildOptions(String options, Set<String> configurationNames) {
      addBuildFlags(ToolKind.LINKER, options, configurationNames);
    }

    public void setHexBuildOptions(String options, Set<String> configurationNames) {
      addBuildFlags(ToolKind.HEX, options, configurationNames);
    }

    public void setObjcopyBuildOptions(String options, Set<String> configurationNames) {
      addBuildFlags(ToolKind.OBJCOPY, options, configurationNames);
    }

    public void setSysConfigBuildOptions(String options, Set<String> configurationNames) {
      addBuildFlags(ToolKind.SYSCONFIG, options, configurationNames);
    }

    public void setOptiShareBuildOptions(String options, Set<String> configurationNames) {
      addBuildFlags(ToolKind.OPTISHARE, options, configurationNames);
    }

    public void addBuildFlags(ToolKind tool, String options, Set<String> configurationNames) {
      if (tool != null && options != null && !options.trim().isEmpty()) {
        buildFlags.add(new BuildFlags(tool, options, configurationNames));
      }
    }

    public List<BuildFlags> getBuildFlags() {
      return new ArrayList<BuildFlags>(buildFlags);
    }

    public void setTemplate(ProjectTemplateReference template) {
      this.template = template;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      CCSProjectModificationCommand copy = (CCSProjectModificationCommand) super.clone();
      copy.buildFlags = new ArrayList<BuildFlags>(buildFlags);
      return copy;
    }
  }

  protected ProjectModifier() {
  }

  public void modifyCCSProject(CCSProjectModificationCommand cmd, IServiceCallback callback) throws CoreException {
    modifyCCSProject(cmd, callback, null);
  }

  public void modifyCCSProject(final CCSProjectModificationCommand cmd, final IServiceCallback callback,
      IProgressMonitor monitor) throws CoreException {
    final IProject project = cmd.project;
    if (project == null || !project.isAccessible() || CTIProjectCoreUtils.getManagedProject(project) == null) {
      error(callback, ProjectCoreMessages.projectImporter_error_noProject, project == null ? "" : project.getName());
      return;
    }
    if (callback != null) {
      callback.handleEvent(100, project.getName());
    }
    ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
      @Override
      public void run(IProgressMonitor m) throws CoreException {
        m.beginTask(NLS.bind(ProjectCoreMessages.projectModifier_task_modifyingProject, project.getName()), 10);
        apply(cmd, callback, m);
        CTIProjectCoreUtils.saveBuildInfo(project);
        CCSProjectSettings.INSTANCE.setCCSVersionTag(project, CCSProjectSettings.getHostVersionTag());
        m.done();
      }
    }, ResourcesPlugin.getWorkspace().getRuleFactory().modifyRule(project), 0,
        monitor == null ? new NullProgressMonitor() : monitor);
  }

  /** Applies the command to the project without saving (used by the project creator too). */
  void apply(CCSProjectModificationCommand cmd, IServiceCallback callback, IProgressMonitor monitor) throws CoreException {
    IProject project = cmd.project;
    IManagedProject mp = CTIProjectCoreUtils.getManagedProject(project);
    if (mp == null) {
      return;
    }
    try {
      for (IConfiguration cfg : mp.getConfigurations()) {
        IToolChain toolChain = cfg.getToolChain();
        enableTool(cfg, ToolKind.SYSCONFIG.find(toolChain), cmd.enableSysConfigTool);
        enableTool(cfg, ToolKind.HEX.find(toolChain), cmd.enableHexTool);
        enableTool(cfg, ToolKind.OBJCOPY.find(toolChain), cmd.enableObjcopyTool);
        enableTool(cfg, ToolKind.OPTISHARE.find(toolChain), cmd.enableOptiShareTool);
        for (BuildFlags bf : cmd.buildFlags) {
          if (!bf.appliesTo(cfg)) {
            continue;
          }
          applyFlags(project, cfg, bf.tool, bf.flags, callback);
        }
        cfg.setRebuildState(true);
      }
      if (cmd.template != null) {
        applyTemplate(project, cmd.template, callback, monitor);
      }
    } catch (BuildException e) {
      status(callback, new Status(IStatus.ERROR, ProjectCorePlugin.PLUGIN_ID, e.getMessage(), e));
    }
  }

  private static void enableTool(IConfiguration cfg, ITool tool, boolean enable) throws BuildException {
    if (!enable || tool == null) {
      return;
    }
    IOption option = CTIProjectCoreUtils.getToolEnableOption(tool);
    if (option != null && !CTIProjectCoreUtils.isToolEnabled(tool)) {
      ManagedBuildManager.setOption(cfg, tool, option, true);
    }
  }

  static void applyFlags(IProject project, IConfiguration cfg, ToolKind kind, String flags, IServiceCallback callback)
      throws BuildException {
    ITool tool = kind.find(cfg.getToolChain());
    if (tool == null) {
      warning(callback, ProjectCoreMessages.projectModifier_warning_noTool, project.getName(), cfg.getName(),
          kind.name().toLowerCase());
      return;
    }
    List<String> unmatched = CTIProjectCoreUtils.applyBuildFlags(tool, flags);
    if (!unmatched.isEmpty()) {
      warning(callback, ProjectCoreMessages.projectModifier_warning_unknownFlags, tool.getName(), project.getName(),
          cfg.getName(), String.join(" ", unmatched));
    }
  }

  /** Copies the template's files (keeping files already there), sets its build options and files to open. */
  static void applyTemplate(IProject project, ProjectTemplateReference template, IServiceCallback callback,
      IProgressMonitor monitor) throws CoreException {
    Map<IPath, URL> files = template.getFiles();
    if (files != null) {
      for (Map.Entry<IPath, URL> e : files.entrySet()) {
        IFile file = project.getFile(e.getKey());
        if (file.exists()) {
          continue;
        }
        createFolders(file.getParent(), monitor);
        try (InputStream in = e.getValue().openStream()) {
          file.create(in, IResource.FORCE, monitor);
        } catch (java.io.IOException x) {
          warning(callback, ProjectCoreMessages.projectCreator_warning_fileNotFound, e.getValue(), project.getName());
        }
      }
    }
    Map<String, String> options = template.getBuildOptions();
    IManagedProject mp = CTIProjectCoreUtils.getManagedProject(project);
    if (options != null && mp != null) {
      try {
        for (IConfiguration cfg : mp.getConfigurations()) {
          for (Map.Entry<String, String> e : options.entrySet()) {
            ToolKind kind = ToolKind.fromName(e.getKey());
            if (kind != null) {
              applyFlags(project, cfg, kind, e.getValue(), callback);
            }
          }
        }
      } catch (BuildException x) {
        status(callback, new Status(IStatus.ERROR, ProjectCorePlugin.PLUGIN_ID, x.getMessage(), x));
      }
    }
    Set<IPath> toOpen = template.getFilesToOpen();
    if (toOpen != null && !toOpen.isEmpty()) {
      Set<IPath> all = new LinkedHashSet<IPath>();
      for (IFile f : CCSProjectSettings.getFilesToOpen(project)) {
        all.add(f.getProjectRelativePath());
      }
      all.addAll(toOpen);
      CCSProjectSettings.setFilesToOpen(project, all);
    }
  }

  static void createFolders(IContainer container, IProgressMonitor monitor) throws CoreException {
    if (container instanceof IFolder && !container.exists()) {
      createFolders(container.getParent(), monitor);
      ((IFolder) container).create(IResource.FORCE, true, monitor);
    }
  }
}
