/*
 * Tests clean file, exclude from build and apply build flags. The first two are driven directly:
 * select wraps each delegate in a JFace Action, passes it a structured selection, and the test
 * then reads the action's enabled and checked state or calls run. Apply build flags goes through
 * the command and handler services, with its dialogs answered by callbacks that are registered
 * before the command runs. Auto-build is off for the whole class, so object files only appear
 * through build(), and tearDown disposes every clean delegate that select registered.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import static com.ti.ccstudio.project.ui.tests.TestSupport.createProject;
import static com.ti.ccstudio.project.ui.tests.TestSupport.find;
import static com.ti.ccstudio.project.ui.tests.TestSupport.press;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static com.ti.ccstudio.project.ui.tests.TestSupport.waitForJobs;
import static com.ti.ccstudio.project.ui.tests.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** Clean file, exclude from build and apply build flags, each from its entry. */
public class FileActionsTest {

  /**
   * The command id that executeApplyFlags runs through the handler service.
   */
  private static final String APPLY_FLAGS = "com.ti.ccstudio.project.ui.commands.applyBuildFlags";
  /**
   * MAIN calls helper without defining it, so it links only together with HELPER, in the same file
   * or in another one.
   */
  private static final String MAIN = "int helper(void);\nint main(void) { return helper(); }\n";
  private static final String HELPER = "int helper(void) { return 0; }\n";

  /**
   * The auto-build setting from before this class ran, restored afterwards.
   */
  private static boolean autoBuild;

  /** Without auto-build a clean file stays clean and a build runs only when a test asks for it. */
  @BeforeClass
  public static void noAutoBuild() throws Exception {
    // The returned value is kept and passed back to setAutoBuild after the class.
    autoBuild = TestSupport.setAutoBuild(false);
  }

  @AfterClass
  public static void restoreAutoBuild() throws Exception {
    TestSupport.setAutoBuild(autoBuild);
  }

  /** Clean-file delegates listen to project state until disposed. */
  private final List<CleanFileAction> cleanActions = new ArrayList<>();

  @After
  public void tearDown() throws Exception {
    ui(() -> {
      // Clean delegates are disposed on the UI thread, ending their listening before the projects
      // are deleted.
      cleanActions.forEach(CleanFileAction::dispose);
      return null;
    });
    TestSupport.deleteAllProjects();
  }

  private static IProject project(String name, String device, ToolChain toolChain) throws Exception {
    return createProject(name, device, toolChain, "com.ti.common.project.core.emptyProjectTemplate");
  }

  private static void build(IProject project) throws Exception {
    // A full build with a null monitor, followed by a wait so later jobs from it finish too.
    project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    waitForJobs();
  }

  private IAction select(IActionDelegate delegate, Object... elements) {
    // The exclude delegate needs a check-box action so its checked state can be read and set,
    // while the other delegates get a push button, and the empty anonymous body is needed because
    // Action is abstract.
    IAction action = new Action("", delegate instanceof ExcludeFromBuildAction ? IAction.AS_CHECK_BOX : IAction.AS_PUSH_BUTTON) {
    };
    ui(() -> {
      // Only CleanFileAction is initialized with the action, and it is recorded so tearDown can
      // dispose it.
      if (delegate instanceof CleanFileAction) {
        ((CleanFileAction) delegate).init(action);
        cleanActions.add((CleanFileAction) delegate);
      }
      delegate.selectionChanged(action, new StructuredSelection(elements));
      return null;
    });
    return action;
  }

  @Test
  public void cleanFileDeletesOnlyItsObjectAndMarkers() throws Exception {
    IProject p = project("clean1", "MSP430.MSP430F1000", ToolChain.TI);
    writeFile(p, "main.c", MAIN);
    IFile helper = writeFile(p, "src/helper.c", HELPER);
    build(p);
    assertTrue(p.getFile("Debug/main.obj").exists());
    // The object files mirror the sources, so src/helper.c builds to Debug/src/helper.obj.
    assertTrue(p.getFile("Debug/src/helper.obj").exists());
    // A stale problem marker is added by hand, so the test can check that the clean removes it.
    helper.createMarker("org.eclipse.cdt.core.problem").setAttribute(IMarker.MESSAGE, "old");

    CleanFileAction clean = new CleanFileAction();
    IAction action = select(clean, helper);
    assertTrue(action.isEnabled());
    ui(() -> {
      clean.run(action);
      return null;
    });
    waitForJobs();

    // Only helper's object is gone, main.obj stays, and the hand-made marker is removed too.
    assertFalse(p.getFile("Debug/src/helper.obj").exists());
    assertTrue(p.getFile("Debug/main.obj").exists());
    assertEquals(0, helper.findMarkers("org.eclipse.cdt.core.problem", true, 0).length);
  }

