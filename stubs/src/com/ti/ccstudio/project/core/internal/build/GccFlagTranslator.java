// Stand-in helper of the host's build: since this machine's gcc stands in for the target compiler
// and linker, the flags a configuration's compiler and linker options give are translated to gcc's
// (include paths, defines, optimisation, debug, language standard, library paths, libraries, map
// file); target-only flags (and flags gcc does not accept, asked once per flag) are left out and
// listed, so the build can say what it ignored.
package com.ti.ccstudio.project.core.internal.build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Turns a target tool chain's compiler or linker argument list into gcc arguments, returning a
 * Result that separates what gcc gets (flags), what was left out (dropped), and library files to
 * link directly (inputs). compilerFlags and linkerFlags walk the list once; for a split form such
 * as "-I dir", they also consume the next argument. Unknown single-dash flags are tried on gcc
 * itself through run, and the answer is cached per flag in ACCEPTED. Libraries are collected
 * during the walk and resolved only afterwards, because a later search path can still matter: a
 * bare name is looked up in the search path or through gcc -print-file-name (cached in LIBRARIES),
 * and a .a, .so or .o file is kept only if it starts with an archive or ELF header.
 */
final class GccFlagTranslator {

  static final String GCC = "gcc";

  /** The translated flags and the ones left out. */
  static final class Result {
    final List<String> flags = new ArrayList<String>();
    final List<String> dropped = new ArrayList<String>();
    /** Link inputs (library files) found among the flags. */
    final List<String> inputs = new ArrayList<String>();
  }

  private static final Map<String, Boolean> ACCEPTED = new ConcurrentHashMap<String, Boolean>();
  private static final Map<String, Boolean> LIBRARIES = new ConcurrentHashMap<String, Boolean>();

  private GccFlagTranslator() {
  }

  static Result compilerFlags(List<String> in) {
    Result r = new Result();
    for (int i = 0; i < in.size(); i++) {
      String f = in.get(i);
      String v;
      if ((v = value(f, "--include_path=", "-I")) != null) {
        if (v.isEmpty() && i + 1 < in.size()) {
          v = in.get(++i);
        }
        add(r, f, v.isEmpty() ? null : "-I" + v);
      } else if ((v = value(f, "--define=", "-D")) != null) {
        if (v.isEmpty() && i + 1 < in.size()) {
          v = in.get(++i);
        }
        add(r, f, v.isEmpty() ? null : "-D" + v);
      } else if ((v = value(f, "--undefine=", "-U")) != null) {
        if (v.isEmpty() && i + 1 < in.size()) {
          v = in.get(++i);
        }
        add(r, f, v.isEmpty() ? null : "-U" + v);
      } else if ((v = value(f, "--preinclude=")) != null) {
        if (!v.isEmpty()) {
          r.flags.add("-include");
          r.flags.add(v);
        }
      } else if ((v = value(f, "--opt_level=")) != null) {
        add(r, f, optimization(v));
      } else if (f.startsWith("-O")) {
        add(r, f, optimization(f.substring(2)));
      } else if (f.startsWith("--symdebug:")) {
        add(r, f, f.startsWith("--symdebug:none") ? null : "-g");
      } else if (f.equals("-g") || f.startsWith("-gdwarf") || f.equals("-ggdb") || f.matches("-g[0-3]")) {
        r.flags.add(f.matches("-g[0-3]") ? f : "-g");
      } else if (f.startsWith("--c") && standard(f) != null) {
        r.flags.add(standard(f));
      } else if (f.equals("--emit_warnings_as_errors") || f.equals("-pdew")) {
        r.flags.add("-Werror");
      } else if (f.equals("--no_warnings")) {
        r.flags.add("-w");
      } else if (f.equals("--strict_ansi") || f.equals("-ps")) {
        r.flags.add("-pedantic");
      } else if (f.equals("-c") || f.equals("-S") || f.equals("-E")) {
        // the build decides what is produced
      } else if (f.equals("-o") || f.equals("-MF") || f.equals("-MT")) {
        i++;
      } else if (f.startsWith("--") || !f.startsWith("-")) {
        r.dropped.add(f);
      } else {
        add(r, f, accepts(f) ? f : null);
      }
    }
    return r;
  }

