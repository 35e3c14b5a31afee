// Stand-in for the host's SysConfig output-name rules and, since the SysConfig tool itself is not to
// be had, for what it generates: the files are computed from the script. Every module namespace the
// script adds (scripting.addModule("/ti/drivers/GPIO") -> ti_drivers) gives a configuration header
// and source <ns>_config.h/.c in the build directory's syscfg folder, holding the script's module
// instances ($name) as defines; a script adding no module gives syscfg_config.h. The script's
// references are the files it loads (system.getScript("...") or require("...")).
package com.ti.ccstudio.project.core.internal.build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ti.common.project.core.internal.build.IXManagedOutputNameProvider;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class SysConfigOutputNameProvider implements IXManagedOutputNameProvider {

  /** Folder of the generated files, relative to the configuration's build directory. */
  public static final String OUTPUT_FOLDER = "syscfg";

  private static final Pattern MODULE = Pattern.compile("addModule\\(\\s*[\"']([^\"']+)[\"']");
  private static final Pattern MODULE_VAR = Pattern.compile(
      "(?:const|let|var)\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*(?:[\\w$]+\\.)*addModule\\(\\s*[\"']([^\"']+)[\"']");
  private static final Pattern INSTANCE_VAR = Pattern.compile(
      "(?:const|let|var)\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*([A-Za-z_$][\\w$]*)\\.addInstance\\(");
  private static final Pattern INSTANCE_NAME = Pattern.compile(
      "([A-Za-z_$][\\w$]*)\\.\\$name\\s*=\\s*[\"']([^\"']+)[\"']");
  private static final Pattern REFERENCE = Pattern.compile(
      "(?:system\\.getScript|require)\\(\\s*[\"']([^\"']+)[\"']");

  public SysConfigOutputNameProvider() {
  }

  @Override
  public IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames) {
    Set<IPath> result = new LinkedHashSet<IPath>();
    for (IPath script : primaryInputNames) {
      result.addAll(generate(resolve(tool, script)).keySet());
    }
    return result.toArray(new IPath[result.size()]);
  }

  @Override
  public IPath[] getAllOutputNames(ITool tool, IPath[] primaryInputNames, int buildKind) {
    return getOutputNames(tool, primaryInputNames);
  }

  /** The files the scripts reference (absolute; relative references count from the script's folder). */
  public IPath[] getReferencedNames(ITool tool, IPath[] primaryInputNames) {
    Set<IPath> result = new LinkedHashSet<IPath>();
    for (IPath input : primaryInputNames) {
      IPath script = resolve(tool, input);
      String text = read(script);
      Matcher m = REFERENCE.matcher(text);
      while (m.find()) {
        String ref = m.group(1);
        if (ref.startsWith("/ti/") || ref.isEmpty()) {
          continue; // a module of the tool's own library, not a file
        }
        IPath p = Path.fromOSString(ref);
        if (!p.isAbsolute()) {
          p = script.removeLastSegments(1).append(p);
        }
        result.add(p);
      }
    }
    return result.toArray(new IPath[result.size()]);
  }

  /** A script's location: project-relative inputs count from the tool's project. */
  private static IPath resolve(ITool tool, IPath script) {
    if (script == null || script.isAbsolute() || tool == null) {
      return script;
    }
    IConfiguration cfg = ToolFlags.configurationOf(tool);
    if (cfg == null || cfg.getOwner() == null || cfg.getOwner().getProject().getLocation() == null) {
      return script;
    }
    return cfg.getOwner().getProject().getLocation().append(script);
  }

  /** The generated files for the script: name (relative to the build directory) to content. */
  static Map<IPath, String> generate(IPath script) {
    String text = read(script);
    Map<String, String> moduleByVar = new LinkedHashMap<String, String>();
    Set<String> modules = new LinkedHashSet<String>();
    Matcher m = MODULE.matcher(text);
    while (m.find()) {
      modules.add(m.group(1));
    }
    m = MODULE_VAR.matcher(text);
    while (m.find()) {
      moduleByVar.put(m.group(1), m.group(2));
    }
    Map<String, String> moduleByInstance = new LinkedHashMap<String, String>();
    m = INSTANCE_VAR.matcher(text);
    while (m.find()) {
      String module = moduleByVar.get(m.group(2));
      if (module != null) {
        moduleByInstance.put(m.group(1), module);
      }
    }
    Map<String, String> nameByInstance = new LinkedHashMap<String, String>();
    m = INSTANCE_NAME.matcher(text);
    while (m.find()) {
      nameByInstance.put(m.group(1), m.group(2));
    }

    // namespace -> module -> instance names
    Map<String, Map<String, List<String>>> namespaces = new LinkedHashMap<String, Map<String, List<String>>>();
    for (String module : modules) {
      namespaces.computeIfAbsent(namespace(module), k -> new LinkedHashMap<String, List<String>>())
          .computeIfAbsent(module, k -> new ArrayList<String>());
    }
    for (Map.Entry<String, String> e : moduleByInstance.entrySet()) {
      List<String> names = namespaces.computeIfAbsent(namespace(e.getValue()),
          k -> new LinkedHashMap<String, List<String>>()).computeIfAbsent(e.getValue(), k -> new ArrayList<String>());
      String name = nameByInstance.get(e.getKey());
      names.add(identifier(name != null ? name : "CONFIG_" + lastSegment(e.getValue()) + "_" + names.size()));
    }

    Map<IPath, String> files = new LinkedHashMap<IPath, String>();
    String scriptName = script.lastSegment();
    if (namespaces.isEmpty()) {
      files.put(new Path(OUTPUT_FOLDER).append("syscfg_config.h"),
          header("syscfg", scriptName, new LinkedHashMap<String, List<String>>(), false));
      return files;
    }
    for (Map.Entry<String, Map<String, List<String>>> ns : namespaces.entrySet()) {
      files.put(new Path(OUTPUT_FOLDER).append(ns.getKey() + "_config.h"),
          header(ns.getKey(), scriptName, ns.getValue(), true));
      files.put(new Path(OUTPUT_FOLDER).append(ns.getKey() + "_config.c"),
          source(ns.getKey(), scriptName, ns.getValue()));
    }
    return files;
  }

  private static String header(String ns, String scriptName, Map<String, List<String>> modules, boolean withInit) {
    String guard = ns.toUpperCase(Locale.ROOT) + "_CONFIG_H_";
    StringBuilder sb = new StringBuilder();
    sb.append("/*\n * ").append(ns).append("_config.h: generated from ").append(scriptName)
        .append(" by the SysConfig tool. Do not edit.\n */\n");
    sb.append("#ifndef ").append(guard).append('\n').append("#define ").append(guard).append("\n\n");
    for (Map.Entry<String, List<String>> module : modules.entrySet()) {
      String mod = lastSegment(module.getKey());
      sb.append("/* ").append(module.getKey()).append(": ").append(module.getValue().size())
          .append(" instance(s) */\n");
      sb.append("#define CONFIG_").append(mod).append("_COUNT ").append(module.getValue().size()).append('\n');
      int index = 0;
      for (String name : module.getValue()) {
        sb.append("#define ").append(name).append(' ').append(index++).append('\n');
      }
      sb.append('\n');
    }
    if (withInit) {
      sb.append("void ").append(ns).append("_config_init(void);\n\n");
    }
    sb.append("#endif /* ").append(guard).append(" */\n");
    return sb.toString();
  }

  private static String source(String ns, String scriptName, Map<String, List<String>> modules) {
    StringBuilder sb = new StringBuilder();
    sb.append("/*\n * ").append(ns).append("_config.c: generated from ").append(scriptName)
        .append(" by the SysConfig tool. Do not edit.\n */\n");
    sb.append("#include \"").append(ns).append("_config.h\"\n\n");
    int count = 0;
    for (List<String> names : modules.values()) {
      count += names.size();
    }
    sb.append("const unsigned int ").append(ns).append("_config_instanceCount = ").append(count).append(";\n\n");
    sb.append("void ").append(ns).append("_config_init(void)\n{\n}\n");
    return sb.toString();
  }

  private static String namespace(String module) {
    List<String> segments = new ArrayList<String>();
    for (String s : module.split("/")) {
      if (!s.isEmpty()) {
        segments.add(s);
      }
    }
    String ns = segments.isEmpty() ? "syscfg"
        : segments.size() == 1 ? segments.get(0) : segments.get(0) + "_" + segments.get(1);
    return identifier(ns).toLowerCase(Locale.ROOT);
  }

  private static String lastSegment(String module) {
    String[] s = module.split("/");
    return identifier(s.length == 0 ? module : s[s.length - 1]).toUpperCase(Locale.ROOT);
  }

  private static String identifier(String s) {
    String id = s.replaceAll("[^A-Za-z0-9_]", "_");
    return id.isEmpty() || Character.isDigit(id.charAt(0)) ? "_" + id : id;
  }

  private static String read(IPath script) {
    if (script == null) {
      return "";
    }
    File f = script.toFile();
    try {
      return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    } catch (IOException e) {
      return "";
    }
  }
}