  @Test
  public void excludedFileIsCheckedKeptInTheConfigurationAndSkippedByTheBuild() throws Exception {
    IProject p = project("exclude1", "MSP430.MSP430F1000", ToolChain.TI);
    // main and helper share one file, so the project builds without extra.c.
    writeFile(p, "main.c", MAIN + HELPER);
    // extra.c cannot compile, so any build of it would leave an object or problem markers behind.
    IFile extra = writeFile(p, "extra.c", "this does not compile\n");

    ExcludeFromBuildAction exclude = new ExcludeFromBuildAction();
    IAction action = select(exclude, extra);
    assertTrue(action.isEnabled());
    assertFalse(action.isChecked());
    // The action is checked before run, as a menu click would do, and run then excludes the
    // selection.
    action.setChecked(true);
    ui(() -> {
      exclude.run(action);
      return null;
    });

    IConfiguration cfg = CTIProjectCoreUtils.getActiveBuildConfiguration(p);
    // The exclusion is stored in the active configuration's settings by project-relative path, and
    // it must also reach the saved .cproject.
    assertTrue(CTIProjectCoreUtils.getConfigurationSettings(cfg).getExcludedResources().contains(extra.getProjectRelativePath()));
    String cproject = new String(p.getFile(".cproject").getContents().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(cproject, cproject.contains("extra.c"));
    // A new delegate reads the stored state back and shows the file as checked.
    assertTrue(select(new ExcludeFromBuildAction(), extra).isChecked());
    // an excluded file is no more a file to clean
    assertFalse(select(new CleanFileAction(), extra).isEnabled());

    build(p);
    assertTrue(p.getFile("Debug/main.obj").exists());
    assertFalse(p.getFile("Debug/extra.obj").exists());
    // The build skipped extra.c, so no object file and no problem markers exist for it.
    assertEquals(0, extra.findMarkers("org.eclipse.cdt.core.problem", true, 0).length);

    // unchecked includes it again
    IAction again = select(exclude, extra);
    again.setChecked(false);
    ui(() -> {
      exclude.run(again);
      return null;
    });
    assertFalse(CTIProjectCoreUtils.isExcludedFromBuild(extra));
  }

  @Test
  public void exclusionStateFollowsTheWholeSelection() throws Exception {
    IProject p = project("exclude2", "MSP430.MSP430F1000", ToolChain.TI);
    IFile main = writeFile(p, "main.c", MAIN);
    IFile inLib = writeFile(p, "lib/helper.c", HELPER);
    IFile text = writeFile(p, "readme.txt", "notes");

    ExcludeFromBuildAction exclude = new ExcludeFromBuildAction();
    // The folder itself is the selection, and checking it excludes everything under lib.
    IAction folder = select(exclude, p.getFolder("lib"));
    folder.setChecked(true);
    ui(() -> {
      exclude.run(folder);
      return null;
    });
    // the folder's files are excluded with it
    assertTrue(select(new ExcludeFromBuildAction(), inLib).isChecked());
    // one included file in the selection: not checked
    IAction mixed = select(new ExcludeFromBuildAction(), inLib, main);
    assertTrue(mixed.isEnabled());
    assertFalse(mixed.isChecked());
    // a file no tool builds is nothing to exclude
    assertFalse(select(new ExcludeFromBuildAction(), text).isEnabled());
    assertFalse(select(new CleanFileAction(), text).isEnabled());
  }

  @Test
  public void applyBuildFlagsSetsTheCompilerOptionsOfBothProjects() throws Exception {
    IProject a = project("flagsA", "MSP430.MSP430F1000", ToolChain.TI);
    IProject b = project("flagsB", "MSP430.MSP430FR6000", ToolChain.TI);

    // The dialog answer is registered before the command runs, because running the command opens
    // the dialog.
    answerDialog("MSP430 Compiler", "-DFOO=1 -Wextra", false);
    assertTrue(executeApplyFlags(a, b));

    for (IProject p : Arrays.asList(a, b)) {
      for (IConfiguration cfg : CTIProjectCoreUtils.getManagedProject(p).getConfigurations()) {
        ITool compiler = CTIProjectCoreUtils.getCompilerTool(cfg.getToolChain());
        String flags = compiler.getToolFlags();
        // Every configuration of both projects must carry both flags, and the failure text names
        // the project, the configuration and its flags.
        assertTrue(p.getName() + "/" + cfg.getName() + ": " + flags, flags.contains("-DFOO=1") && flags.contains("-Wextra"));
      }
    }

    // the active configuration only
    answerDialog("MSP430 Compiler", "-DBAR=2", true);
    assertTrue(executeApplyFlags(a));
    IConfiguration active = CTIProjectCoreUtils.getActiveBuildConfiguration(a);
    for (IConfiguration cfg : CTIProjectCoreUtils.getManagedProject(a).getConfigurations()) {
      String flags = CTIProjectCoreUtils.getCompilerTool(cfg.getToolChain()).getToolFlags();
      // -DBAR=2 must appear in a configuration exactly when it is the active one.
      assertEquals(cfg.getName(), cfg == active, flags.contains("-DBAR=2"));
    }
  }

  @Test
  public void applyBuildFlagsSumsUpProjectsWithoutTheTool() throws Exception {
    IProject exe = project("flagsExe", "MSP430.MSP430F1000", ToolChain.TI);
    // A static-library project from the same template, built next to the executable project.
    ProjectCreator.CCSProjectCreationCommand cmd =
        new ProjectCreator.CCSProjectCreationCommand("flagsLib", Device.getInstance("MSP430.MSP430F1000"));
    cmd.toolChain = ToolChain.TI;
    cmd.outputType = new OutputTypeReference("staticLibrary");
    cmd.templateId = "com.ti.common.project.core.emptyProjectTemplate";
    IProject lib = ProjectCreator.INSTANCE.createCCSProject(cmd, null);
    waitForJobs();

    // A one-element array lets the callback record the Summary shell so the test can check that it
    // opened.
    Shell[] summary = new Shell[1];
    answerDialog("MSP430 Hex Utility", "--some-hex-flag", false);
    // The Summary dialog is accepted as it is, after the hex-utility flags are applied.
    whenOpen("Summary", shell -> { }, summary);
    assertTrue(executeApplyFlags(exe, lib));

    assertNotNull(summary[0]);
    ITool hex = CTIProjectCoreUtils.getHexTool(CTIProjectCoreUtils.getActiveBuildConfiguration(exe).getToolChain());
    // In the executable project the hex tool is enabled and carries the new flag.
    assertTrue(CTIProjectCoreUtils.isToolEnabled(hex));
    assertTrue(hex.getToolFlags(), hex.getToolFlags().contains("--some-hex-flag"));
  }

  @Test
  public void applyBuildFlagsNeedsOneFamilyAndToolChain() throws Exception {
    IProject msp = project("mspTI", "MSP430.MSP430F1000", ToolChain.TI);
    IProject gnu = project("mspGNU", "MSP430.MSP430F1000", ToolChain.GNU);
    IProject arm = project("armTI", "CortexM.ARMCM4", ToolChain.TI);
    IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
    plain.create(null);
    plain.open(null);

    // Mixed toolchains, mixed device families and a project without the CCS nature all leave the
    // handler disabled, so each call returns false.
    assertFalse(executeApplyFlags(msp, gnu));
    assertFalse(executeApplyFlags(msp, arm));
    assertFalse(executeApplyFlags(msp, plain));
  }

  /** Runs the command on the projects; false when its handler is disabled for them. */
  private static boolean executeApplyFlags(IProject... projects) {
    return ui(() -> {
      IHandlerService hs = PlatformUI.getWorkbench().getService(IHandlerService.class);
      ICommandService cs = PlatformUI.getWorkbench().getService(ICommandService.class);
      Command command = cs.getCommand(APPLY_FLAGS);
      // The snapshot is taken without the workbench selection, so only the projects set below form
      // the current selection.
      IEvaluationContext context = hs.createContextSnapshot(false);
      context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(projects));
      try {
        // A disabled handler makes executeCommandInContext throw NotEnabledException, which
        // becomes false, while other exceptions are not caught here.
        hs.executeCommandInContext(new ParameterizedCommand(command, null), null, context);
        return true;
      } catch (NotEnabledException e) {
        return false;
      }
    });
  }