  /** Linker flags; libraries named by the flags are checked against this machine. */
  static Result linkerFlags(List<String> in, IPath buildDirectory) {
    Result r = new Result();
    List<String> searchPath = new ArrayList<String>();
    List<String> libraries = new ArrayList<String>();
    for (int i = 0; i < in.size(); i++) {
      String f = in.get(i);
      String v;
      if ((v = value(f, "--search_path=", "-L")) != null || f.equals("-i")
          || (f.startsWith("-i") && !f.startsWith("-include"))) {
        if (v == null) {
          v = f.substring(2);
        }
        if (v.isEmpty() && i + 1 < in.size()) {
          v = in.get(++i);
        }
        if (!v.isEmpty()) {
          searchPath.add(v);
          r.flags.add("-L" + v);
        }
      } else if ((v = value(f, "--library=", "-l")) != null) {
        if (v.isEmpty() && i + 1 < in.size()) {
          v = in.get(++i);
        }
        if (!v.isEmpty()) {
          libraries.add(v);
        }
      } else if ((v = value(f, "--map_file=")) != null
          || (f.startsWith("-m") && f.length() > 2 && f.indexOf('.') > 0 && f.indexOf('=') < 0)) {
        if (v == null) {
          v = f.substring(2);
        }
        r.flags.add("-Wl,-Map=" + absolute(v, buildDirectory));
      } else if (f.equals("-m") && i + 1 < in.size()) {
        r.flags.add("-Wl,-Map=" + absolute(in.get(++i), buildDirectory));
      } else if (f.equals("-o") || f.equals("-T") || f.equals("-e") || f.equals("-u")) {
        r.dropped.add(f + (i + 1 < in.size() ? " " + in.get(i + 1) : ""));
        i++;
      } else if (f.startsWith("-Wl,--defsym,") && f.indexOf('=') < 0) {
        r.flags.add(f + "=1"); // a linker symbol defined without a value is 1, as with -D
      } else if (f.startsWith("-Wl,")) {
        if (f.startsWith("-Wl,-T") || f.contains(",-T") || f.contains("--script")) {
          r.dropped.add(f); // the target's linker script
        } else {
          r.flags.add(f);
        }
      } else if (f.equals("-nostartfiles") || f.equals("-nostdlib") || f.startsWith("--specs=")
          || f.startsWith("-T") || f.startsWith("-z") || f.startsWith("--")) {
        r.dropped.add(f);
      } else if (!f.startsWith("-")) {
        libraries.add(f);
      } else {
        add(r, f, accepts(f) ? f : null);
      }
    }
    for (String lib : libraries) {
      String resolved = library(lib, searchPath, buildDirectory);
      if (resolved == null) {
        r.dropped.add(lib);
      } else if (resolved.startsWith("-l")) {
        r.flags.add(resolved);
      } else {
        r.inputs.add(resolved);
      }
    }
    return r;
  }

  /** A library of this machine: "-lname", an existing host library file, or null (a target library). */
  private static String library(String lib, List<String> searchPath, IPath buildDirectory) {
    String name = lib.startsWith("\"") && lib.endsWith("\"") && lib.length() > 1 ? lib.substring(1, lib.length() - 1) : lib;
    String lower = name.toLowerCase(Locale.ROOT);
    boolean isFile = name.contains("/") || name.contains("\\") || lower.endsWith(".a") || lower.endsWith(".so")
        || lower.endsWith(".o") || lower.endsWith(".lib") || lower.endsWith(".obj");
    if (!isFile) {
      return hostLibrary(name, searchPath) ? "-l" + name : null;
    }
    if (!(lower.endsWith(".a") || lower.endsWith(".so") || lower.endsWith(".o"))) {
      return null; // the target tool chain's own library or object format
    }
    List<File> candidates = new ArrayList<File>();
    File file = new File(name);
    if (file.isAbsolute()) {
      candidates.add(file);
    } else {
      candidates.add(buildDirectory.append(name).toFile());
      for (String dir : searchPath) {
        candidates.add(absolute(dir, buildDirectory).append(name).toFile());
      }
    }
    for (File c : candidates) {
      if (c.isFile()) {
        return isHostLinkable(c) ? c.getAbsolutePath() : null;
      }
    }
    return null;
  }

