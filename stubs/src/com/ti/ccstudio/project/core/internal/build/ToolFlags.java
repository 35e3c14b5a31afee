// Stand-in helper of the host's build: the command-line flags a build tool's options give (boolean
// command / false command, the selected enumerated value's command, command + value of string and
// list options), with the build macros in the values expanded.
package com.ti.ccstudio.project.core.internal.build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

final class ToolFlags {

  private static final Pattern MACRO = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}");

  private ToolFlags() {
  }

  /** The configuration the tool belongs to, or null. */
  static IConfiguration configurationOf(ITool tool) {
    try {
      return CTIProjectCoreUtils.getConfiguration(tool);
    } catch (Exception e) {
      return null;
    }
  }

  /** The flags the tool's options give, in option order (one entry per process argument). */
  static List<String> of(ITool tool, IConfiguration cfg) {
    List<String> flags = new ArrayList<String>();
    if (tool == null || tool.getOptions() == null) {
      return flags;
    }
    IOption enableOption = null;
    try {
      enableOption = CTIProjectCoreUtils.getToolEnableOption(tool);
    } catch (Exception e) {
      // no enable option
    }
    for (IOption o : tool.getOptions()) {
      if (enableOption != null && (o == enableOption || o.getId().equals(enableOption.getId()))) {
        continue;
      }
      try {
        switch (o.getBasicValueType()) {
          case IOption.BOOLEAN:
            addTokens(flags, o.getBooleanValue() ? o.getCommand() : o.getCommandFalse());
            break;
          case IOption.ENUMERATED:
            String id = o.getStringValue();
            if (id != null && !id.isEmpty()) {
              addTokens(flags, o.getEnumCommand(id));
            }
            break;
          case IOption.STRING:
            addValue(flags, o.getCommand(), o.getStringValue(), o, tool, cfg);
            break;
          default:
            String[] values = o.getStringListValue();
            if (values != null) {
              for (String v : values) {
                addValue(flags, o.getCommand(), v, o, tool, cfg);
              }
            }
        }
      } catch (Exception e) {
        // an option whose value cannot be read gives no flag
      }
    }
    return flags;
  }

  /** The value of the tool's first option whose command starts with one of the prefixes, expanded; or null. */
  static String optionValueByCommand(ITool tool, IConfiguration cfg, String... commandPrefixes) {
    if (tool == null || tool.getOptions() == null) {
      return null;
    }
    for (IOption o : tool.getOptions()) {
      String cmd = o.getCommand();
      if (cmd == null || cmd.trim().isEmpty()) {
        continue;
      }
      for (String prefix : commandPrefixes) {
        if (cmd.trim().startsWith(prefix)) {
          try {
            String v = o.getBasicValueType() == IOption.STRING ? o.getStringValue() : null;
            if (v != null && !unquote(v).trim().isEmpty()) {
              return unquote(expand(v.trim(), o, tool, cfg));
            }
          } catch (Exception e) {
            // not readable
          }
        }
      }
    }
    return null;
  }

  private static void addTokens(List<String> flags, String command) {
    if (command != null && !command.trim().isEmpty()) {
      Collections.addAll(flags, ToolArgumentParser.tokenizeCommandForJavaExec(command));
    }
  }

  private static void addValue(List<String> flags, String command, String value, IOption o,
      ITool tool, IConfiguration cfg) {
    if (value == null || unquote(value).trim().isEmpty()) {
      return;
    }
    String expanded = expand(value.trim(), o, tool, cfg);
    if (command == null || command.trim().isEmpty()) {
      Collections.addAll(flags, ToolArgumentParser.tokenizeCommandForJavaExec(expanded));
    } else if (command.endsWith(" ")) {
      addTokens(flags, command);
      flags.add(unquote(expanded));
    } else {
      flags.add(command.trim() + unquote(expanded));
    }
  }

  static String unquote(String s) {
    if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  /** Expands the build macros of the value: the host's own first, then the basic ones. */
  static String expand(String value, IOption option, ITool tool, IConfiguration cfg) {
    String v = value;
    if (v != null && v.contains("${") && option != null) {
      try {
        String e = CTIProjectCoreUtils.expandMacros(v, option, tool);
        if (e != null) {
          v = e;
        }
      } catch (Throwable t) {
        // fall back to the basic macros
      }
    }
    return expandBasic(v, cfg);
  }

  /** ${ProjName}, ${PROJECT_LOC}, ${PROJECT_ROOT}, ${ConfigName}, ${BuildDirectory}, ${workspace_loc[:path]}, ${env_var:X}. */
  static String expandBasic(String value, IConfiguration cfg) {
    if (value == null || !value.contains("${")) {
      return value;
    }
    IProject project = cfg != null && cfg.getOwner() != null ? cfg.getOwner().getProject() : null;
    Matcher m = MACRO.matcher(value);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String name = m.group(1).trim();
      String arg = m.group(2);
      String replacement = null;
      if (project != null && ("ProjName".equals(name) || "BuildArtifactFileBaseName".equals(name))) {
        replacement = project.getName();
      } else if (project != null && project.getLocation() != null
          && ("PROJECT_LOC".equals(name) || "PROJECT_ROOT".equals(name) || "ProjDirPath".equals(name))) {
        replacement = project.getLocation().toOSString();
      } else if (cfg != null && "ConfigName".equals(name)) {
        replacement = cfg.getName();
      } else if (project != null && project.getLocation() != null && cfg != null
          && ("BuildDirectory".equals(name) || "CWD".equals(name))) {
        replacement = project.getLocation().append(cfg.getName()).toOSString();
      } else if ("workspace_loc".equals(name) || "WorkspaceDirPath".equals(name)) {
        IPath root = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        if (arg == null || arg.isEmpty()) {
          replacement = root.toOSString();
        } else {
          IResource r = ResourcesPlugin.getWorkspace().getRoot().findMember(arg);
          replacement = r != null && r.getLocation() != null ? r.getLocation().toOSString()
              : root.append(arg).toOSString();
        }
      } else if ("env_var".equals(name) && arg != null) {
        replacement = System.getenv(arg);
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** The configuration's artifact base name (macros expanded), the project name by default. */
  static String artifactBaseName(IConfiguration cfg) {
    String name = null;
    try {
      name = cfg.getArtifactName();
    } catch (Exception e) {
      // default below
    }
    name = expandBasic(name, cfg);
    if (name == null || name.trim().isEmpty() || name.contains("${")) {
      name = cfg.getOwner().getProject().getName();
    }
    return new File(name.trim()).getName();
  }
}
