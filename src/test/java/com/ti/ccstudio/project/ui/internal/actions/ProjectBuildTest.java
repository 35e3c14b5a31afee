/*
 * Tests that run build, clean and rebuild through the workbench's project commands and check the
 * artifact, problem markers, the summary dialog and the decorations Project Explorer shows on the
 * executable. The public static helpers are shared: project creates a two-file project whose
 * main.c needs helper.c to link, runCommand selects the project in Project Explorer and runs a
 * command while a repeating display timer reads the summary dialog and answers warning dialogs,
 * and decoratedLabel polls the explorer tree until a label contains an expected text. runCommand
 * arms the timer before the command starts and stops it only after the manual-build jobs have
 * ended, so the dialogs opened at the build's end are handled.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

/** Build, clean and rebuild through the platform's project commands, which the plug-in takes over. */
public class ProjectBuildTest {

  public static final String BUILD = "org.eclipse.ui.project.buildProject";
  private static final String CLEAN = "org.eclipse.ui.project.cleanAction";
  private static final String REBUILD = "org.eclipse.ui.project.rebuildProject";

  /**
   * main calls helper, which only helper.c defines, so the link succeeds only when helper.c
   * compiles.
   */
  private static final String MAIN = "extern int helper(void);\nint main(void) { return helper(); }\n";
  public static final String HELPER_WARNING =
      "#warning \"helper is unfinished\"\nint helper(void) { return 0; }\n";

  @After
  public void tearDown() throws Exception {
    TestSupport.deleteAllProjects();
  }

  @Test
  public void buildMakesExecutableWarningMarkerSummaryAndDecorations() throws Exception {
    IProject project = project("buildTest", HELPER_WARNING);
    List<String> summary = runCommand(BUILD, project);

    IPath artifact = CTIProjectCoreUtils.getBuildArtifactLocation(project);
    assertTrue(artifact + " built", artifact.toFile().isFile());

    IMarker[] markers = project.getFile("helper.c").findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
    assertEquals(1, markers.length);
    // The marker's severity and line are read with -1 as the default, so a missing attribute fails
    // the assertion instead of passing.
    assertEquals(IMarker.SEVERITY_WARNING, markers[0].getAttribute(IMarker.SEVERITY, -1));
    assertEquals(1, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
    assertTrue(summary.toString(), summary.stream().anyMatch(s -> s.contains("helper is unfinished")));

    // the checksum the link info holds, as the CRC decorator shows it
    IFile executable = project.getWorkspace().getRoot().getFileForLocation(artifact);
    String linkInfo = new String(Files.readAllBytes(findLinkInfo(artifact.removeLastSegments(1).toFile()).toPath()),
        StandardCharsets.UTF_8);
    Matcher crc = Pattern.compile("<crc_value>([^<]+)</crc_value>").matcher(linkInfo);
    assertTrue(linkInfo, crc.find());
    // Long.decode accepts decimal or 0x-prefixed hex, and the value is rewritten as upper-case
    // hex; for example "0x1a2b" becomes " [Checksum: 0x1A2B]".
    String expected = " [Checksum: 0x" + Long.toHexString(Long.decode(crc.group(1).trim())).toUpperCase() + "]";
    String decorated = decoratedLabel(executable, expected);
    assertTrue(decorated, decorated.contains(expected));

    // the label decorations.xml gives the executable
    String decorations = new String(Files.readAllBytes(artifact.removeLastSegments(1).append("decorations.xml")
        .toFile().toPath()), StandardCharsets.UTF_8);
    Matcher label = Pattern.compile("label=\"([^\"]+)\"").matcher(decorations);
    assertTrue(decorations, label.find());
    // The first label attribute is unescaped for &quot; and &amp; and prefixed with a space,
    // because the decoration follows the file name.
    String labelText = " " + label.group(1).replace("&quot;", "\"").replace("&amp;", "&");
    decorated = decoratedLabel(executable, labelText);
    assertTrue(decorated, decorated.contains(labelText));
  }

  @Test
  public void executableOfAProjectWithoutBuildArtifactIsLabelledWithoutError() throws Exception {
    // a system project's configurations build no artifact of their own
    IProject system = TestSupport.createProject("crcSystem", "CortexM.DUALCORE", ToolChain.TICLANG,
        "com.ti.common.project.core.emptySystemProjectTemplate");
    // An empty copied.out in a system project, whose configurations build no artifact, so the
    // decorators have no artifact to compare it with.
    IFile executable = TestSupport.writeFile(system, "copied.out", "");
    // Passes only if no error at all is logged while the label is computed and the decorator jobs
    // run.
    assertEquals(List.of(), TestSupport.errorsLoggedDuring(() -> {
      decoratedLabel(executable, "copied.out");
      // the decorators run in the background
      TestSupport.sleep(1000);
      TestSupport.waitForJobs();
    }));
  }

  @Test
  public void rebuildRelinksAndCleanRemovesOutputs() throws Exception {
    IProject project = project("cleanTest", "int helper(void) { return 0; }\n");
    // A clean source set builds without any summary line, so the list must be empty.
    assertTrue(runCommand(BUILD, project).isEmpty());
    File executable = CTIProjectCoreUtils.getBuildArtifactLocation(project).toFile();
    File buildDir = executable.getParentFile();
    assertTrue(new File(buildDir, "main.obj").isFile());
    long linked = executable.lastModified();

    // Waits more than a second so the relinked executable's modification time can differ even on
    // file systems with one-second resolution.
    TestSupport.sleep(1100);
    runCommand(REBUILD, project);
    assertTrue(executable.isFile());
    assertTrue("relinked", executable.lastModified() > linked);

    TestSupport.writeFile(project, "helper.c", HELPER_WARNING);
    runCommand(BUILD, project);
    // Rewriting helper.c with the #warning and building again must leave exactly one problem
    // marker in the project.
    assertEquals(1, project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length);

    // Clean must produce no summary and must remove the executable, the object files,
    // decorations.xml and all problem markers.
    assertTrue(runCommand(CLEAN, project).isEmpty());
    assertFalse(executable.exists());
    assertFalse(new File(buildDir, "main.obj").exists());
    assertFalse(new File(buildDir, "helper.obj").exists());
    assertFalse(new File(buildDir, "decorations.xml").exists());
    assertEquals(0, project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length);
  }

  @Test
  public void compileErrorReachesTheSummary() throws Exception {
    // undefined_value is never declared, so compilation fails and no artifact is produced.
    IProject project = project("errorTest", "int helper(void) { return undefined_value; }\n");
    List<String> summary = runCommand(BUILD, project);

    assertFalse(CTIProjectCoreUtils.getBuildArtifactLocation(project).toFile().exists());
    // The summary line names the project-relative file and line, as in errorTest/helper.c:1,
    // together with the identifier.
    assertTrue(summary.toString(), summary.stream().anyMatch(s -> s.contains("errorTest/helper.c:1") && s.contains("undefined_value")));
    assertEquals(IMarker.SEVERITY_ERROR,
        project.getFile("helper.c").findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_ZERO));
  }

