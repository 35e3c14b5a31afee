// Stand-in for CDT's build console: one console of org.eclipse.ui.console per project ("CDT Build
// Console [project]"), shown and cleared when output for the project starts.
package org.eclipse.cdt.internal.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class BuildConsole implements IConsole {
  public static final String NAME = "CDT Build Console";

  private static final Map<String, MessageConsole> consoles = new HashMap<String, MessageConsole>();

  private MessageConsole console;
  private ConsoleOutputStream out;
  private ConsoleOutputStream info;
  private ConsoleOutputStream err;

  private static synchronized MessageConsole consoleFor(IProject project) {
    String name = project == null ? NAME : NAME + " [" + project.getName() + "]";
    MessageConsole c = consoles.get(name);
    if (c == null) {
      c = new MessageConsole(name, null);
      consoles.put(name, c);
      ConsolePlugin.getDefault().getConsoleManager().addConsoles(new org.eclipse.ui.console.IConsole[] { c });
    }
    return c;
  }

  @Override
  public synchronized void start(IProject project) {
    console = consoleFor(project);
    // Clears on every start, where CDT clears the build console before a build only while its
    // preference to always clear the console is set.
    console.clearConsole();
    MessageConsoleStream o = console.newMessageStream();
    MessageConsoleStream i = console.newMessageStream();
    MessageConsoleStream e = console.newMessageStream();
    if (PlatformUI.isWorkbenchRunning()) {
      Display d = PlatformUI.getWorkbench().getDisplay();
      d.asyncExec(() -> {
        // The info and error colours are fixed here, where CDT takes them from its build console
        // colour preferences.
        i.setColor(d.getSystemColor(SWT.COLOR_DARK_BLUE));
        e.setColor(d.getSystemColor(SWT.COLOR_RED));
      });
    }
    out = new ConsoleOutputStream(o);
    info = new ConsoleOutputStream(i);
    err = new ConsoleOutputStream(e);
    IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
    if (PlatformUI.isWorkbenchRunning()) {
      // shown in turn with what the build later queues for the UI thread (the manager's delayed
      // show would come after the end of a short build and hide the views shown then)
      MessageConsole shown = console;
      PlatformUI.getWorkbench().getDisplay().asyncExec(() -> show(shown));
    } else {
      manager.showConsoleView(console);
    }
  }

  private static void show(MessageConsole console) {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    IWorkbenchPage page = window == null ? null : window.getActivePage();
    try {
      if (page != null) {
        IConsoleView view = (IConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
        page.bringToTop(view);
        view.display(console);
      }
    } catch (PartInitException e) {
      ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
    }
  }

  private void ensureStarted() {
    if (console == null) {
      start(null);
    }
  }

  /** The console of the last start (null before). */
  public synchronized MessageConsole getConsole() {
    return console;
  }

  @Override
  public synchronized ConsoleOutputStream getOutputStream() {
    ensureStarted();
    return out;
  }

  @Override
  public synchronized ConsoleOutputStream getInfoStream() {
    ensureStarted();
    return info;
  }

  @Override
  public synchronized ConsoleOutputStream getErrorStream() {
    ensureStarted();
    return err;
  }
}
