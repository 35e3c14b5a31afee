package com.ti.ccstudio.project.ui.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.internal.properties.GeneralSettingsPage;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.core.ICommonTypes.ToolChain;

/** Helpers the tests share: projects made by the stand-in's creator, UI calls, waiting, dialogs and widgets. */
public final class TestSupport {

  private TestSupport() {
  }

  /** A project of the device (id as in the devices data, e.g. "MSP430.MSP430F1000"), made as the host's creator makes it. */
  public static IProject createProject(String name, String deviceId, ToolChain toolChain, String templateId)
      throws CoreException {
    ProjectCreator.CCSProjectCreationCommand cmd =
        new ProjectCreator.CCSProjectCreationCommand(name, Device.getInstance(deviceId));
    cmd.toolChain = toolChain;
    cmd.templateId = templateId;
    IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, null);
    waitForJobs();
    return project;
  }

  public static IFile writeFile(IProject project, String path, String content) throws CoreException {
    IFile file = project.getFile(path);
    for (IResource parent = file.getParent(); parent instanceof IFolder && !parent.exists(); parent = parent.getParent()) {
      createFolders((IFolder) parent);
    }
    ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    if (file.exists()) {
      file.setContents(in, true, false, null);
    } else {
      file.create(in, true, null);
    }
    return file;
  }

  private static void createFolders(IFolder folder) throws CoreException {
    if (folder.getParent() instanceof IFolder && !folder.getParent().exists()) {
      createFolders((IFolder) folder.getParent());
    }
    folder.create(true, true, null);
  }

  /** Runs on the UI thread and returns its result; exceptions come back wrapped. */
  public static <T> T ui(Callable<T> call) {
    Object[] result = new Object[2];
    Display.getDefault().syncExec(() -> {
      try {
        result[0] = call.call();
      } catch (Throwable t) {
        result[1] = t;
      }
    });
    if (result[1] != null) {
      throw new RuntimeException((Throwable) result[1]);
    }
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }

  /** Waits (at most a minute) until no job runs or waits, letting the UI thread work meanwhile. */
  public static void waitForJobs() {
    long end = System.currentTimeMillis() + 60000;
    for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
      Display.getDefault().syncExec(() -> {
        while (Display.getDefault().readAndDispatch()) {
          // drain
        }
      });
      if (Job.getJobManager().isIdle()) {
        quiet++;
      } else {
        quiet = 0;
      }
      sleep(100);
    }
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** A test step that may throw. */
  public interface Step {
    void run() throws Exception;
  }

  /** The statuses the platform logged while the step ran (from any thread). */
  public static List<IStatus> loggedDuring(Step step) throws Exception {
    List<IStatus> logged = new CopyOnWriteArrayList<>();
    ILogListener log = (status, plugin) -> logged.add(status);
    Platform.addLogListener(log);
    try {
      step.run();
    } finally {
      Platform.removeLogListener(log);
    }
    return logged;
  }

  /** The errors the platform logged while the step ran (from any thread). */
  public static List<IStatus> errorsLoggedDuring(Step step) throws Exception {
    List<IStatus> errors = new ArrayList<>();
    for (IStatus status : loggedDuring(step)) {
      if (status.matches(IStatus.ERROR)) {
        errors.add(status);
      }
    }
    return errors;
  }

  public static void deleteAllProjects() throws CoreException {
    for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      p.delete(true, true, null);
    }
    waitForJobs();
  }

  /** Switches the workspace's auto-build on or off; returns whether it was on. */
  public static boolean setAutoBuild(boolean on) throws CoreException {
    IWorkspaceDescription d = ResourcesPlugin.getWorkspace().getDescription();
    boolean was = d.isAutoBuilding();
    d.setAutoBuilding(on);
    ResourcesPlugin.getWorkspace().setDescription(d);
    return was;
  }

  public static void closeAllEditors() {
    ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
  }

  /** Closes the open Properties (preference) dialogs. */
  public static void closePreferenceDialogs() {
    ui(() -> {
      for (Shell s : Display.getDefault().getShells()) {
        if (!s.isDisposed() && s.getData() instanceof PreferenceDialog) {
          ((PreferenceDialog) s.getData()).close();
        }
      }
      return null;
    });
  }

  /** Opens the project's Properties dialog on the General page (and the tab, if any) as the plug-in does, and waits for the page. */
  public static PreferenceDialog openGeneralPage(IProject project, String tabId) {
    Display.getDefault().asyncExec(() -> ProjectUIUtils.openPropertiesDialog(project, GeneralSettingsPage.PAGE_ID, tabId));
    for (int i = 0; i < 300; i++) {
      PreferenceDialog dialog = ui(() -> {
        for (Shell s : Display.getDefault().getShells()) {
          if (s.getData() instanceof PreferenceDialog
              && ((PreferenceDialog) s.getData()).getSelectedPage() instanceof GeneralSettingsPage
              && ((GeneralSettingsPage) ((PreferenceDialog) s.getData()).getSelectedPage()).getControl() != null) {
            return (PreferenceDialog) s.getData();
          }
        }
        return null;
      });
      if (dialog != null) {
        return dialog;
      }
      sleep(100);
    }
    throw new AssertionError("the General page did not open"); //$NON-NLS-1$
  }

  /**
   * Once a visible shell matches (looked for on the UI thread every 100 ms, for at most the given
   * time), hands it to the answer; runs timedOut, if any, when none came. For a dialog that blocks
   * the UI call the test makes next.
   */
  public static void whenShell(Predicate<Shell> matches, long millis, Consumer<Shell> answer, Runnable timedOut) {
    Display display = Display.getDefault();
    long end = System.currentTimeMillis() + millis;
    Runnable[] poll = new Runnable[1];
    poll[0] = () -> {
      for (Shell shell : display.getShells()) {
        if (shell.isVisible() && matches.test(shell)) {
          answer.accept(shell);
          return;
        }
      }
      if (System.currentTimeMillis() < end) {
        display.timerExec(100, poll[0]);
      } else if (timedOut != null) {
        timedOut.run();
      }
    };
    display.asyncExec(() -> display.timerExec(100, poll[0]));
  }

  /** Waits (at most 20 s) for a visible shell that matches. */
  public static Shell waitForShell(Predicate<Shell> matches) {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(100)) {
      Shell shell = ui(() -> {
        for (Shell s : Display.getDefault().getShells()) {
          if (s.isVisible() && matches.test(s)) {
            return s;
          }
        }
        return null;
      });
      if (shell != null) {
        return shell;
      }
    }
    throw new AssertionError("no such window"); //$NON-NLS-1$
  }

  /** Waits (at most 20 s) for a visible shell with the title. */
  public static Shell waitForShell(String title) {
    return waitForShell(s -> title.equals(s.getText()));
  }

  /** The controls of the type under root (root included), depth first. */
  public static <T extends Control> List<T> findAll(Control root, Class<T> type) {
    return findAll(root, type, c -> true);
  }

  /** The controls of the type under root (root included), depth first, that the test accepts. */
  public static <T extends Control> List<T> findAll(Control root, Class<T> type, Predicate<T> test) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root) && test.test(type.cast(root))) {
      found.add(type.cast(root));
    }
    if (root instanceof Composite) {
      for (Control child : ((Composite) root).getChildren()) {
        found.addAll(findAll(child, type, test));
      }
    }
    return found;
  }

  /** The first control of the type under root (depth first) that the test accepts, or null. */
  public static <T extends Control> T findOrNull(Control root, Class<T> type, Predicate<T> test) {
    List<T> found = findAll(root, type, test);
    return found.isEmpty() ? null : found.get(0);
  }

  /** The first control of the type under root (depth first) that the test accepts; fails if there is none. */
  public static <T extends Control> T find(Control root, Class<T> type, Predicate<T> test) {
    T found = findOrNull(root, type, test);
    assertNotNull("no " + type.getSimpleName(), found); //$NON-NLS-1$
    return found;
  }

  /** The button with the text (mnemonics left out) under root; fails if there is none. */
  public static Button button(Control root, String text) {
    Button found = findOrNull(root, Button.class, b -> b.getText().equals(text) || b.getText().replace("&", "").equals(text));
    assertNotNull("no button " + text, found); //$NON-NLS-1$
    return found;
  }

  /** The dialog button with the id (IDialogConstants) under root; fails if there is none. */
  public static Button button(Control root, int id) {
    return find(root, Button.class, b -> Integer.valueOf(id).equals(b.getData()));
  }

  /** Presses the button as a click does. */
  public static void press(Button button) {
    assertNotNull(button);
    button.notifyListeners(SWT.Selection, new Event());
  }

  /** Sets the check box or radio button as the user would. */
  public static void check(Button button, boolean selected) {
    button.setSelection(selected);
    button.notifyListeners(SWT.Selection, new Event());
  }

  /**
   * Runs the step, which opens a native file or folder dialog, on the UI thread and answers the
   * dialog: pastes the path into its location field, presses Return and then types the keys, if
   * any ('^' for Ctrl with the next key, '\r' for Return). A dialog not answered by then is
   * cancelled, so the step goes on. Returns once the step is done.
   */
  public static void answerNativeDialog(String path, String keys, BooleanSupplier answered, Runnable step) throws Exception {
    Display display = Display.getDefault();
    CountDownLatch done = new CountDownLatch(1);
    display.asyncExec(() -> {
      Clipboard clipboard = new Clipboard(display);
      clipboard.setContents(new Object[] { path }, new Transfer[] { TextTransfer.getInstance() });
      // timers run inside the native dialog's own event loop; a paste opens its location field
      // (pasted twice, over the first, in case the dialog was not up yet)
      display.timerExec(2500, () -> type(display, "^a^v"));
      display.timerExec(4000, () -> type(display, "^a^v"));
      display.timerExec(5500, () -> type(display, "\r"));
      if (keys != null) {
        display.timerExec(7000, () -> type(display, keys));
      }
      display.timerExec(20000, () -> {
        if (!answered.getAsBoolean()) {
          type(display, "\u001b");
        }
      });
      try {
        step.run();
      } finally {
        clipboard.dispose();
        done.countDown();
      }
    });
    assertTrue("the step with the native dialog did not finish", done.await(60, TimeUnit.SECONDS));
  }

  private static void type(Display display, String keys) {
    boolean ctrl = false;
    for (char c : keys.toCharArray()) {
      if (c == '^') {
        ctrl = true;
        key(display, SWT.KeyDown, SWT.CTRL, '\0');
        continue;
      }
      int code = c == '\r' ? SWT.CR : c == '\u001b' ? SWT.ESC : 0;
      key(display, SWT.KeyDown, code, c);
      key(display, SWT.KeyUp, code, c);
      if (ctrl) {
        key(display, SWT.KeyUp, SWT.CTRL, '\0');
        ctrl = false;
      }
    }
  }

  private static void key(Display display, int type, int keyCode, char c) {
    Event e = new Event();
    e.type = type;
    e.keyCode = keyCode;
    e.character = c;
    display.post(e);
  }
}