  /** Fills in the Apply Build Flags dialog once it is open and presses OK. */
  private static void answerDialog(String tool, String flags, boolean activeOnly) {
    whenOpen("Apply Build Flags", shell -> {
      // The first combo in the dialog lists the tools, and the one whose label matches is
      // selected.
      Combo combo = find(shell, Combo.class, c -> true);
      combo.select(Arrays.asList(combo.getItems()).indexOf(tool));
      // The multi-line text field is the one that holds the flags.
      find(shell, Text.class, t -> (t.getStyle() & SWT.MULTI) != 0).setText(flags);
      if (activeOnly) {
        // The first radio button found is taken as all configurations, and the sibling right after
        // it as the active configuration only, so this relies on that order in the dialog.
        Button all = find(shell, Button.class, b -> (b.getStyle() & SWT.RADIO) != 0);
        Control[] siblings = all.getParent().getChildren();
        all.setSelection(false);
        ((Button) siblings[Arrays.asList(siblings).indexOf(all) + 1]).setSelection(true);
      }
    });
  }

  /** Once a dialog titled so opens (within half a minute), fills it in, keeps it in seen[0] and presses OK. */
  private static void whenOpen(String title, Consumer<Shell> fill, Shell... seen) {
    // The shell is matched by title and waited for up to 30000 ms.
    TestSupport.whenShell(shell -> title.equals(shell.getText()), 30000, shell -> {
      fill.accept(shell);
      if (seen.length > 0) {
        seen[0] = shell;
      }
      // Pressing the default button accepts the dialog.
      press(shell.getDefaultButton());
    }, null);
  }
}
