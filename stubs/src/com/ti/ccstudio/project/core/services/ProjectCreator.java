/*
 * Stand-in for the host's project creator. createCCSProject makes one project of the host's kind
 * from a creation command (filled in by the New Project wizard, taken from a project spec, or
 * built by callers): the workspace project, the managed-build model of the project type for the
 * device's ISA family, the tool chain and the output type (ManagedBuildManager.createBuildInfo),
 * the host nature, each configuration's settings and the options they imply (through
 * CCSConfigurationInitializer), the device's linker command file and files to copy, the
 * command's own files, the template's files and build options, the build flags and tools the
 * command asks for, the connection with the project's target configuration file, a system file
 * for a system project, and the files to open.
 */
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.ACPUProperties;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.initializer.CCSConfigurationInitializer;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettingsWriter;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.internal.settings.AConfigurationSettings.ConfigurationReference;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ProjectCreator extends ProjectModifier {

  public static final ProjectCreator INSTANCE = new ProjectCreator();

  private static final String[] DEFAULT_CONFIGURATIONS = { "Debug", "Release" };

  /** One file (or folder) a command adds to the new project. */
  public static class FileEntry {
    public final URI location;
    public final IPath targetDirectory;
    public final boolean link;
    public final boolean createVirtualFolders;
    public final String newName;
    public boolean openOnCreation;

    public FileEntry(URI location, IPath targetDirectory, boolean link, boolean createVirtualFolders, String newName) {
      this.location = location;
      this.targetDirectory = targetDirectory;
      this.link = link;
      this.createVirtualFolders = createVirtualFolders;
      this.newName = newName;
    }
  }

  /** What project to create. Fields left null get the device's defaults in validate. */
  public static class CCSProjectCreationCommand extends ProjectModifier.CCSProjectModificationCommand {

    public String name;
    /** The project location; null for the default location in the workspace. */
    public IPath location;
    public Device device;
    /** The devices the command may be used for (null: any). */
    public Collection<Device> deviceRange;
    public SystemSetupReader.Cpu deviceCore;
    public Version toolVersion;
    public ICommonTypes.ToolChain toolChain;
    public OutputTypeReference outputType;
    public ICommonTypes.Endianness endianness;
    public ICommonTypes.OutputFormat outputFormat;
    public SystemSetupWriter.SetupItem connection;
    /** 4: output type locked, 8: device locked, 0x20: template locked (for the wizard). */
    public int wizardFlags;
    public String templateId;
    public Set<String> configurationNames;
    public Set<ProductReference> products;
    /** "project" or "project/configuration" whose products the new project inherits. */
    public String inheritProductsFrom;
    /** Project name -> configuration name ("@active" for the active one). */
    public Map<String, String> dependencies = new LinkedHashMap<String, String>();
    public File projectSpecFile;

    private String linkerCommandFile;
    private boolean linkerCommandFileModified;
    private String runtimeSupportLibrary;
    private boolean runtimeSupportLibraryModified;
    private Map<String, String> pathVariables = new LinkedHashMap<String, String>();
    private List<FileEntry> files = new ArrayList<FileEntry>();
    private Map<String, Object> data;
    private List<ProjectSpecParser.ProjectSpec> otherSpecProjects = new ArrayList<ProjectSpecParser.ProjectSpec>();
    private boolean specApplied;
    private IStatus validationResult;

    public CCSProjectCreationCommand(String name, Device device) {
      super(null);
      this.name = name;
      this.device = device;
    }

    /** A command for the projects of a project spec. */
    public CCSProjectCreationCommand(File projectSpecFile) {
      this(projectSpecFile, null, null);
    }

    /** A command for a project spec, under another name and/or for another device (null: the spec's). */
    public CCSProjectCreationCommand(File projectSpecFile, String name, Device device) {
      this(name, device);
      this.projectSpecFile = projectSpecFile;
    }

    /** Takes the values of initializer arguments (device, compiler, output, connection ...). */
    public void setData(Map<String, Object> data) {
      this.data = data == null ? null : new LinkedHashMap<String, Object>(data);
      if (data == null) {
        return;
      }
      if (CCSInitializerCommand.getDevice(data) != null) {
        device = CCSInitializerCommand.getDevice(data);
      }
      if (CCSInitializerCommand.getDeviceCore(data) != null) {
        deviceCore = CCSInitializerCommand.getDeviceCore(data);
      }
      if (CCSInitializerCommand.getCodegenToolVersion(data) != null) {
        toolVersion = CCSInitializerCommand.getCodegenToolVersion(data);
      }
      if (CCSInitializerCommand.getToolChain(data) != null) {
        toolChain = CCSInitializerCommand.getToolChain(data);
      }
      if (CCSInitializerCommand.getOutputType(data) != null) {
        outputType = CCSInitializerCommand.getOutputType(data);
      }
      if (CCSInitializerCommand.getEndianness(data) != null) {
        endianness = CCSInitializerCommand.getEndianness(data);
      }
      if (CCSInitializerCommand.getOutputFormat(data) != null) {
        outputFormat = CCSInitializerCommand.getOutputFormat(data);
      }
      if (CCSInitializerCommand.getConnection(data) != null) {
        connection = CCSInitializerCommand.getConnection(data);
      }
      if (CCSInitializerCommand.getLinkerCommandFile(data) != null) {
        setLinkerCommandFile(CCSInitializerCommand.getLinkerCommandFile(data), true);
      }
      if (CCSInitializerCommand.getRuntimeSupportLibrary(data) != null) {
        setRuntimeSupportLibrary(CCSInitializerCommand.getRuntimeSupportLibrary(data), true);
      }
      if (CCSInitializerCommand.getProducts(data) != null) {
        products = new LinkedHashSet<ProductReference>(CCSInitializerCommand.getProducts(data));
      }
    }

    /** The linker command file (a path as text, "" for none), or null for the device's default. */
    public String getLinkerCommandFile() {
      return linkerCommandFile;
    }

    public void setLinkerCommandFile(IPath path, boolean userModified) {
      linkerCommandFile = path == null ? null : path.isEmpty() ? "" : path.toString();
      linkerCommandFileModified = userModified;
    }

    public boolean isLinkerCommandFileUserModified() {
      return linkerCommandFileModified;
    }

    /** The runtime support library (a path as text, "" for none), or null for the default. */
    public String getRuntimeSupportLibrary() {
      return runtimeSupportLibrary;
    }

    public void setRuntimeSupportLibrary(IPath path, boolean userModified) {
      runtimeSupportLibrary = path == null ? null : path.isEmpty() ? "" : path.toString();
      runtimeSupportLibraryModified = userModified;
    }

    public boolean isRuntimeSupportLibraryUserModified() {
      return runtimeSupportLibraryModified;
    }

    /** Defines a project path variable (overwrite: replace a variable of that name). */
    public void definePathVariable(String name, String value, boolean overwrite) {
      if (overwrite || !pathVariables.containsKey(name)) {
        pathVariables.put(name, value);
      }
    }

    public Map<String, String> getPathVariables() {
      return new LinkedHashMap<String, String>(pathVariables);
    }

    /** Links a file or folder into the target directory (null: the project root). */
    public void linkFile(URI location, IPath targetDirectory, String newName) {
      files.add(new FileEntry(location, targetDirectory, true, false, newName));
    }

    /** Links a file, creating the folders of the target directory as virtual folders if asked. */
    public void linkFile(URI location, IPath targetDirectory, boolean createVirtualFolders, String newName) {
      files.add(new FileEntry(location, targetDirectory, true, createVirtualFolders, newName));
    }

    /** Copies a file or folder into the target directory (null: the project root). */
    public void copyFile(URI location, IPath targetDirectory, String newName) {
      files.add(new FileEntry(location, targetDirectory, false, false, newName));
    }

    public List<FileEntry> getFiles() {
      return new ArrayList<FileEntry>(files);
    }

    /** The initializer arguments the command's values make. */
    public Map<String, Object> toArguments() {
      Map<String, Object> args = data == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(data);
      Map<String, Object> own = CCSInitializerCommand.createArguments(outputType, device, deviceCore, toolVersion, products);
      args.putAll(own);
      CCSInitializerCommand.setToolChain(toolChain, args);
      if (endianness != null) {
        CCSInitializerCommand.setEndianness(endianness, args);
      }
      if (outputFormat != null) {
        CCSInitializerCommand.setOutputFormat(outputFormat, args);
      }
      if (connection != null) {
        CCSInitializerCommand.setConnection(connection, args);
      }
      if (linkerCommandFile != null) {
        CCSInitializerCommand.setLinkerCommandFile(CTIProjectCoreUtils.asPath(linkerCommandFile), args);
      }
      if (runtimeSupportLibrary != null) {
        CCSInitializerCommand.setRuntimeSupportLibrary(CTIProjectCoreUtils.asPath(runtimeSupportLibrary), args);
      }
      return args;
    }

    /** Forgets the result of the last validate (after a change of the command). */
    public void purgeValidationResult() {
      validationResult = null;
    }

    /** A copy of the command that has not been validated yet. */
    public CCSProjectCreationCommand newUnvalidatedClone() {
      try {
        CCSProjectCreationCommand copy = (CCSProjectCreationCommand) clone();
        copy.purgeValidationResult();
        return copy;
      } catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      CCSProjectCreationCommand copy = (CCSProjectCreationCommand) super.clone();
      copy.deviceRange = deviceRange == null ? null : new ArrayList<Device>(deviceRange);
      copy.configurationNames = configurationNames == null ? null : new LinkedHashSet<String>(configurationNames);
      copy.products = products == null ? null : new LinkedHashSet<ProductReference>(products);
      copy.dependencies = new LinkedHashMap<String, String>(dependencies);
      copy.pathVariables = new LinkedHashMap<String, String>(pathVariables);
      copy.files = new ArrayList<FileEntry>(files);
      copy.data = data == null ? null : new LinkedHashMap<String, Object>(data);
      copy.otherSpecProjects = new ArrayList<ProjectSpecParser.ProjectSpec>(otherSpecProjects);
      return copy;
    }

    /**
     * Reads the project spec (once), fills in the device's defaults for what is not set, and
     * checks the command. The result is kept until purgeValidationResult; problems also go to the
     * callback (if any).
     */
    public IStatus validate(IServiceCallback callback) {
      if (validationResult != null) {
        return validationResult;
      }
      MultiStatus result = new MultiStatus(ProjectCorePlugin.PLUGIN_ID, 0, "", null);
      if (projectSpecFile != null && !specApplied) {
        readSpec(result);
      }
      String projectName = name == null ? "" : name.trim();
      if (projectName.isEmpty()) {
        result.add(error(ProjectCoreMessages.projectCreator_error_noName));
      } else if (!ResourcesPlugin.getWorkspace().validateName(projectName, IResource.PROJECT).isOK()) {
        result.add(error(NLS.bind(ProjectCoreMessages.projectCreator_error_invalidName, projectName)));
      } else if (ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).exists()) {
        result.add(error(NLS.bind(ProjectCoreMessages.projectCreator_error_projectExists, projectName)));
      }
      if (device == null) {
        result.add(error(NLS.bind(ProjectCoreMessages.projectCreator_error_noDevice, projectName)));
      } else {
        fillDefaults(result);
      }
      if (configurationNames == null || configurationNames.isEmpty()) {
        configurationNames = new LinkedHashSet<String>(Arrays.asList(DEFAULT_CONFIGURATIONS));
      }
      if (callback != null) {
        for (IStatus s : result.getChildren()) {
          callback.handleStatus(s);
        }
      }
      validationResult = result.isOK() ? Status.OK_STATUS : result;
      return validationResult;
    }

    private void fillDefaults(MultiStatus result) {
      if (toolChain == null) {
        toolChain = toolVersion != null && toolVersion.toolChain != null ? toolVersion.toolChain : device.getDefaultToolChain();
      }
      if (toolVersion == null) {
        Version v = CodegenToolDiscoveryManager.INSTANCE.getHighestSupportedToolVersion(device, toolChain);
        if (v == null || v == Version.ZERO) {
          result.add(new Status(IStatus.WARNING, ProjectCorePlugin.PLUGIN_ID,
              NLS.bind(ProjectCoreMessages.projectCreator_warning_noCompiler, device.getName(), name)));
        } else {
          toolVersion = v;
        }
      }
      if (toolChain == null && toolVersion != null) {
        toolChain = toolVersion.toolChain;
      }
      if (template == null && templateId != null) {
        template = findTemplate(templateId, this);
        if (template == null) {
          result.add(new Status(IStatus.WARNING, ProjectCorePlugin.PLUGIN_ID,
              NLS.bind(ProjectCoreMessages.projectCreator_warning_templateNotFound, templateId, name)));
        }
      }
      if (template != null && template.getOutputType() != null) {
        outputType = template.getOutputType().createReference();
      }
      if (outputType == null) {
        outputType = OutputType.DEFAULT.createReference();
      }
      if (endianness == null) {
        endianness = device.getDefaultEndianness();
      }
      if (outputFormat == null) {
        outputFormat = device.getDefaultOutputFormat();
      }
      if (outputFormat != null && !ProjectCoreUtils.supportsOutputFormat(device.getISAFamily(), toolVersion, outputFormat)) {
        outputFormat = ICommonTypes.OutputFormat.ELF;
      }
      OutputType type = outputType.getReference();
      boolean executable = type == null || type.isSubTypeOf(OutputType.EXECUTABLE);
      if (linkerCommandFile == null && executable) {
        IPath cmd = device.getDefaultLinkerCommandFile(ProjectAttributes.createFrom(toArguments()));
        if (cmd != null) {
          linkerCommandFile = cmd.toString();
        }
      }
      if (runtimeSupportLibrary == null && executable) {
        IPath rts = device.getDefaultRuntimeSupportLibrary(ProjectAttributes.createFrom(toArguments()),
            ProjectCoreUtils.supportsAutoRts(device.getISAFamily(), toolVersion));
        if (rts != null) {
          runtimeSupportLibrary = rts.toString();
        }
      }
    }

    private void readSpec(MultiStatus result) {
      specApplied = true;
      ProjectSpecParser.ProjectSpecDescriptor spec;
      try {
        spec = new ProjectSpecParser(projectSpecFile).parseOrThrow();
      } catch (Exception e) {
        result.add(error(NLS.bind(ProjectCoreMessages.projectCreator_error_specNotReadable, projectSpecFile,
            e.getMessage())));
        return;
      }
      ProjectSpecParser.ProjectSpec first = spec.projects.get(0);
      if (device != null && !first.isApplicableTo(device)) {
        result.add(error(NLS.bind(ProjectCoreMessages.projectCreator_error_specNotApplicable, projectSpecFile,
            device.getName())));
        return;
      }
      ProjectCreator.applySpec(this, first, projectSpecFile.getAbsoluteFile().getParentFile());
      otherSpecProjects.addAll(spec.projects.subList(1, spec.projects.size()));
    }

    private static IStatus error(String message) {
      return new Status(IStatus.ERROR, ProjectCorePlugin.PLUGIN_ID, message);
    }
  }

  /** Fills a command with what a spec's project gives, where the command has nothing yet. */
  static void applySpec(CCSProjectCreationCommand cmd, ProjectSpecParser.ProjectSpec spec, File baseDir) {
    if (cmd.name == null || cmd.name.trim().isEmpty()) {
      cmd.name = spec.name;
    }
    if (cmd.device == null && spec.get("device") != null) {
      for (String id : spec.get("device").split("\\s*,\\s*")) {
        Device d = id.contains("*") ? null : Device.getInstance(id);
        if (d != null) {
          cmd.device = d;
          break;
        }
      }
    }
    if (cmd.toolChain == null && spec.get("toolChain") != null) {
      cmd.toolChain = ICommonTypes.ToolChain.fromString(spec.get("toolChain").toUpperCase());
    }
    if (cmd.toolVersion == null && spec.get("compilerVersion") != null) {
      Version v = Version.parse(spec.get("compilerVersion"));
      cmd.toolVersion = v == Version.ZERO ? null : v;
    }
    if (cmd.outputType == null && spec.get("outputType") != null) {
      for (OutputType t : OutputType.values()) {
        if (t.getId().equalsIgnoreCase(spec.get("outputType"))) {
          cmd.outputType = t.createReference();
        }
      }
    }
    if (cmd.outputFormat == null && spec.get("outputFormat") != null) {
      for (ICommonTypes.OutputFormat f : ICommonTypes.OutputFormat.values()) {
        if (f.name().equalsIgnoreCase(spec.get("outputFormat")) || f.toString().equalsIgnoreCase(spec.get("outputFormat"))) {
          cmd.outputFormat = f;
        }
      }
    }
    if (cmd.endianness == null && spec.get("endianness") != null) {
      for (ICommonTypes.Endianness e : ICommonTypes.Endianness.values()) {
        if (e.name().equalsIgnoreCase(spec.get("endianness")) || e.toString().equalsIgnoreCase(spec.get("endianness"))) {
          cmd.endianness = e;
        }
      }
    }
    if (cmd.linkerCommandFile == null && spec.get("linkerCommandFile") != null) {
      IPath p = Path.fromOSString(spec.get("linkerCommandFile"));
      File f = p.isAbsolute() ? p.toFile() : new File(baseDir, spec.get("linkerCommandFile"));
      cmd.linkerCommandFile = f.isFile() ? f.getAbsolutePath() : spec.get("linkerCommandFile");
      cmd.linkerCommandFileModified = true;
    }
    if (cmd.runtimeSupportLibrary == null && spec.get("runtimeSupportLibrary") != null) {
      cmd.runtimeSupportLibrary = spec.get("runtimeSupportLibrary");
      cmd.runtimeSupportLibraryModified = true;
    }
    if (cmd.templateId == null && cmd.template == null && spec.get("template") != null) {
      cmd.templateId = spec.get("template");
    }
    if (cmd.connection == null && spec.get("connection") != null) {
      cmd.connection = SystemSetupWriter.getInstance().findConnection(spec.get("connection"));
    }
    if (cmd.configurationNames == null && spec.get("configurations") != null) {
      cmd.configurationNames = new LinkedHashSet<String>(Arrays.asList(spec.get("configurations").split("\\s*,\\s*")));
    }
    if (cmd.inheritProductsFrom == null) {
      cmd.inheritProductsFrom = spec.get("inheritProductsFrom");
    }
    for (Map.Entry<String, String> e : spec.pathVariables.entrySet()) {
      File f = new File(e.getValue());
      cmd.definePathVariable(e.getKey(), (f.isAbsolute() ? f : new File(baseDir, e.getValue())).getAbsolutePath(), false);
    }
    for (ProjectSpecParser.FileSpec fs : spec.files) {
      File f = resolveSpecPath(fs.path, cmd.pathVariables, baseDir);
      FileEntry entry = new FileEntry(f.toURI(), fs.targetDirectory == null ? null : new Path(fs.targetDirectory),
          fs.link, false, null);
      entry.openOnCreation = fs.openOnCreation;
      cmd.files.add(entry);
    }
    for (String[] bo : spec.buildOptions) {
      ProjectModifier.ToolKind kind = ProjectModifier.ToolKind.fromName(bo[0]);
      cmd.addBuildFlags(kind, bo[1], bo[2] == null ? null : new LinkedHashSet<String>(Arrays.asList(bo[2].split(","))));
    }
    for (String tool : spec.enabledTools) {
      ProjectModifier.ToolKind kind = ProjectModifier.ToolKind.fromName(tool);
      if (kind == ProjectModifier.ToolKind.SYSCONFIG) {
        cmd.enableSysConfigTool = true;
      } else if (kind == ProjectModifier.ToolKind.HEX) {
        cmd.enableHexTool = true;
      } else if (kind == ProjectModifier.ToolKind.OBJCOPY) {
        cmd.enableObjcopyTool = true;
      } else if (kind == ProjectModifier.ToolKind.OPTISHARE) {
        cmd.enableOptiShareTool = true;
      }
    }
    if (cmd.products == null && !spec.products.isEmpty()) {
      cmd.products = new LinkedHashSet<ProductReference>();
      for (Map.Entry<String, String> e : spec.products.entrySet()) {
        Version v = e.getValue() == null || e.getValue().isEmpty() ? null : Version.parse(e.getValue());
        cmd.products.add(new ProductReference(e.getKey(), v == Version.ZERO ? null : v));
      }
    }
    cmd.dependencies.putAll(spec.dependencies);
  }

  private static File resolveSpecPath(String path, Map<String, String> variables, File baseDir) {
    String p = path;
    for (Map.Entry<String, String> v : variables.entrySet()) {
      p = p.replace("${" + v.getKey() + "}", v.getValue());
    }
    File f = new File(p);
    return f.isAbsolute() ? f : new File(baseDir, p);
  }

  /** The template of the id applicable to the command's device and compiler, or null. */
  static ProjectTemplateReference findTemplate(String templateId, CCSProjectCreationCommand cmd) {
    ProjectAttributes attrs = ProjectAttributes.createFrom(cmd.toArguments());
    ProjectTemplateCollection templates = CommonProjectCorePlugin.getDefault().getProjectTemplates(attrs, false, false);
    Object found = templates == null ? null : templates.findTemplate(templateId);
    if (found instanceof ProjectTemplateReference) {
      return (ProjectTemplateReference) found;
    }
    if (found instanceof IProjectTemplate) {
      return new ProjectTemplateReference((IProjectTemplate) found, attrs);
    }
    return null;
  }

  protected ProjectCreator() {
  }

  /** As createCCSProject(cmd, null, monitor): problems are thrown as a CoreException. */
  public IProject createCCSProject(CCSProjectCreationCommand cmd, IProgressMonitor monitor) throws CoreException {
    return createCCSProject(cmd, null, monitor);
  }

  /**
   * Creates the project the command describes (and the other projects of its project spec).
   * Problems go to the callback; without one an error is thrown. Returns the project, or null
   * when it could not be created.
   */
  public IProject createCCSProject(final CCSProjectCreationCommand cmd, final IServiceCallback callback,
      IProgressMonitor monitor) throws CoreException {
    IStatus validation = cmd.validate(callback);
    if (validation.getSeverity() == IStatus.ERROR) {
      if (callback == null) {
        throw new CoreException(validation);
      }
      return null;
    }
    if (callback == null && validation.getSeverity() == IStatus.WARNING) {
      ProjectCorePlugin.log(validation);
    }
    final IProject[] created = new IProject[1];
    final IWorkspace workspace = ResourcesPlugin.getWorkspace();
    workspace.run(new IWorkspaceRunnable() {
      @Override
      public void run(IProgressMonitor m) throws CoreException {
        SubMonitor sub = SubMonitor.convert(m, NLS.bind(ProjectCoreMessages.projectCreator_task_creatingProject, cmd.name),
            10 + 10 * cmd.otherSpecProjects.size());
        created[0] = create(cmd, callback, sub.split(10));
        for (ProjectSpecParser.ProjectSpec other : cmd.otherSpecProjects) {
          CCSProjectCreationCommand otherCmd = new CCSProjectCreationCommand(other.name, null);
          applySpec(otherCmd, other, cmd.projectSpecFile.getAbsoluteFile().getParentFile());
          if (otherCmd.device == null) {
            otherCmd.device = cmd.device;
          }
          if (otherCmd.connection == null) {
            otherCmd.connection = cmd.connection;
          }
          if (otherCmd.validate(callback).getSeverity() != IStatus.ERROR) {
            create(otherCmd, callback, sub.split(10));
          }
        }
      }
    }, workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor == null ? new NullProgressMonitor() : monitor);
    if (created[0] != null) {
      ProjectStateMonitor.INSTANCE.fireProjectCreated(created[0]);
    }
    return created[0];
  }

  private IProject create(CCSProjectCreationCommand cmd, IServiceCallback callback, IProgressMonitor monitor)
      throws CoreException {
    SubMonitor sub = SubMonitor.convert(monitor, 10);
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IProject project = workspace.getRoot().getProject(cmd.name.trim());
    cmd.project = project;
    if (callback != null) {
      callback.handleEvent(100, project.getName());
    }
    OutputType type = cmd.outputType.getReference() == null ? OutputType.DEFAULT : cmd.outputType.getReference();
    String typeId = cmd.toolChain == null ? null
        : ManagedBuildManager.findProjectTypeId(cmd.device.getISAFamily().getName(), cmd.toolChain.name(), type.getId());
    boolean system = type.isSubTypeOf(OutputType.SYSTEM);
    if (typeId == null && !system) {
      error(callback, ProjectCoreMessages.projectCreator_error_noBuildDefinitions, cmd.device.getISAFamily().getName(),
          cmd.toolChain, type.getName());
      return null;
    }

    IProjectDescription description = workspace.newProjectDescription(project.getName());
    IPath defaultLocation = workspace.getRoot().getLocation().append(project.getName());
    if (cmd.location != null && !cmd.location.isEmpty() && !cmd.location.equals(defaultLocation)) {
      description.setLocation(cmd.location);
    }
    IPath location = description.getLocation() != null ? description.getLocation() : defaultLocation;
    boolean locationExisted = location.toFile().exists();
    project.create(description, sub.split(1));
    project.open(sub.split(1));
    boolean done = false;
    try {
      for (Map.Entry<String, String> v : cmd.pathVariables.entrySet()) {
        project.getPathVariableManager().setURIValue(v.getKey(), new File(v.getValue()).toURI());
      }
      if (typeId != null) {
        ManagedBuildManager.createBuildInfo(project, typeId,
            cmd.configurationNames.toArray(new String[cmd.configurationNames.size()]));
      }
      addNature(project, ProjectCoreUtils.CCS_NATURE_ID, sub.split(1));

      initializeConfigurations(cmd, project);
      sub.worked(1);
      copyDeviceFiles(cmd, project, callback, sub.split(1));
      addFiles(cmd, project, callback, sub.split(1));
      if (cmd.template != null) {
        applyTemplate(project, cmd.template, callback, sub.split(1));
      }
      ProjectModifier.CCSProjectModificationCommand modification = new ProjectModifier.CCSProjectModificationCommand(project);
      modification.buildFlags = cmd.getBuildFlags();
      modification.enableSysConfigTool = cmd.enableSysConfigTool;
      modification.enableHexTool = cmd.enableHexTool;
      modification.enableObjcopyTool = cmd.enableObjcopyTool;
      modification.enableOptiShareTool = cmd.enableOptiShareTool;
      apply(modification, callback, sub.split(1));

      CCSProjectSettings.INSTANCE.setCCSVersionTag(project, CCSProjectSettings.getCurrentCCSVersion());
      if (cmd.connection != null) {
        CCSProjectSettings.setConnection(project, cmd.connection.fileName);
      }
      if (!system || cmd.connection != null) {
        CCSProjectSettings.writeTargetConfiguration(project, cmd.device, cmd.deviceCore, cmd.connection, sub.split(1));
      }
      if (system && !SystemProjectSettings.findSystemFile(project).exists()) {
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("system"));
        SystemProjectSettings.findSystemFile(project).create(new java.io.ByteArrayInputStream(
            SystemProjectSettingsWriter.serialize(doc).getBytes(java.nio.charset.StandardCharsets.UTF_8)),
            IResource.FORCE, sub.split(1));
      }
      Set<IPath> toOpen = new LinkedHashSet<IPath>();
      for (IFile f : CCSProjectSettings.getFilesToOpen(project)) {
        toOpen.add(f.getProjectRelativePath());
      }
      for (FileEntry e : cmd.files) {
        if (e.openOnCreation) {
          toOpen.add(targetPath(e));
        }
      }
      CCSProjectSettings.setFilesToOpen(project, toOpen);
      if (typeId != null) {
        ManagedBuildManager.saveBuildInfo(project, true);
      }
      done = true;
      return project;
    } catch (CoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CoreException(new Status(IStatus.ERROR, ProjectCorePlugin.PLUGIN_ID, e.getMessage(), e));
    } finally {
      if (!done) {
        // a half-made project is taken away again (with its files only if its folder is new)
        try {
          project.delete(!locationExisted, true, null);
        } catch (CoreException x) {
          ProjectCorePlugin.log(x);
        }
      }
    }
  }

  private static void initializeConfigurations(CCSProjectCreationCommand cmd, IProject project) throws CoreException {
    IManagedProject mp = CTIProjectCoreUtils.getManagedProject(project);
    if (mp == null) {
      return;
    }
    Map<String, Object> args = cmd.toArguments();
    for (IConfiguration cfg : mp.getConfigurations()) {
      if (new CCSConfigurationInitializer(cfg).initialize(args) == null) {
        throw new CoreException(new Status(IStatus.ERROR, ProjectCorePlugin.PLUGIN_ID,
            "Configuration " + cfg.getName() + " of project " + project.getName() + " could not be initialised"));
      }
      AConfigurationSettings settings = CTIProjectCoreUtils.getConfigurationSettings(cfg);
      if (cmd.inheritProductsFrom != null) {
        settings.setInheritedProductsSource(cmd.inheritProductsFrom);
      }
      if (!cmd.dependencies.isEmpty()) {
        Map<IProject, ConfigurationReference> deps = settings.getDependencies();
        for (Map.Entry<String, String> d : cmd.dependencies.entrySet()) {
          IProject dep = ResourcesPlugin.getWorkspace().getRoot().getProject(d.getKey());
          IConfiguration depCfg = "@active".equals(d.getValue()) ? null
              : CTIProjectCoreUtils.findBuildConfigurationByName(d.getValue(), dep);
          deps.put(dep, depCfg == null ? ConfigurationReference.ACTIVE : new ConfigurationReference(depCfg));
        }
        settings.setDependencies(deps);
      }
    }
  }

  /** Copies the device's files-to-copy into the project root (the linker command file is put by the initializer). */
  private static void copyDeviceFiles(CCSProjectCreationCommand cmd, IProject project, IServiceCallback callback,
      IProgressMonitor monitor) throws CoreException {
    IConfiguration cfg = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
    ProjectAttributes attrs = cfg != null ? ProjectAttributes.createFrom(cfg) : ProjectAttributes.createFrom(cmd.toArguments());
    Set<ACPUProperties.FileToCopyDirective> directives = cmd.device.getFilesToCopyDirective(attrs);
    if (directives == null) {
      return;
    }
    File base = cfg == null ? null : CCSConfigurationInitializer.linkerCommandFileDirectory(cfg, cmd.device);
    for (ACPUProperties.FileToCopyDirective d : directives) {
      if (d.path == null) {
        continue;
      }
      IPath resolved = attrs == null ? d.path : attrs.resolveMacros(d.path);
      File source = resolved.isAbsolute() || base == null ? resolved.toFile() : new File(base, resolved.toOSString());
      if (!source.isFile()) {
        warning(callback, ProjectCoreMessages.projectCreator_warning_fileNotFound, source, project.getName());
        continue;
      }
      IFile file = project.getFile(source.getName());
      if (!file.exists()) {
        try (InputStream in = new java.io.FileInputStream(source)) {
          file.create(in, IResource.FORCE, monitor);
        } catch (java.io.IOException e) {
          warning(callback, ProjectCoreMessages.projectCreator_warning_fileNotFound, source, project.getName());
        }
      }
    }
  }

  private static IPath targetPath(FileEntry e) {
    String fileName = e.newName != null ? e.newName : new Path(e.location.getPath()).lastSegment();
    return (e.targetDirectory == null ? Path.EMPTY : e.targetDirectory).append(fileName == null ? "" : fileName);
  }

  /** Copies or links the command's files and folders into the project. */
  private static void addFiles(CCSProjectCreationCommand cmd, IProject project, IServiceCallback callback,
      IProgressMonitor monitor) throws CoreException {
    for (FileEntry e : cmd.files) {
      IPath target = targetPath(e);
      if (target.isEmpty()) {
        continue;
      }
      IContainer parent = e.targetDirectory == null || e.targetDirectory.isEmpty() ? project
          : project.getFolder(e.targetDirectory);
      createFolders(parent, e.createVirtualFolders, monitor);
      if (e.link) {
        URI resolved = project.getPathVariableManager().resolveURI(e.location);
        boolean folder = resolved != null && "file".equals(resolved.getScheme()) && new File(resolved).isDirectory();
        if (folder) {
          IFolder f = project.getFolder(target);
          if (!f.exists()) {
            f.createLink(e.location, IResource.ALLOW_MISSING_LOCAL, monitor);
          }
        } else {
          IFile f = project.getFile(target);
          if (!f.exists()) {
            f.createLink(e.location, IResource.ALLOW_MISSING_LOCAL, monitor);
          }
        }
        continue;
      }
      IFileStore source = EFS.getStore(e.location);
      if (!source.fetchInfo().exists()) {
        warning(callback, ProjectCoreMessages.projectCreator_warning_fileNotFound, e.location, project.getName());
        continue;
      }
      IResource targetResource = source.fetchInfo().isDirectory() ? project.getFolder(target) : project.getFile(target);
      if (targetResource.exists()) {
        continue;
      }
      IFileStore destination = EFS.getStore(targetResource.getLocationURI());
      source.copy(destination, EFS.NONE, monitor);
      makeFilesWriteable(destination);
      targetResource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
    }
  }

  private static void createFolders(IContainer container, boolean virtual, IProgressMonitor monitor) throws CoreException {
    if (container instanceof IFolder && !container.exists()) {
      createFolders(container.getParent(), virtual, monitor);
      ((IFolder) container).create(virtual ? IResource.VIRTUAL : IResource.FORCE, true, monitor);
    }
  }

  static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
    IProjectDescription description = project.getDescription();
    List<String> natures = new ArrayList<String>(Arrays.asList(description.getNatureIds()));
    if (!natures.contains(natureId)) {
      natures.add(natureId);
      description.setNatureIds(natures.toArray(new String[natures.size()]));
      project.setDescription(description, monitor);
    }
  }
}