  // ---- helpers (PostBuildTest uses them too)

  /** A project of the host with main.c and helper.c (the given text). */
  public static IProject project(String name, String helper) throws Exception {
    IProject project = TestSupport.createProject(name, "MSP430.MSP430F1000", ToolChain.TI,
        "com.ti.common.project.core.emptyProjectTemplate");
    TestSupport.writeFile(project, "main.c", MAIN);
    TestSupport.writeFile(project, "helper.c", helper);
    // Waits so that jobs started by writing the files end before the caller builds.
    TestSupport.waitForJobs();
    return project;
  }

  public static List<String> runCommand(String commandId, IProject project) throws Exception {
    // Runs the command with no work to do while the build is running.
    return runCommand(commandId, project, null);
  }

  /**
   * Selects the project in Project Explorer, runs the command (then whileBuilding, if any), waits
   * for the build's end and returns the lines of the summary dialog; a warning dialog with a toggle
   * (the cancelled build's) is answered with the toggle ticked and adds "warning: <message>".
   */
  public static List<String> runCommand(String commandId, IProject project, Runnable whileBuilding) throws Exception {
    TestSupport.ui(() -> {
      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      CommonNavigator explorer = (CommonNavigator) page.showView("org.eclipse.ui.navigator.ProjectExplorer");
      if (explorer.getCommonViewer().getInput() == null) {
        // the test workbench opens its page without the workspace as input
        explorer.getCommonViewer().setInput(project.getWorkspace().getRoot());
      }
      // Selecting and revealing the project and activating the view gives the build commands a
      // project selection to act on.
      explorer.selectReveal(new StructuredSelection(project));
      page.activate(explorer);
      return null;
    });
    // A copy-on-write list, because the display thread appends lines while the test thread returns
    // the same list.
    List<String> lines = new CopyOnWriteArrayList<>();
    boolean[] stop = new boolean[1];
    Display display = PlatformUI.getWorkbench().getDisplay();
    // answers the dialogs that the build opens asynchronously (and modal) when it ends
    Runnable answer = new Runnable() {
      @Override
      public void run() {
        for (Shell s : display.getShells()) {
          // Shells are told apart by their title: the summary dialog is read and then closed, and
          // a warning dialog is answered through answerWarning.
          if (s.isVisible() && CommonProjectUIMessages.summaryDialog_title.equals(s.getText())) {
            collect(s, lines);
            s.close();
          } else if (s.isVisible() && ProjectUIMessages.MessageBox_warningTitle.equals(s.getText())) {
            answerWarning(s, lines);
          }
        }
        if (!stop[0]) {
          // Reschedules itself every 100 ms until the test thread sets stop.
          display.timerExec(100, this);
        }
      }
    };
    TestSupport.ui(() -> {
      // The timer is armed in the same UI call before executeCommand, so dialogs the command opens
      // are answered even while it is still running.
      display.timerExec(100, answer);
      return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
    });
    if (whileBuilding != null) {
      whileBuilding.run();
    }
    // Polls for up to 120 seconds while a manual-build job exists, then waits for all other jobs
    // before stopping the timer.
    for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end
        && Job.getJobManager().find(ResourcesPlugin.FAMILY_MANUAL_BUILD).length > 0; ) {
      TestSupport.sleep(100);
    }
    TestSupport.waitForJobs();
    stop[0] = true;
    return lines;
  }

  /**
   * Records each non-empty label as "warning: <text>", ticks any check box so the toggle is set,
   * and then presses OK.
   */
  private static void answerWarning(Shell shell, List<String> lines) {
    Button ok = null;
    for (Control c : TestSupport.findAll(shell, Control.class)) {
      if (c instanceof Label && ((Label) c).getText().length() > 0) {
        lines.add("warning: " + ((Label) c).getText());
      } else if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0) {
        ((Button) c).setSelection(true);
        ((Button) c).notifyListeners(SWT.Selection, new Event());
      } else if (c instanceof Button && IDialogConstants.OK_LABEL.equals(((Button) c).getText())) {
        ok = (Button) c;
      }
    }
    ok.notifyListeners(SWT.Selection, new Event());
  }

  /**
   * Walks the widget tree depth first and collects only tree items; labels and other controls add
   * no lines.
   */
  private static void collect(Widget w, List<String> lines) {
    if (w instanceof Tree) {
      for (TreeItem i : ((Tree) w).getItems()) {
        collectItem(i, lines);
      }
    } else if (w instanceof org.eclipse.swt.widgets.Composite) {
      for (org.eclipse.swt.widgets.Control c : ((org.eclipse.swt.widgets.Composite) w).getChildren()) {
        collect(c, lines);
      }
    }
  }

  /**
   * Adds an item's text before its children's, expanding the item before reading its child items.
   */
  private static void collectItem(TreeItem item, List<String> lines) {
    lines.add(item.getText());
    item.setExpanded(true);
    for (TreeItem c : item.getItems()) {
      collectItem(c, lines);
    }
  }

  /**
   * Returns the first file in the folder whose name ends in _linkInfo.xml, in listing order, and
   * fails the test if there is none.
   */
  private static File findLinkInfo(File dir) {
    for (File f : dir.listFiles()) {
      if (f.getName().endsWith("_linkInfo.xml")) {
        return f;
      }
    }
    throw new AssertionError("no link info in " + dir);
  }

  /** The file's label in Project Explorer (decorated by the workbench's decorators), once it holds the expected part. */
  public static String decoratedLabel(IFile file, String expectedPart) {
    String text = null;
    // Polls every 200 ms for up to 20 seconds; if the expected text never appears, the last label
    // read is returned, so the caller's assertion shows it.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; TestSupport.sleep(200)) {
      text = TestSupport.ui(() -> {
        CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
            .getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer");
        explorer.selectReveal(new StructuredSelection(file));
        TreeItem[] selected = explorer.getCommonViewer().getTree().getSelection();
        // An empty string stands for "not exactly one selected item", so the loop keeps polling
        // until the file's item is visible and selected.
        return selected.length == 1 ? selected[0].getText() : "";
      });
      if (text.contains(expectedPart)) {
        break;
      }
    }
    return text;
  }
}
