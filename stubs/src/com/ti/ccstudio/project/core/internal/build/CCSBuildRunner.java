// Stand-in for the host's build runner: builds one build configuration of a project with this
// machine's gcc standing in for the target compiler, linker and archiver (objcopy for the hex tool;
// the SysConfig tool's files are computed from the scripts). Sources are the configuration's
// non-excluded C/C++ files; objects, the executable or library, the link-info XML (with a CRC of
// the output) and decorations.xml go to <project>/<configuration>/; gcc's messages become problem
// markers; the output goes to the build console. Dependencies (configuration references) are built
// first; the build-behaviour settings (stop on first error, parallel jobs) are honoured.
package com.ti.ccstudio.project.core.internal.build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class CCSBuildRunner {

  /** The project whose last build was cancelled, or null; reset when that project builds again. */
  public static volatile IProject wasLastBuildCancelled;

  /** Marker type of the build's problems (the compiler's and linker's messages). */
  public static final String PROBLEM_MARKER = "org.eclipse.cdt.core.problem";
  /** Marker attribute: the source whose compile reported the problem ("<link>" for the link step). */
  static final String ATTR_BUILD_SOURCE = "com.ti.ccstudio.project.core.buildSource";
  static final String ATTR_EXTERNAL_LOCATION = "org.eclipse.cdt.core.externalLocation";
  static final String LINK_SOURCE = "<link>";
  static final String DEPENDENCY_SOURCE = "<dependencies>";

  static final String STATE_FILE = ".ccsbuild";
  static final String DECORATIONS_FILE = "decorations.xml";
  static final String CRC_TABLE_NAME = "_ccs_flash_checksum";

  static final String BASE_COMPILER = "com.ti.ccstudio.buildDefinitions.baseCompilerTool";
  static final String BASE_LINKER = "com.ti.ccstudio.buildDefinitions.baseLinkerTool";
  static final String BASE_ARCHIVER = "com.ti.ccstudio.buildDefinitions.baseArchiverTool";
  static final String BASE_HEX = "com.ti.ccstudio.buildDefinitions.baseHexTool";
  static final String BASE_SYSCONFIG = "com.ti.ccstudio.buildDefinitions.baseSysConfigTool";

  private static final String SYSCONFIG_CONTENT_TYPE = "com.ti.common.core.sysConfigScript";
  private static final Set<String> C_EXTENSIONS = new HashSet<String>(Collections.singletonList("c"));
  private static final Set<String> CPP_EXTENSIONS = new HashSet<String>(
      java.util.Arrays.asList("cpp", "cc", "cxx", "c++", "C", "CPP"));
  private static final Set<String> ASM_EXTENSIONS = new HashSet<String>(
      java.util.Arrays.asList("asm", "s", "S", "sa"));

  private static final Pattern DIAGNOSTIC = Pattern.compile(
      "^(.+?):(\\d+):(?:(\\d+):)?\\s+(fatal error|error|warning|note):\\s+(.*)$");
  private static final Pattern LINK_REFERENCE = Pattern.compile("^(.+?):(?:(\\d+)|\\(\\.[^)]*\\)):\\s+(.*)$");
  private static final Pattern LINKER_TOOL = Pattern.compile("^(?:\\S*/)?(?:ld|collect2)(?:\\.\\w+)?:\\s*(.*)$");

  /** The configurations one top-level build has built (each once) and is building (cycle guard). */
  static final class Session {
    final Map<String, Outcome> built = new LinkedHashMap<String, Outcome>();
    final Set<String> building = new HashSet<String>();
    private final Map<IProject, BuildConsole> consoles = new LinkedHashMap<IProject, BuildConsole>();

    /** The project's build console, started (shown and cleared) once per session. */
    BuildConsole console(IProject project) {
      return consoles.computeIfAbsent(project, BuildConsole::new);
    }

    void close() {
      for (BuildConsole c : consoles.values()) {
        c.close();
      }
      consoles.clear();
    }
  }

  /** What a configuration's build produced. */
  static final class Outcome {
    IPath artifact;
    boolean library;
    boolean ok;
  }

  private static final class Source {
    final IFile file; // null for a generated file
    final IPath location;
    final IPath object; // relative to the build directory, or absolute
    final String key;
    final String display;

    Source(IFile file, IPath location, IPath object, String display) {
      this.file = file;
      this.location = location;
      this.object = object;
      this.key = file != null ? file.getProjectRelativePath().toString() : location.toString();
      this.display = display;
    }

    boolean isCpp() {
      return CPP_EXTENSIONS.contains(location.getFileExtension());
    }
  }

  private static final class CompileResult {
    Source source;
    List<String> command;
    String output = "";
    int exit;
    boolean skipped;
  }

  private final IProject project;
  private final IConfiguration cfg;
  private final Session session;
  private final IPath buildDir;
  private final IFolder buildFolder;
  private final Properties state = new Properties();
  private int errorCount;
  private int warningCount;

  private ITool compiler;
  private ITool linker;
  private ITool archiver;
  private ITool hexTool;
  private ITool sysConfigTool;

  CCSBuildRunner(IProject project, IConfiguration cfg, Session session) {
    this.project = project;
    this.cfg = cfg;
    this.session = session;
    this.buildDir = project.getLocation().append(cfg.getName());
    this.buildFolder = project.getFolder(cfg.getName());
  }

  /** Builds the configuration (kind: INCREMENTAL_BUILD or FULL_BUILD); dependencies first. */
  Outcome build(int kind, IProgressMonitor monitor) throws CoreException {
    String key = project.getName() + "/" + cfg.getName();
    Outcome done = session.built.get(key);
    if (done != null) {
      return done;
    }
    Outcome outcome = new Outcome();
    if (!session.building.add(key)) {
      console().error("Dependency cycle: configuration '" + cfg.getName() + "' of project '"
          + project.getName() + "' depends on itself; it is not built again.");
      return outcome;
    }
    try {
      List<Outcome> dependencies = buildDependencies(monitor);
      if (monitor.isCanceled()) {
        return outcome;
      }
      long start = System.currentTimeMillis();
      loadState();
      findTools();
      boolean rebuild = kind == IncrementalProjectBuilder.FULL_BUILD || needsRebuild();
      if (rebuild) {
        deleteOutputs(false);
      }
      console().println("");
      console().println("**** Build of configuration " + cfg.getName() + " for project " + project.getName() + " ****");
      console().println("");
      try {
        ProjectValidator.validate(cfg);
      } catch (CoreException e) {
        console().error("Validation of the configuration failed: " + e.getMessage());
      }
      buildDir.toFile().mkdirs();
      outcome = runTools(dependencies, monitor);
      saveState();
      if (rebuild && outcome.ok) {
        clearRebuildState();
      }
      refreshBuildFolder();
      if (monitor.isCanceled()) {
        console().error("");
        console().error("**** Build of configuration " + cfg.getName() + " for project " + project.getName()
            + " was cancelled ****");
      } else {
        console().println("");
        console().println("**** Build Finished **** (" + errorCount + " errors, " + warningCount + " warnings, "
            + (System.currentTimeMillis() - start) / 1000.0 + " s)");
      }
      return outcome;
    } finally {
      session.building.remove(key);
      session.built.put(key, outcome);
    }
  }

  /** Removes the configuration's build outputs and the project's build problems. */
  void clean(IProgressMonitor monitor) throws CoreException {
    loadState();
    findTools();
    console().println("");
    console().println("**** Clean-only build of configuration " + cfg.getName() + " for project "
        + project.getName() + " ****");
    console().println("");
    deleteOutputs(true);
    project.deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
    refreshBuildFolder();
    console().println("");
    console().println("**** Build Finished ****");
  }

  // ---- dependencies

  private List<Outcome> buildDependencies(IProgressMonitor monitor) throws CoreException {
    List<Outcome> result = new ArrayList<Outcome>();
    deleteSourceMarkers(DEPENDENCY_SOURCE);
    Map<IProject, AConfigurationSettings.ConfigurationReference> deps;
    try {
      deps = CTIProjectCoreUtils.getDependencies(cfg);
    } catch (Exception e) {
      return result;
    }
    if (deps == null) {
      return result;
    }
    for (Map.Entry<IProject, AConfigurationSettings.ConfigurationReference> e : deps.entrySet()) {
      IProject dp = e.getKey();
      if (monitor.isCanceled()) {
        break;
      }
      if (dp == null || !dp.isAccessible()) {
        projectProblem(IMarker.SEVERITY_ERROR, "Referenced project '" + (dp != null ? dp.getName() : "?")
            + "' of configuration '" + cfg.getName() + "' is missing or closed.", DEPENDENCY_SOURCE);
        continue;
      }
      IConfiguration dcfg = e.getValue() != null ? e.getValue().resolve(dp) : null;
      if (dcfg == null) {
        dcfg = CTIProjectCoreUtils.getActiveBuildConfiguration(dp);
      }
      if (dcfg == null) {
        projectProblem(IMarker.SEVERITY_ERROR, "The configuration of referenced project '" + dp.getName()
            + "' cannot be resolved.", DEPENDENCY_SOURCE);
        continue;
      }
      ProjectStateMonitor.INSTANCE.fireProjectBuildPre(dp, IncrementalProjectBuilder.INCREMENTAL_BUILD);
      try {
        Outcome o = new CCSBuildRunner(dp, dcfg, session).build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
        result.add(o);
        if (!o.ok && !monitor.isCanceled()) {
          projectProblem(IMarker.SEVERITY_ERROR, "Referenced project '" + dp.getName() + "' ["
              + dcfg.getName() + "] has build errors.", DEPENDENCY_SOURCE);
        }
      } finally {
        ProjectStateMonitor.INSTANCE.fireProjectBuildPost(dp, IncrementalProjectBuilder.INCREMENTAL_BUILD);
      }
    }
    return result;
  }

  // ---- the tools

  private void findTools() {
    compiler = linker = archiver = hexTool = sysConfigTool = null;
    if (cfg.getToolChain() == null || cfg.getToolChain().getTools() == null) {
      return;
    }
    for (ITool t : cfg.getToolChain().getTools()) {
      if (!isEnabled(t)) {
        continue;
      }
      String id = rootId(t);
      if (BASE_COMPILER.equals(id) && compiler == null) {
        compiler = t;
      } else if (BASE_LINKER.equals(id) && linker == null) {
        linker = t;
      } else if (BASE_ARCHIVER.equals(id) && archiver == null) {
        archiver = t;
      } else if (BASE_HEX.equals(id) && hexTool == null) {
        hexTool = t;
      } else if (BASE_SYSCONFIG.equals(id) && sysConfigTool == null) {
        sysConfigTool = t;
      }
    }
  }

  private Outcome runTools(List<Outcome> dependencies, IProgressMonitor monitor) throws CoreException {
    Outcome outcome = new Outcome();
    outcome.library = linker == null && archiver != null;
    outcome.artifact = artifactLocation();
    if (compiler == null) {
      console().error("Configuration '" + cfg.getName() + "' has no compiler tool; nothing is built.");
      return outcome;
    }
    List<Source> sources = new ArrayList<Source>();
    List<IFile> scripts = new ArrayList<IFile>();
    collectSources(sources, scripts);
    List<String> extraIncludes = new ArrayList<String>();
    if (sysConfigTool != null && !scripts.isEmpty()) {
      runSysConfig(scripts, sources, extraIncludes);
    }
    removeStaleMarkers(sources, scripts);
    if (monitor.isCanceled()) {
      return outcome;
    }
    List<IPath> objects = new ArrayList<IPath>();
    boolean compiled = compile(sources, extraIncludes, objects, monitor);
    if (monitor.isCanceled()) {
      return outcome;
    }
    if (!compiled) {
      console().error("Target not built: errors in the compilation.");
      return outcome;
    }
    if (sources.isEmpty()) {
      console().println("No sources to build in configuration '" + cfg.getName() + "'.");
    }
    boolean ok;
    if (linker != null) {
      boolean cpp = false;
      for (Source s : sources) {
        cpp |= s.isCpp();
      }
      ok = sources.isEmpty() || link(objects, dependencies, outcome.artifact, cpp, monitor);
      if (ok && !sources.isEmpty()) {
        writeLinkInfo(objects, outcome.artifact);
        if (hexTool != null) {
          ok = convertToHex(outcome.artifact);
        }
      }
    } else if (archiver != null) {
      ok = sources.isEmpty() || archive(objects, outcome.artifact);
    } else {
      ok = true;
    }
    if (ok && !sources.isEmpty() && (linker != null || archiver != null)) {
      writeDecorations(outcome.artifact, objects.size());
    }
    outcome.ok = ok && errorCount == 0;
    return outcome;
  }

  private void collectSources(final List<Source> sources, final List<IFile> scripts) throws CoreException {
    final Set<String> configurationFolders = new HashSet<String>();
    if (cfg.getManagedProject() != null && cfg.getManagedProject().getConfigurations() != null) {
      for (IConfiguration c : cfg.getManagedProject().getConfigurations()) {
        configurationFolders.add(c.getName());
      }
    }
    configurationFolders.add(cfg.getName());
    final String objExt = CompilerOutputNameProvider.getOutputExtension(compiler, CTIProjectCoreUtils.getToolChain(cfg));
    final List<String> skipped = new ArrayList<String>();
    project.accept(r -> {
      if (r.getType() == IResource.PROJECT) {
        return true;
      }
      if (r.getName().startsWith(".") || r.isDerived()
          || (r.getType() == IResource.FILE && r.getLocation() == null)) {
        return false;
      }
      if (r.getType() == IResource.FOLDER && r.getParent() == project && configurationFolders.contains(r.getName())) {
        return false;
      }
      if (isExcluded(r)) {
        return false;
      }
      if (r.getType() != IResource.FILE) {
        return true;
      }
      IFile f = (IFile) r;
      String ext = f.getFileExtension();
      if (ext == null) {
        return false;
      }
      if ("syscfg".equals(ext) || isSysConfigScript(f)) {
        scripts.add(f);
      } else if (compiler.buildsFileType(ext)) {
        if (C_EXTENSIONS.contains(ext) || CPP_EXTENSIONS.contains(ext)) {
          sources.add(new Source(f, f.getLocation(),
              CompilerOutputNameProvider.objectPath(f.getProjectRelativePath(), compilerFor(f), cfg, objExt),
              f.getProjectRelativePath().toString()));
        } else if (ASM_EXTENSIONS.contains(ext)) {
          skipped.add(f.getProjectRelativePath().toString());
        }
      }
      return false;
    });
    for (String s : skipped) {
      console().println("Skipped \"" + s + "\": target assembly source (the host compiler does not assemble it).");
    }
  }

  private void runSysConfig(List<IFile> scripts, List<Source> sources, List<String> extraIncludes)
      throws CoreException {
    String objExt = CompilerOutputNameProvider.getOutputExtension(compiler, CTIProjectCoreUtils.getToolChain(cfg));
    extraIncludes.add(buildDir.append(SysConfigOutputNameProvider.OUTPUT_FOLDER).toOSString());
    for (IFile script : scripts) {
      deleteSourceMarkers(script.getProjectRelativePath().toString());
      console().println("Building file: \"" + script.getProjectRelativePath() + "\"");
      console().println("Invoking: " + sysConfigTool.getName());
      for (Map.Entry<IPath, String> e : SysConfigOutputNameProvider.generate(script.getLocation()).entrySet()) {
        IPath out = buildDir.append(e.getKey());
        File f = out.toFile();
        try {
          String existing = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
          if (!e.getValue().equals(existing)) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue().getBytes(StandardCharsets.UTF_8));
            console().println("Generated \"" + e.getKey() + "\"");
          }
          recordOutput(out);
        } catch (IOException x) {
          problem(script, 0, IMarker.SEVERITY_ERROR, "Cannot write " + out.toOSString() + ": " + x.getMessage(),
              script.getProjectRelativePath().toString());
        }
        String ext = out.getFileExtension();
        if (ext != null && (C_EXTENSIONS.contains(ext) || CPP_EXTENSIONS.contains(ext))) {
          sources.add(new Source(null, out, CompilerOutputNameProvider.objectPath(out, compiler, cfg, objExt),
              e.getKey().toString()));
        }
      }
      console().println("Finished building: \"" + script.getProjectRelativePath() + "\"");
      console().println("");
    }
  }

  // ---- compile

  private boolean compile(List<Source> sources, List<String> extraIncludes, List<IPath> objects,
      final IProgressMonitor monitor) throws CoreException {
    Map<ITool, List<String>> flagsByTool = new LinkedHashMap<ITool, List<String>>();
    List<Callable<CompileResult>> jobs = new ArrayList<Callable<CompileResult>>();
    final AtomicBoolean stop = new AtomicBoolean();
    final AtomicBoolean stopOnFirstError = new AtomicBoolean(); // set before the jobs run
    for (final Source s : sources) {
      IPath objAbs = s.object.isAbsolute() ? s.object : buildDir.append(s.object);
      objects.add(objAbs);
      ITool tool = s.file != null ? compilerFor(s.file) : compiler;
      List<String> flags = flagsByTool.get(tool);
      if (flags == null) {
        GccFlagTranslator.Result r = GccFlagTranslator.compilerFlags(ToolFlags.of(tool, cfg));
        flags = r.flags;
        flagsByTool.put(tool, flags);
        if (!r.dropped.isEmpty()) {
          console().println("Compiler flags without a host equivalent (ignored): " + String.join(" ", r.dropped));
        }
      }
      final List<String> command = new ArrayList<String>();
      command.add(s.isCpp() ? "g++" : GccFlagTranslator.GCC);
      command.add("-c");
      command.addAll(flags);
      for (String inc : extraIncludes) {
        command.add("-I" + inc);
      }
      command.add("-MMD");
      command.add("-MP");
      command.add("-MF");
      command.add(objAbs.addFileExtension(CompilerOutputNameProvider.DEPENDENCY_EXTENSION).toOSString());
      command.add("-o");
      command.add(objAbs.toOSString());
      command.add(s.location.toOSString());
      recordOutput(objAbs);
      recordOutput(objAbs.addFileExtension(CompilerOutputNameProvider.DEPENDENCY_EXTENSION));
      if (isUpToDate(objAbs, s, command)) {
        continue;
      }
      deleteSourceMarkers(s.key);
      objAbs.toFile().getParentFile().mkdirs();
      jobs.add(() -> {
        CompileResult r = new CompileResult();
        r.source = s;
        r.command = command;
        if (stop.get() || monitor.isCanceled()) {
          r.skipped = true;
          return r;
        }
        String[] out = new String[1];
        r.exit = execute(command, out, monitor);
        r.output = out[0];
        if (r.exit != 0 && stopOnFirstError.get()) {
          stop.set(true); // at once, so the worker starts no further compile
        }
        return r;
      });
    }
    if (jobs.isEmpty()) {
      if (!sources.isEmpty()) {
        console().println("All objects of configuration '" + cfg.getName() + "' are up to date.");
      }
      return true;
    }
    boolean stopOnError = false;
    int parallel = 1;
    try {
      IBuilder builder = cfg.getBuilder();
      if (builder != null) {
        stopOnError = builder.isStopOnError();
        if (builder.isParallelBuildOn()) {
          parallel = builder.getParallelizationNum() > 0 ? builder.getParallelizationNum()
              : Runtime.getRuntime().availableProcessors();
        }
      }
    } catch (Exception e) {
      // defaults
    }
    stopOnFirstError.set(stopOnError);
    ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(parallel, jobs.size())), runnable -> {
      Thread t = new Thread(runnable, "Host compiler");
      t.setDaemon(true);
      return t;
    });
    CompletionService<CompileResult> cs = new ExecutorCompletionService<CompileResult>(pool);
    boolean failed = false;
    try {
      for (Callable<CompileResult> job : jobs) {
        cs.submit(job);
      }
      for (int i = 0; i < jobs.size(); i++) {
        Future<CompileResult> f = cs.take();
        CompileResult r = f.get();
        if (r.skipped) {
          continue;
        }
        console().println("Building file: \"" + r.source.display + "\"");
        console().println("Invoking: " + compiler.getName() + " (host gcc)");
        console().println(String.join(" ", r.command));
        console().raw(r.output, r.exit != 0);
        int errorsBefore = errorCount;
        reportDiagnostics(r.output, r.source.key);
        if (r.exit != 0) {
          failed = true;
          if (errorCount == errorsBefore) {
            fileProblem(r.source, "Compilation of " + r.source.display + " failed (exit code " + r.exit + ").");
          }
          state.remove("cmd." + r.source.key);
          if (stopOnError) {
            stop.set(true);
          }
        } else {
          state.setProperty("cmd." + r.source.key, hash(r.command));
          console().println("Finished building: \"" + r.source.display + "\"");
        }
        console().println("");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      failed = true;
    } catch (java.util.concurrent.ExecutionException e) {
      throw new CoreException(new Status(IStatus.ERROR, "com.ti.ccstudio.project.core",
          "Compilation failed: " + e.getCause(), e.getCause()));
    } finally {
      pool.shutdownNow();
    }
    if (stop.get()) {
      console().error("Build stopped at the first error (build behaviour: stop on first build error).");
    }
    return !failed;
  }

  /** The per-file compiler when the file has its own tool settings, else the configuration's. */
  private ITool compilerFor(IFile file) {
    try {
      IResourceConfiguration rc = cfg.getResourceConfiguration(file.getFullPath().toString());
      if (rc != null && rc.getTools() != null) {
        for (ITool t : rc.getTools()) {
          if (t.getSuperClass() == compiler || BASE_COMPILER.equals(rootId(t))) {
            return t;
          }
        }
      }
    } catch (Exception e) {
      // the configuration's compiler
    }
    return compiler;
  }

  private boolean isUpToDate(IPath objAbs, Source s, List<String> command) {
    File obj = objAbs.toFile();
    if (!obj.isFile() || !hash(command).equals(state.getProperty("cmd." + s.key))) {
      return false;
    }
    long stamp = obj.lastModified();
    File dep = objAbs.addFileExtension(CompilerOutputNameProvider.DEPENDENCY_EXTENSION).toFile();
    if (!dep.isFile()) {
      return s.location.toFile().lastModified() <= stamp;
    }
    for (String prerequisite : prerequisites(dep)) {
      File p = new File(prerequisite);
      if (!p.isAbsolute()) {
        p = buildDir.append(prerequisite).toFile();
      }
      if (!p.exists() || p.lastModified() > stamp) {
        return false;
      }
    }
    return true;
  }

  /** The prerequisites of the first rule of a make dependency file. */
  private static List<String> prerequisites(File depFile) {
    List<String> result = new ArrayList<String>();
    String text;
    try {
      text = new String(Files.readAllBytes(depFile.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return result;
    }
    text = text.replace("\\\r\n", " ").replace("\\\n", " ");
    String firstRule = text.split("\n", 2)[0];
    int colon = firstRule.indexOf(": ");
    if (colon < 0) {
      return result;
    }
    StringBuilder current = new StringBuilder();
    String rest = firstRule.substring(colon + 2);
    for (int i = 0; i < rest.length(); i++) {
      char c = rest.charAt(i);
      if (c == '\\' && i + 1 < rest.length() && rest.charAt(i + 1) == ' ') {
        current.append(' ');
        i++;
      } else if (Character.isWhitespace(c)) {
        if (current.length() > 0) {
          result.add(current.toString());
          current.setLength(0);
        }
      } else {
        current.append(c);
      }
    }
    if (current.length() > 0) {
      result.add(current.toString());
    }
    return result;
  }

  // ---- link, archive, hex

  private boolean link(List<IPath> objects, List<Outcome> dependencies, IPath artifact, boolean cpp,
      IProgressMonitor monitor) throws CoreException {
    GccFlagTranslator.Result r = GccFlagTranslator.linkerFlags(ToolFlags.of(linker, cfg), buildDir);
    List<String> command = new ArrayList<String>();
    command.add(cpp ? "g++" : GccFlagTranslator.GCC);
    command.add("-o");
    command.add(artifact.toOSString());
    List<File> inputs = new ArrayList<File>();
    for (IPath o : objects) {
      command.add(o.toOSString());
      inputs.add(o.toFile());
    }
    for (Outcome d : dependencies) {
      if (d.library && d.artifact != null && d.artifact.toFile().isFile()) {
        command.add(d.artifact.toOSString());
        inputs.add(d.artifact.toFile());
      }
    }
    for (String in : r.inputs) {
      command.add(in);
      inputs.add(new File(in));
    }
    command.addAll(r.flags);
    for (String f : r.flags) {
      if (f.startsWith("-Wl,-Map=")) {
        recordOutput(Path.fromOSString(f.substring("-Wl,-Map=".length())));
      }
    }
    recordOutput(artifact);
    if (!r.dropped.isEmpty()) {
      console().println("Linker flags and libraries without a host equivalent (ignored): " + String.join(" ", r.dropped));
    }
    try {
      IPath cmdFile = CTIProjectCoreUtils.getLinkerCommandFile(cfg);
      IPath rts = CTIProjectCoreUtils.getRuntimeSupportLibrary(cfg);
      if (cmdFile != null && !cmdFile.isEmpty()) {
        console().println("Linker command file \"" + cmdFile + "\": the target's memory layout, not used by the host link.");
      }
      if (rts != null && !rts.isEmpty()) {
        console().println("Runtime support library \"" + rts + "\": the target's, the host link uses the host's C library.");
      }
    } catch (Exception e) {
      // not known
    }
    if (isOutputUpToDate(artifact, inputs, "link", command)) {
      console().println("'" + artifact.lastSegment() + "' is up to date.");
      return true;
    }
    deleteSourceMarkers(LINK_SOURCE);
    artifact.toFile().getParentFile().mkdirs();
    console().println("Building target: \"" + artifact.lastSegment() + "\"");
    console().println("Invoking: " + linker.getName() + " (host gcc)");
    console().println(String.join(" ", command));
    String[] out = new String[1];
    int exit = execute(command, out, monitor);
    console().raw(out[0], exit != 0);
    int errorsBefore = errorCount;
    reportLinkerMessages(out[0]);
    if (exit != 0) {
      state.remove("link");
      if (errorCount == errorsBefore) {
        projectProblem(IMarker.SEVERITY_ERROR, "Linking " + artifact.lastSegment() + " failed (exit code " + exit + ").",
            LINK_SOURCE);
      }
      return false;
    }
    state.setProperty("link", hash(command));
    console().println("Finished building target: \"" + artifact.lastSegment() + "\"");
    console().println("");
    return true;
  }

  private boolean archive(List<IPath> objects, IPath artifact) throws CoreException {
    List<String> command = new ArrayList<String>();
    command.add("ar");
    command.add("rcs");
    command.add(artifact.toOSString());
    List<File> inputs = new ArrayList<File>();
    for (IPath o : objects) {
      command.add(o.toOSString());
      inputs.add(o.toFile());
    }
    recordOutput(artifact);
    if (isOutputUpToDate(artifact, inputs, "archive", command)) {
      console().println("'" + artifact.lastSegment() + "' is up to date.");
      return true;
    }
    deleteSourceMarkers(LINK_SOURCE);
    artifact.toFile().getParentFile().mkdirs();
    artifact.toFile().delete();
    console().println("Building target: \"" + artifact.lastSegment() + "\"");
    console().println("Invoking: " + archiver.getName() + " (host ar)");
    console().println(String.join(" ", command));
    String[] out = new String[1];
    int exit = execute(command, out, null);
    console().raw(out[0], exit != 0);
    if (exit != 0) {
      state.remove("archive");
      projectProblem(IMarker.SEVERITY_ERROR, "Archiving " + artifact.lastSegment() + " failed: " + out[0].trim(),
          LINK_SOURCE);
      return false;
    }
    state.setProperty("archive", hash(command));
    console().println("Finished building target: \"" + artifact.lastSegment() + "\"");
    console().println("");
    return true;
  }

  private boolean convertToHex(IPath artifact) throws CoreException {
    String name = HexOutputNameProvider.explicitOutputFileName(hexTool);
    if (name == null) {
      name = HexOutputNameProvider.getDefaultOutputFileName(hexTool);
    }
    IPath out = Path.fromOSString(name);
    if (!out.isAbsolute()) {
      out = buildDir.append(out);
    }
    String format = HexOutputNameProvider.getOutputFormat(hexTool);
    boolean tiTxt = "ti_txt".equals(format);
    IPath objcopyOut = tiTxt ? out.addFileExtension("ihex") : out;
    List<String> command = new ArrayList<String>(java.util.Arrays.asList(
        "objcopy", "-O", tiTxt ? "ihex" : format, artifact.toOSString(), objcopyOut.toOSString()));
    recordOutput(out);
    if (isOutputUpToDate(out, Collections.singletonList(artifact.toFile()), "hex", command)) {
      return true;
    }
    console().println("Invoking: " + hexTool.getName() + " (host objcopy)");
    console().println(String.join(" ", command));
    String[] text = new String[1];
    int exit = execute(command, text, null);
    console().raw(text[0], exit != 0);
    if (exit == 0 && tiTxt) {
      try {
        Files.write(out.toFile().toPath(), ihexToTiTxt(objcopyOut.toFile()).getBytes(StandardCharsets.US_ASCII));
      } catch (IOException e) {
        exit = 1;
        text[0] = e.getMessage();
      } finally {
        objcopyOut.toFile().delete();
      }
    }
    if (exit != 0) {
      state.remove("hex");
      projectProblem(IMarker.SEVERITY_ERROR, "Hex conversion of " + artifact.lastSegment() + " failed: "
          + String.valueOf(text[0]).trim(), LINK_SOURCE);
      return false;
    }
    state.setProperty("hex", hash(command));
    console().println("Finished building: \"" + out.lastSegment() + "\"");
    console().println("");
    return true;
  }

  /** TI-TXT from an Intel hex file: "@ADDR" lines before each contiguous block, 16 bytes a line, "q". */
  static String ihexToTiTxt(File ihex) throws IOException {
    TreeMap<Long, Integer> bytes = new TreeMap<Long, Integer>();
    long base = 0;
    for (String line : Files.readAllLines(ihex.toPath(), StandardCharsets.US_ASCII)) {
      line = line.trim();
      if (!line.startsWith(":") || line.length() < 11) {
        continue;
      }
      int count = Integer.parseInt(line.substring(1, 3), 16);
      int offset = Integer.parseInt(line.substring(3, 7), 16);
      int type = Integer.parseInt(line.substring(7, 9), 16);
      if (type == 0) {
        for (int i = 0; i < count; i++) {
          bytes.put(base + offset + i, Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16));
        }
      } else if (type == 2) {
        base = ((long) Integer.parseInt(line.substring(9, 13), 16)) << 4;
      } else if (type == 4) {
        base = ((long) Integer.parseInt(line.substring(9, 13), 16)) << 16;
      } else if (type == 1) {
        break;
      }
    }
    StringBuilder sb = new StringBuilder();
    long next = -1;
    int column = 0;
    for (Map.Entry<Long, Integer> e : bytes.entrySet()) {
      if (e.getKey() != next) {
        if (column > 0) {
          sb.append('\n');
        }
        sb.append('@').append(String.format("%04X", e.getKey())).append('\n');
        column = 0;
      }
      sb.append(column > 0 ? " " : "").append(String.format("%02X", e.getValue()));
      if (++column == 16) {
        sb.append('\n');
        column = 0;
      }
      next = e.getKey() + 1;
    }
    if (column > 0) {
      sb.append('\n');
    }
    sb.append("q\n");
    return sb.toString();
  }

  private boolean isOutputUpToDate(IPath output, List<File> inputs, String stateKey, List<String> command) {
    File out = output.toFile();
    if (!out.isFile() || !hash(command).equals(state.getProperty(stateKey))) {
      return false;
    }
    for (File in : inputs) {
      if (!in.exists() || in.lastModified() > out.lastModified()) {
        return false;
      }
    }
    return true;
  }

  // ---- link info and decorations

  private void writeLinkInfo(List<IPath> objects, IPath artifact) {
    IPath linkInfo = linkInfoLocation();
    File out = artifact.toFile();
    if (linkInfo == null || !out.isFile()) {
      return;
    }
    recordOutput(linkInfo);
    File info = linkInfo.toFile();
    if (info.isFile() && info.lastModified() >= out.lastModified()) {
      return;
    }
    try {
      CRC32 crc = new CRC32();
      crc.update(Files.readAllBytes(out.toPath()));
      StringBuilder sb = new StringBuilder();
      sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      sb.append("<link_info>\n");
      sb.append("   <banner>").append(xml(linker.getName())).append(" (host gcc)</banner>\n");
      sb.append("   <link_time>0x").append(Long.toHexString(out.lastModified() / 1000)).append("</link_time>\n");
      sb.append("   <link_errors>0x0</link_errors>\n");
      sb.append("   <output_file>").append(xml(out.getAbsolutePath())).append("</output_file>\n");
      sb.append("   <input_file_list>\n");
      int id = 1;
      for (IPath o : objects) {
        sb.append("      <input_file id=\"fl-").append(id++).append("\">\n");
        sb.append("         <path>").append(xml(o.removeLastSegments(1).addTrailingSeparator().toOSString())).append("</path>\n");
        sb.append("         <kind>object</kind>\n");
        sb.append("         <file>").append(xml(o.lastSegment())).append("</file>\n");
        sb.append("         <name>").append(xml(o.lastSegment())).append("</name>\n");
        sb.append("      </input_file>\n");
      }
      sb.append("   </input_file_list>\n");
      sb.append("   <mem_crc_table_list>\n");
      sb.append("      <mem_crc_table>\n");
      sb.append("         <name>").append(CRC_TABLE_NAME).append("</name>\n");
      sb.append("         <algorithm>CRC32_PRIME</algorithm>\n");
      sb.append("         <crc_value>").append(String.format("0x%08X", crc.getValue())).append("</crc_value>\n");
      sb.append("      </mem_crc_table>\n");
      sb.append("   </mem_crc_table_list>\n");
      sb.append("</link_info>\n");
      info.getParentFile().mkdirs();
      Files.write(info.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      console().error("Cannot write the link information " + info + ": " + e.getMessage());
    }
  }

  private void writeDecorations(IPath artifact, int objectCount) {
    File out = artifact.toFile();
    if (!out.isFile()) {
      return;
    }
    String label;
    if (archiver != null && linker == null) {
      label = "[" + objectCount + " object files]";
    } else {
      label = sizeLabel(out);
    }
    if (label == null) {
      return;
    }
    String resource = buildDir.isPrefixOf(artifact) ? artifact.makeRelativeTo(buildDir).toString() : artifact.lastSegment();
    IPath decorations = buildDir.append(DECORATIONS_FILE);
    recordOutput(decorations);
    String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<decorations>\n   <decoration resource=\""
        + xml(resource) + "\" label=\"" + xml(label) + "\"/>\n</decorations>\n";
    try {
      File f = decorations.toFile();
      String existing = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
      if (!text.equals(existing)) {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      console().error("Cannot write " + decorations + ": " + e.getMessage());
    }
  }

  /** "[text: N B, data: N B, bss: N B]" from the host's size tool. */
  private static String sizeLabel(File executable) {
    String out = GccFlagTranslator.run("size", "-B", executable.getAbsolutePath());
    if (out == null || out.startsWith("exit ")) {
      return null;
    }
    String[] lines = out.trim().split("\n");
    if (lines.length < 2) {
      return null;
    }
    String[] v = lines[1].trim().split("\\s+");
    if (v.length < 3) {
      return null;
    }
    return "[text: " + v[0] + " B, data: " + v[1] + " B, bss: " + v[2] + " B]";
  }

  // ---- outputs and state

  private IPath artifactLocation() {
    try {
      IPath p = CTIProjectCoreUtils.getBuildArtifactLocation(cfg);
      if (p != null && !p.isEmpty()) {
        return p;
      }
    } catch (Exception e) {
      // default below
    }
    String ext = null;
    try {
      ext = cfg.getArtifactExtension();
    } catch (Exception e) {
      // default below
    }
    if (ext == null || ext.isEmpty()) {
      ext = linker == null && archiver != null ? "lib" : "out";
    }
    return buildDir.append(ToolFlags.artifactBaseName(cfg) + "." + ext);
  }

  private IPath linkInfoLocation() {
    try {
      IPath p = ProjectCoreUtils.getXMLLinkInfoPath(cfg);
      if (p != null && !p.isEmpty()) {
        return p.isAbsolute() ? p : buildDir.append(p);
      }
    } catch (Exception e) {
      // default below
    }
    return buildDir.append(ToolFlags.artifactBaseName(cfg) + "_linkInfo.xml");
  }

  private void recordOutput(IPath output) {
    String rel = buildDir.isPrefixOf(output) ? output.makeRelativeTo(buildDir).toString() : output.toString();
    state.setProperty("output." + rel, "1");
  }

  /** Deletes what the earlier builds produced (and the known outputs of the current sources). */
  private void deleteOutputs(boolean report) {
    Set<File> files = new LinkedHashSet<File>();
    for (String name : state.stringPropertyNames()) {
      if (name.startsWith("output.")) {
        String rel = name.substring("output.".length());
        IPath p = Path.fromPortableString(rel);
        files.add((p.isAbsolute() ? p : buildDir.append(p)).toFile());
      }
    }
    if (linker != null || archiver != null) {
      files.add(artifactLocation().toFile());
    }
    if (linker != null) {
      files.add(linkInfoLocation().toFile());
    }
    files.add(buildDir.append(DECORATIONS_FILE).toFile());
    files.add(buildDir.append(STATE_FILE).toFile());
    for (File f : files) {
      if (f.isFile()) {
        if (report) {
          console().println("Deleting \"" + (buildDir.isPrefixOf(Path.fromOSString(f.getAbsolutePath()))
              ? Path.fromOSString(f.getAbsolutePath()).makeRelativeTo(buildDir).toString() : f.getAbsolutePath()) + "\"");
        }
        f.delete();
      }
    }
    pruneEmptyDirectories(buildDir.toFile(), true);
    state.clear();
  }

  private static boolean pruneEmptyDirectories(File dir, boolean keep) {
    File[] children = dir.listFiles();
    if (children == null) {
      return false;
    }
    boolean empty = true;
    for (File c : children) {
      if (!(c.isDirectory() && pruneEmptyDirectories(c, false))) {
        empty = false;
      }
    }
    return empty && !keep && dir.delete();
  }

  private void loadState() {
    state.clear();
    File f = buildDir.append(STATE_FILE).toFile();
    if (f.isFile()) {
      try (InputStream in = Files.newInputStream(f.toPath())) {
        state.load(in);
      } catch (IOException e) {
        state.clear();
      }
    }
  }

  private void saveState() {
    File f = buildDir.append(STATE_FILE).toFile();
    f.getParentFile().mkdirs();
    try (java.io.OutputStream out = Files.newOutputStream(f.toPath())) {
      state.store(out, "build state of the host build (outputs and commands)");
    } catch (IOException e) {
      // the next build rebuilds
    }
  }

  private void refreshBuildFolder() {
    try {
      if (buildDir.toFile().isDirectory()) {
        buildFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
        if (buildFolder.exists() && !buildFolder.isDerived()) {
          buildFolder.setDerived(true, null);
        }
      } else if (buildFolder.exists()) {
        buildFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
      }
    } catch (CoreException e) {
      console().error("Cannot refresh " + buildFolder.getFullPath() + ": " + e.getMessage());
    }
  }

  private boolean needsRebuild() {
    try {
      return cfg.needsRebuild();
    } catch (Exception e) {
      return false;
    }
  }

  private void clearRebuildState() {
    try {
      cfg.setRebuildState(false);
    } catch (Exception e) {
      // stays marked
    }
  }

  // ---- problems

  private void reportDiagnostics(String output, String sourceKey) throws CoreException {
    if (output == null) {
      return;
    }
    for (String line : output.split("\r?\n")) {
      Matcher m = DIAGNOSTIC.matcher(line);
      if (!m.matches()) {
        continue;
      }
      String kind = m.group(4);
      int severity = kind.endsWith("error") ? IMarker.SEVERITY_ERROR
          : "warning".equals(kind) ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO;
      String message = m.group(5);
      IFile file = findFile(m.group(1));
      if (file != null) {
        problem(file, Integer.parseInt(m.group(2)), severity, message, sourceKey);
      } else {
        IMarker marker = projectProblem(severity, m.group(1) + ":" + m.group(2) + ": " + message, sourceKey);
        marker.setAttribute(ATTR_EXTERNAL_LOCATION, m.group(1));
        marker.setAttribute(IMarker.LINE_NUMBER, Integer.parseInt(m.group(2)));
      }
    }
  }

  private void reportLinkerMessages(String output) throws CoreException {
    if (output == null) {
      return;
    }
    for (String line : output.split("\r?\n")) {
      if (line.contains(": in function") || line.trim().isEmpty()) {
        continue;
      }
      Matcher tool = LINKER_TOOL.matcher(line);
      if (tool.matches()) {
        String message = tool.group(1);
        boolean warning = message.startsWith("warning:");
        if (message.startsWith("error: ld returned")) {
          continue; // the real messages precede it
        }
        projectProblem(warning ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR,
            message.replaceFirst("^(warning|error):\\s*", ""), LINK_SOURCE);
        continue;
      }
      Matcher m = DIAGNOSTIC.matcher(line);
      if (m.matches()) {
        int severity = m.group(4).endsWith("error") ? IMarker.SEVERITY_ERROR
            : "warning".equals(m.group(4)) ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO;
        IFile file = findFile(m.group(1));
        if (file != null) {
          problem(file, Integer.parseInt(m.group(2)), severity, m.group(5), LINK_SOURCE);
        } else {
          projectProblem(severity, m.group(5), LINK_SOURCE);
        }
        continue;
      }
      m = LINK_REFERENCE.matcher(line);
      if (m.matches()) {
        IFile file = findFile(m.group(1));
        if (file == null) {
          file = sourceOfObject(m.group(1));
        }
        int lineNumber = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
        if (file != null) {
          problem(file, lineNumber, IMarker.SEVERITY_ERROR, m.group(3), LINK_SOURCE);
        } else {
          projectProblem(IMarker.SEVERITY_ERROR, m.group(3), LINK_SOURCE);
        }
      }
    }
  }

  /** The project's source file of an object named in a linker message (by base name). */
  private IFile sourceOfObject(String objectName) {
    String base = new Path(objectName).removeFileExtension().lastSegment();
    if (base == null) {
      return null;
    }
    for (String ext : new String[] {"c", "cpp", "cc", "cxx"}) {
      IFile f = findFileByName(base + "." + ext);
      if (f != null) {
        return f;
      }
    }
    return null;
  }

  private IFile findFileByName(final String name) {
    final IFile[] found = new IFile[1];
    try {
      project.accept(r -> {
        if (found[0] != null) {
          return false;
        }
        if (r.getType() == IResource.FILE && r.getName().equals(name) && !r.isDerived()) {
          found[0] = (IFile) r;
        }
        return !(r.getType() == IResource.FOLDER && r.getParent() == project && r.getName().equals(cfg.getName()));
      });
    } catch (CoreException e) {
      return null;
    }
    return found[0];
  }

  private IFile findFile(String path) {
    IPath p = Path.fromOSString(path);
    if (!p.isAbsolute()) {
      p = buildDir.append(p);
    }
    IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(p.toFile().toURI());
    IFile any = null;
    for (IFile f : files) {
      if (f.exists() && f.getProject().equals(project)) {
        return f;
      }
      if (f.exists() && any == null) {
        any = f;
      }
    }
    return any;
  }

  private void problem(IFile file, int line, int severity, String message, String sourceKey) throws CoreException {
    IMarker m = file.createMarker(PROBLEM_MARKER);
    m.setAttribute(IMarker.MESSAGE, message);
    m.setAttribute(IMarker.SEVERITY, severity);
    if (line > 0) {
      m.setAttribute(IMarker.LINE_NUMBER, line);
      m.setAttribute(IMarker.LOCATION, "line " + line);
    }
    m.setAttribute(ATTR_BUILD_SOURCE, sourceKey);
    count(severity);
  }

  private void fileProblem(Source s, String message) throws CoreException {
    if (s.file != null) {
      problem(s.file, 0, IMarker.SEVERITY_ERROR, message, s.key);
    } else {
      projectProblem(IMarker.SEVERITY_ERROR, message, s.key);
    }
  }

  private IMarker projectProblem(int severity, String message, String sourceKey) throws CoreException {
    IMarker m = project.createMarker(PROBLEM_MARKER);
    m.setAttribute(IMarker.MESSAGE, message);
    m.setAttribute(IMarker.SEVERITY, severity);
    m.setAttribute(IMarker.LOCATION, project.getName() + " [" + cfg.getName() + "]");
    m.setAttribute(ATTR_BUILD_SOURCE, sourceKey);
    count(severity);
    return m;
  }

  private void count(int severity) {
    if (severity == IMarker.SEVERITY_ERROR) {
      errorCount++;
    } else if (severity == IMarker.SEVERITY_WARNING) {
      warningCount++;
    }
  }

  /** Deletes the problems reported by the compile of the source (or by the link step). */
  private void deleteSourceMarkers(String sourceKey) throws CoreException {
    for (IMarker m : project.findMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE)) {
      if (sourceKey.equals(m.getAttribute(ATTR_BUILD_SOURCE, null))) {
        m.delete();
      }
    }
  }

  /** Deletes the problems of sources that are no longer built, and the build's project-level ones. */
  private void removeStaleMarkers(List<Source> sources, List<IFile> scripts) throws CoreException {
    Set<String> keys = new HashSet<String>();
    keys.add(LINK_SOURCE);
    keys.add(DEPENDENCY_SOURCE);
    for (Source s : sources) {
      keys.add(s.key);
    }
    for (IFile f : scripts) {
      keys.add(f.getProjectRelativePath().toString());
    }
    for (IMarker m : project.findMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE)) {
      String key = m.getAttribute(ATTR_BUILD_SOURCE, null);
      if (key == null ? m.getResource().equals(project) : !keys.contains(key)) {
        m.delete();
      }
    }
  }

  // ---- helpers

  /** Runs a process in the build directory; returns its exit code, out[0] its output. */
  private int execute(List<String> command, String[] out, IProgressMonitor monitor) {
    try {
      ProcessBuilder pb = new ProcessBuilder(command).directory(buildDir.toFile()).redirectErrorStream(true);
      pb.environment().put("LC_ALL", "C");
      Process p = pb.start();
      p.getOutputStream().close();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Thread reader = new Thread(() -> {
        try (InputStream in = p.getInputStream()) {
          in.transferTo(bytes);
        } catch (IOException e) {
          // the process ended
        }
      }, "Host tool output");
      reader.setDaemon(true);
      reader.start();
      while (!p.waitFor(100, TimeUnit.MILLISECONDS)) {
        if (monitor != null && monitor.isCanceled()) {
          p.destroyForcibly();
          p.waitFor(5, TimeUnit.SECONDS);
          reader.join(1000);
          out[0] = bytes.toString(StandardCharsets.UTF_8) + "\n(cancelled)";
          return -1;
        }
      }
      reader.join(5000);
      out[0] = bytes.toString(StandardCharsets.UTF_8);
      return p.exitValue();
    } catch (IOException e) {
      out[0] = "Cannot run " + command.get(0) + " (the host tool standing in for the target tool): " + e.getMessage();
      return -1;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      out[0] = "interrupted";
      return -1;
    }
  }

  private BuildConsole console() {
    return session.console(project);
  }

  private boolean isExcluded(IResource r) {
    try {
      return CTIProjectCoreUtils.isExcludedFromBuild(r, cfg);
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean isSysConfigScript(IFile f) {
    try {
      return CommonCorePlugin.isFileOfContentType(f.getName(), SYSCONFIG_CONTENT_TYPE);
    } catch (Exception e) {
      return false;
    }
  }

  static boolean isEnabled(ITool tool) {
    try {
      IOption enable = CTIProjectCoreUtils.getToolEnableOption(tool);
      return enable == null || !Boolean.FALSE.equals(enable.getValue());
    } catch (Exception e) {
      return true;
    }
  }

  static String rootId(ITool tool) {
    try {
      ITool root = CTIProjectCoreUtils.getRootSuperClass(tool);
      return root != null ? root.getId() : tool.getId();
    } catch (Exception e) {
      return tool.getId();
    }
  }

  private static String hash(List<String> command) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] d = md.digest(String.join("\u0000", command).getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : d) {
        sb.append(String.format(Locale.ROOT, "%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      return Integer.toHexString(command.hashCode());
    }
  }

  private static String xml(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