  /** An archive ("!<arch>") or ELF file: something the host linker reads (anything else is the target's). */
  private static boolean isHostLinkable(File f) {
    byte[] head = new byte[8];
    try (InputStream in = new java.io.FileInputStream(f)) {
      int n = in.readNBytes(head, 0, head.length);
      String s = new String(head, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
      return s.startsWith("!<arch>") || s.startsWith("\u007fELF");
    } catch (java.io.IOException e) {
      return false;
    }
  }

  private static boolean hostLibrary(String name, List<String> searchPath) {
    for (String dir : searchPath) {
      if (new File(dir, "lib" + name + ".a").isFile() || new File(dir, "lib" + name + ".so").isFile()) {
        return true;
      }
    }
    return LIBRARIES.computeIfAbsent(name, n -> {
      for (String candidate : new String[] {"lib" + n + ".so", "lib" + n + ".a"}) {
        String out = run(GCC, "-print-file-name=" + candidate).trim();
        if (!out.isEmpty() && !out.equals(candidate) && new File(out).isFile()) {
          return true;
        }
      }
      return false;
    });
  }

  /** True if gcc accepts the flag (asked once per flag). */
  static boolean accepts(String flag) {
    return ACCEPTED.computeIfAbsent(flag, f -> {
      String out = run(GCC, f, "-fsyntax-only", "-x", "c", "/dev/null");
      return out != null && !out.startsWith("exit ") && !out.contains("unrecognized")
          && !out.contains("error") && !out.contains("ignored");
    });
  }

  /** Runs a short process; its output, or "exit N: output" when it failed. */
  static String run(String... command) {
    try {
      ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
      pb.environment().put("LC_ALL", "C");
      Process p = pb.start();
      p.getOutputStream().close();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = p.getInputStream()) {
        in.transferTo(bytes);
      }
      if (!p.waitFor(30, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        return "exit -1: timeout";
      }
      String out = bytes.toString();
      return p.exitValue() == 0 ? out : "exit " + p.exitValue() + ": " + out;
    } catch (Exception e) {
      return "exit -1: " + e.getMessage();
    }
  }

  private static void add(Result r, String original, String translated) {
    if (translated == null) {
      r.dropped.add(original);
    } else {
      r.flags.add(translated);
    }
  }

  /** The rest of the flag after the first matching prefix ("--opt=v" also for the prefix "--opt"), or null. */
  private static String value(String f, String... prefixes) {
    for (String p : prefixes) {
      if (f.startsWith(p)) {
        String rest = f.substring(p.length());
        if (!p.endsWith("=") && p.startsWith("--") && !rest.isEmpty()) {
          if (!rest.startsWith("=")) {
            continue;
          }
          rest = rest.substring(1);
        }
        return rest;
      }
    }
    return null;
  }

  private static String optimization(String level) {
    String l = level.trim().toLowerCase(Locale.ROOT);
    switch (l) {
      case "off":
      case "0":
        return "-O0";
      case "1":
      case "2":
      case "3":
        return "-O" + l;
      case "4":
      case "fast":
        return "-O3";
      case "":
        return "-O1";
      case "s":
      case "z":
      case "g":
        return "-O" + l;
      default:
        return null;
    }
  }

  private static String standard(String f) {
    switch (f) {
      case "--c89":
        return "-std=c89";
      case "--c99":
        return "-std=c99";
      case "--c11":
        return "-std=c11";
      case "--c++03":
        return "-std=c++03";
      case "--c++11":
        return "-std=c++11";
      case "--c++14":
        return "-std=c++14";
      case "--c++17":
        return "-std=c++17";
      default:
        return null;
    }
  }

  private static IPath absolute(String path, IPath base) {
    IPath p = Path.fromOSString(path);
    return p.isAbsolute() ? p : base.append(p);
  }
}
