/*
 * Runs full builds of generated projects through ProjectBuildTest's helpers and checks what the
 * plug-in does after each one. It covers three cases: an artifact written outside the project is
 * linked into the configuration folder, warnings bring the Problems view forward only in the main
 * perspective, and a cancelled build warns until the hide-warning preference is set. tearDown
 * returns to the resource perspective, resets that preference and deletes all projects, so each
 * test starts from the same state.
 */
package com.ti.ccstudio.project.ui.internal;

import static com.ti.ccstudio.project.ui.internal.actions.ProjectBuildTest.BUILD;
import static com.ti.ccstudio.project.ui.internal.actions.ProjectBuildTest.project;
import static com.ti.ccstudio.project.ui.internal.actions.ProjectBuildTest.runCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.ui.internal.actions.ProjectBuildTest;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** What follows a build of a project of the host (ProjectStateListener, called by the host's project-state monitor). */
public class PostBuildTest {

  @After
  public void tearDown() throws Exception {
    TestSupport.ui(() -> {
      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry()
          .findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
      return null;
    });
    // The cancelled-build test leaves HIDE_BUILD_CANCEL_WARNING true, and without this reset the
    // next run's first cancel would show no warning.
    ProjectUIPlugin.getDefault().getPreferenceStore().setToDefault("HIDE_BUILD_CANCEL_WARNING");
    TestSupport.deleteAllProjects();
  }

  @Test
  public void artifactBuiltOutsideIsLinkedIntoTheConfigurationFolder() throws Exception {
    IProject project = project("external", "int helper(void) { return 0; }\n");
    // The artifact goes in a fresh temp directory outside the workspace, so the build cannot find
    // it under Debug and has to link it there.
    File outside = new File(Files.createTempDirectory("artifact").toFile(), "app.out");
    setLinkerOutput(project, outside.getAbsolutePath());
    runCommand(BUILD, project);

    assertTrue(outside.isFile());
    IFile link = project.getFile("Debug/app.out");
    assertTrue(link.isLinked());
    assertTrue(link.isDerived());
    // The raw location holds the name EXTERNAL_BUILD_ARTIFACT rather than a path, while
    // getLocation below must still resolve to the real file outside.
    assertEquals("EXTERNAL_BUILD_ARTIFACT", link.getRawLocation().toString());
    assertEquals(outside.getAbsolutePath(), link.getLocation().toOSString());
    // The decorated label must carry a checksum, and the label itself is the failure message.
    String label = ProjectBuildTest.decoratedLabel(link, "[Checksum: 0x");
    assertTrue(label, label.contains("[Checksum: 0x"));

    // built inside again under the same name: the link gives way to the file
    setLinkerOutput(project, "app.out");
    runCommand(BUILD, project);
    assertTrue(link.exists());
    assertFalse(link.isLinked());
    // The location now resolves inside the project, so the linked resource has been replaced by a
    // real file at the same path.
    assertEquals(project.getLocation().append("Debug/app.out"), link.getLocation());
  }

  @Test
  public void warningsBringProblemsForwardInTheMainPerspectiveOnly() throws Exception {
    IProject project = project("problems", ProjectBuildTest.HELPER_WARNING);
    runCommand(BUILD, project);
    // The first build runs in the resource perspective, and there the warning must not bring up
    // the Problems view.
    assertFalse(TestSupport.ui(() -> problemsShown()));

    // In the main perspective the console is shown and then the explorer, so the explorer ends up
    // as the active part.
    IWorkbenchPart explorer = TestSupport.ui(() -> {
      page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry()
          .findPerspectiveWithId("com.ti.ccstudio.TICPerspective"));
      page().showView("org.eclipse.ui.console.ConsoleView");
      return page().showView(IPageLayout.ID_PROJECT_EXPLORER);
    });
    // Switching perspective alone does not show the view, and only the following build with
    // warnings may do so.
    assertFalse(TestSupport.ui(() -> problemsShown()));
    runCommand(BUILD, project);
    assertTrue(TestSupport.ui(() -> problemsShown()));
    // The Problems view comes forward without taking activation away from the explorer.
    assertEquals(explorer, TestSupport.ui(() -> page().getActivePart()));
  }

  @Test
  public void cancelledBuildWarnsUntilToldNotTo() throws Exception {
    // the compile reads a named pipe that nobody writes, so the build runs until cancelled
    File pipe = new File(Files.createTempDirectory("pipe").toFile(), "blocked.h");
    // mkfifo must exit with 0, so this test needs a system that has that command.
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getAbsolutePath()).start().waitFor());
    IProject project = project("cancelled", "#include \"" + pipe.getAbsolutePath() + "\"\nint helper(void) { return 0; }\n");

    // cancelBuild is handed to runCommand to run while the build blocks, and the first cancel must
    // give a warning line that mentions cancelled and must set the hide preference.
    List<String> first = runCommand(BUILD, project, PostBuildTest::cancelBuild);
    assertTrue(first.toString(), first.stream().anyMatch(s -> s.startsWith("warning: ") && s.contains("cancelled")));
    assertTrue(ProjectUIPlugin.getDefault().getPreferenceStore().getBoolean("HIDE_BUILD_CANCEL_WARNING"));

    // With the preference now true, a second cancel must produce no warning line at all.
    List<String> second = runCommand(BUILD, project, PostBuildTest::cancelBuild);
    assertFalse(second.toString(), second.stream().anyMatch(s -> s.startsWith("warning: ")));
    pipe.delete();
  }

  private static void cancelBuild() {
    // The 1500 ms pause lets the compile start and block on the pipe, and then every job in the
    // manual-build family is cancelled.
    TestSupport.sleep(1500);
    Job.getJobManager().cancel(ResourcesPlugin.FAMILY_MANUAL_BUILD);
  }

  private static boolean problemsShown() {
    IViewPart problems = page().findView(IPageLayout.ID_PROBLEM_VIEW);
    // findView gives null when the view was never opened, and null counts as not shown.
    return problems != null && page().isPartVisible(problems);
  }

  private static IWorkbenchPage page() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  /**
   * Sets the output-file option of the active configuration's linker and saves the build info, so
   * the next build writes to the new path.
   */
  private static void setLinkerOutput(IProject project, String value) throws Exception {
    IConfiguration cfg = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
    ITool linker = CTIProjectCoreUtils.getLinkerTool(cfg.getToolChain());
    IOption option = CTIProjectCoreUtils.findOptionByRole(linker, CTIProjectCoreUtils.ROLE__OUTPUT_FILE);
    ManagedBuildManager.setOption(cfg, linker, option, value);
    ManagedBuildManager.saveBuildInfo(project, true);
  }
}
