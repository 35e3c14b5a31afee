// Stand-in helper of the host's build: the build's output on the CDT build console (the console of
// CCorePlugin, which the build-file actions write to as well); the standard output without a workbench.
package com.ti.ccstudio.project.core.internal.build;

import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;

final class BuildConsole {

  private ConsoleOutputStream out;
  private ConsoleOutputStream err;

  BuildConsole(IProject project) {
    try {
      IConsole console = CCorePlugin.getDefault().getConsole();
      console.start(project);
      out = console.getOutputStream();
      err = console.getErrorStream();
    } catch (Throwable e) {
      // no console (no workbench): the output goes to the standard output, as a headless build's
      out = err = new ConsoleOutputStream(System.out);
    }
  }

  void println(String line) {
    write(out, line + "\n");
  }

  void error(String line) {
    write(err != null ? err : out, line + "\n");
  }

  /** Process output as it came (stdout and stderr merged). */
  void raw(String text, boolean failed) {
    if (text != null && !text.isEmpty()) {
      write(failed && err != null ? err : out, text.endsWith("\n") ? text : text + "\n");
    }
  }

  void close() {
    try {
      if (out != null) {
        out.close();
      }
      if (err != null && err != out) {
        err.close();
      }
    } catch (Exception e) {
      // ignore
    }
  }

  private static synchronized void write(ConsoleOutputStream s, String text) {
    if (s == null) {
      return;
    }
    try {
      s.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      // a console that cannot be written to is left alone
    }
  }
}
