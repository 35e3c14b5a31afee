/*
 * Tests that create MSP430 projects from the empty template, drive the plug-in's Add Files action
 * and its project commands the way a user would, and then check files, links, include paths,
 * builds and stored settings. Dialog answers are registered before the action that opens them:
 * whenOpen arms a watcher that fills a matching shell and presses its default button, so it must
 * be called before execute or runAddFiles. execute runs a command against a context snapshot whose
 * selection is replaced by the given elements, and it reports a disabled handler as false.
 * outsideFile creates one temporary folder lazily, the files of a test share it, and tearDown
 * deletes it together with the projects.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import static com.ti.ccstudio.project.ui.tests.TestSupport.findAll;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static com.ti.ccstudio.project.ui.tests.TestSupport.waitForJobs;
import static com.ti.ccstudio.project.ui.tests.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.dialogs.ImportTypeDialog;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** Add files, set the active target configuration, upgrade compiler and product versions, each from its entry. */
public class ProjectActionsTest {

  /**
   * Template id that project() gives every creation command, so new projects start with no sources
   * of their own.
   */
  private static final String EMPTY = "com.ti.common.project.core.emptyProjectTemplate";
  /**
   * The two TI compiler versions of the upgrade test: projects start at OLD_TI and are moved to
   * NEW_TI, and the combo texts "TI v…" it selects must match these strings.
   */
  private static final Version OLD_TI = new Version("20.2.7.LTS", ToolChain.TI);
  private static final Version NEW_TI = new Version("21.6.1.LTS", ToolChain.TI);

  /**
   * Root of the temporary folder outside the workspace; it is null until outsideFile first runs
   * and is deleted in tearDown.
   */
  private File outside;

  @After
  public void tearDown() throws Exception {
    TestSupport.deleteAllProjects();
    if (outside != null) {
      // Files.walk yields a folder before its contents, so reverse path order puts children first
      // and each directory is empty when it is deleted.
      Files.walk(outside.toPath()).sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  /**
   * A null version lets the creator use its default tool version, and a null product leaves the
   * project without products; waiting for jobs lets the work that creation starts finish before
   * the test goes on.
   */
  private static IProject project(String name, String device, ToolChain toolChain, Version version,
      ProductReference product) throws Exception {
    ProjectCreator.CCSProjectCreationCommand cmd =
        new ProjectCreator.CCSProjectCreationCommand(name, Device.getInstance(device));
    cmd.toolChain = toolChain;
    cmd.toolVersion = version;
    cmd.templateId = EMPTY;
    if (product != null) {
      cmd.products = Collections.singleton(product);
    }
    IProject p = ProjectCreator.INSTANCE.createCCSProject(cmd, null);
    waitForJobs();
    return p;
  }

  /** Files outside the workspace, in a folder whose path can be typed (lower case, no shift). */
  private File outsideFile(String path, String content) throws Exception {
    if (outside == null) {
      // nanoTime gives each test a new folder, so leftovers of earlier runs never collide; the
      // name holds only lower-case letters, digits and slashes, so it can be typed into the native
      // dialog.
      outside = new File("/tmp/addfiles" + System.nanoTime());
    }
    File f = new File(outside, path);
    // Creates intermediate folders such as copy/ or inc/, so the write below does not fail.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  @Test
  public void addFilesCopiesNewNamesAndListsExistingOnes() throws Exception {
    IProject p = project("add1", "MSP430.MSP430F1000", ToolChain.TI, null, null);
    writeFile(p, "main.c", "int main(void) { return 0; }\n");
    File a = outsideFile("copy/a.c", "int a;\n");
    outsideFile("copy/b.c", "int b;\n");
    outsideFile("copy/main.c", "not mine\n");

    // A one-element array lets the dialog callback, which runs on the UI thread, hand the label
    // text back to the test.
    String[] message = new String[1];
    // Registered before Add Files runs, so the message that lists names already in the project is
    // read before its default button closes it.
    whenOpen(MessageDialog.class, shell -> message[0] = labels(shell));
    // copy: the folder, then all of its files
    runAddFiles(p, 0, a.getParent() + "/", "^a\r");

    // a.c must arrive as a copy with its own bytes, not as a link, while the project's main.c
    // keeps its content because a file of that name already existed.
    assertEquals("int a;\n", new String(p.getFile("a.c").getContents().readAllBytes(), StandardCharsets.UTF_8));
    assertTrue(p.getFile("b.c").exists());
    assertFalse(p.getFile("a.c").isLinked());
    assertEquals("int main(void) { return 0; }\n",
        new String(p.getFile("main.c").getContents().readAllBytes(), StandardCharsets.UTF_8));
    assertNotNull("the existing name is listed", message[0]);
    // Only main.c clashed, so the message must name it and must not name b.c, which was copied
    // without conflict.
    assertTrue(message[0], message[0].contains("main.c") && !message[0].contains("b.c"));
  }

  @Test
  public void linkedHeaderAddsItsFolderAsIncludePathOnYes() throws Exception {
    IProject p = project("link1", "MSP430.MSP430F1000", ToolChain.TI, null, null);
    writeFile(p, "main.c", "#include \"x.h\"\nint main(void) { return X; }\n");
    File header = outsideFile("inc/x.h", "#define X 0\n");

    // a link relative to PROJECT_LOC, then Yes to the include-path question
    whenOpen(MessageDialogWithToggle.class, shell -> { });
    // Choice 1 selects linking; with keys null only the header's full path is pasted and
    // confirmed, and the empty callback above accepts the include-path question with its default
    // button.
    runAddFiles(p, 1, header.getPath(), null);
    waitForJobs();

    IFile link = p.getFile("x.h");
    assertTrue(link.isLinked());
    // Canonical paths are compared, so symbolic links or different spellings of the same folder do
    // not fail the check.
    assertEquals(header.getCanonicalPath(), link.getLocation().toFile().getCanonicalPath());
    // The raw location keeps the path variable, which proves the link is stored relative to
    // PROJECT_LOC rather than as an absolute path.
    assertTrue(link.getRawLocationURI().toString(), link.getRawLocationURI().toString().contains("PROJECT_LOC"));
    for (IConfiguration cfg : CTIProjectCoreUtils.getManagedProject(p).getConfigurations()) {
      IOption includes = ProjectCoreUtils.getIncludePathOption(CTIProjectCoreUtils.getCompilerTool(cfg.getToolChain()));
      @SuppressWarnings("unchecked")
      List<String> entries = CTIProjectCoreUtils.unquote((List<String>) includes.getValue());
      // The header's folder is outside the project, so each configuration must gain an include
      // entry that climbs out of ${PROJECT_LOC} with "..".
      assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.startsWith("${PROJECT_LOC}/..")));
    }
    // the build finds the header through the added path
    p.build(IncrementalProjectBuilder.FULL_BUILD, null);
    waitForJobs();
    // The message lists every problem marker for diagnosis, while the count covers only CDT
    // problem markers, which a missing header would raise.
    assertEquals(Arrays.toString(p.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)),
        0, p.findMarkers("org.eclipse.cdt.core.problem", true, IResource.DEPTH_INFINITE).length);
    // The Debug configuration names its output after the project, so link1 yields Debug/link1.out.
    assertTrue(p.getFile("Debug/link1.out").exists());
  }

  @Test
  public void setActiveTargetConfigurationStoresTheChosenFile() throws Exception {
    IProject p = project("tc1", "MSP430.MSP430F1000", ToolChain.TI, null, null);
    List<IFile> generated = TargetConfigurationManager.INSTANCE.getTargetConfigurations(p);
    // Creating the project generates exactly one target configuration, and that one is active from
    // the start.
    assertEquals(1, generated.size());
    assertEquals(generated.get(0), TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(p));
    IFile second = writeFile(p, "targetConfigs/second.ccxml", "<configurations/>\n");

    // The command is run with Project Explorer as the active part, whose selection context its
    // handler evaluates.
    IViewPart explorer = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
        .showView("org.eclipse.ui.navigator.ProjectExplorer"));
    assertTrue(execute("com.ti.ccstudio.project.ui.commands.setActiveTargetConfig", explorer, second));

    assertEquals(second, TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(p));
    assertEquals(second.getLocation(), TargetConfigurationManager.INSTANCE.getTargetConfigurationLocation(p));
    // The persistent property stores the active file by its project-relative path.
    assertEquals("targetConfigs/second.ccxml",
        p.getPersistentProperty(TargetConfigurationManager.PROP__ACTIVE_TARGET_CONFIGURATION));
    // only a target configuration file can be made active
    assertFalse(execute("com.ti.ccstudio.project.ui.commands.setActiveTargetConfig", explorer,
        writeFile(p, "main.c", "int main(void) { return 0; }\n")));
  }

  @Test
  public void upgradeCompilerVersionOfTwoProjectsButNeverDowngradeUnasked() throws Exception {
    IProject a = project("cgA", "MSP430.MSP430F1000", ToolChain.TI, OLD_TI, null);
    IProject b = project("cgB", "MSP430.MSP430FR6000", ToolChain.TI, OLD_TI, null);
    assertEquals(OLD_TI, ProjectCoreUtils.getCodegenVersion(a));

    // The two projects use different devices but the same old version; select picks the new
    // version by its label text in the dialog's read-only combo.
    whenOpen(UpgradeCodegenToolVersionDialog.class, shell -> select(shell, "TI v21.6.1.LTS"));
    assertTrue(execute("com.ti.ccstudio.project.ui.commands.upgradeCodegenToolVersion", null, a, b));
    for (IProject p : Arrays.asList(a, b)) {
      for (IConfiguration cfg : CTIProjectCoreUtils.getManagedProject(p).getConfigurations()) {
        // Every configuration is checked, not only the active one, so the upgrade must reach all
        // of them.
        assertEquals(p.getName() + "/" + cfg.getName(), NEW_TI, ProjectCoreUtils.getCodegenVersion(cfg, false));
      }
      String cproject = new String(p.getFile(".cproject").getContents().readAllBytes(), StandardCharsets.UTF_8);
      // The project file records the version as TI_<version>, and no trace of the old one may
      // remain.
      assertTrue(cproject.contains("TI_21.6.1.LTS") && !cproject.contains("TI_20.2.7.LTS"));
    }

    // an older version is not applied unless downgrades are allowed
    whenOpen(UpgradeCodegenToolVersionDialog.class, shell -> select(shell, "TI v20.2.7.LTS"));
    // The command still runs, so execute returns true, but choosing the older version leaves the
    // project at NEW_TI.
    assertTrue(execute("com.ti.ccstudio.project.ui.commands.upgradeCodegenToolVersion", null, a));
    assertEquals(NEW_TI, ProjectCoreUtils.getCodegenVersion(a));

    // projects of other tool chains are not upgraded together
    IProject gnu = project("cgGNU", "MSP430.MSP430F1000", ToolChain.GNU, null, null);
    // A selection that mixes TI and GNU projects disables the handler, so execute returns false.
    assertFalse(execute("com.ti.ccstudio.project.ui.commands.upgradeCodegenToolVersion", null, a, gnu));
  }

  @Test
  public void upgradeProductVersionOfTheActiveConfiguration() throws Exception {
    IProject p = project("prod1", "MSP430.MSP430F1000", ToolChain.TI, null,
        new ProductReference("sample.driverlib", Version.parse("2.0.0")));
    IConfiguration active = CTIProjectCoreUtils.getActiveBuildConfiguration(p);

    // An empty fill accepts the versions the dialog proposes; the assertions below expect
    // driverlib to go from 2.0.0 to 2.1.0.
    whenOpen(UpgradeProductVersionsDialog.class, shell -> { });
    assertTrue(execute("com.ti.ccstudio.project.ui.commands.upgradeProductVersions", null, p));

    for (IConfiguration cfg : CTIProjectCoreUtils.getManagedProject(p).getConfigurations()) {
      ProductReference ref = CTIProjectCoreUtils.getConfigurationSettings(cfg).getOwnProducts(false).iterator().next();
      assertEquals("sample.driverlib", ref.typeId);
      // Only the active configuration is upgraded; the others keep the version the project was
      // created with.
      assertEquals(cfg.getName(), cfg == active ? "2.1.0" : "2.0.0", ref.version.toString());
    }
    String cproject = new String(p.getFile(".cproject").getContents().readAllBytes(), StandardCharsets.UTF_8);
    // The project file stores a product reference as typeId@version.
    assertTrue(cproject, cproject.contains("sample.driverlib@2.1.0"));
  }

  /** Runs the command on the elements (with the part active, if any); false when its handler is disabled for them. */
  private static boolean execute(String commandId, IViewPart part, Object... elements) {
    return ui(() -> {
      IHandlerService hs = PlatformUI.getWorkbench().getService(IHandlerService.class);
      ICommandService cs = PlatformUI.getWorkbench().getService(ICommandService.class);
      // A snapshot of the current evaluation context whose selection is replaced, so the handler
      // judges the given elements regardless of what the workbench has selected.
      IEvaluationContext context = hs.createContextSnapshot(false);
      context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(elements));
      if (part != null) {
        context.addVariable(ISources.ACTIVE_PART_NAME, part);
      }
      try {
        // A disabled handler throws NotEnabledException, which is turned into false; any other
        // failure propagates to the test.
        hs.executeCommandInContext(new ParameterizedCommand(cs.getCommand(commandId), null), null, context);
        return true;
      } catch (NotEnabledException e) {
        return false;
      }
    });
  }

  /**
   * Runs Add Files on the container and answers its native file dialog: pastes the path into its
   * location field, presses Return and then types the keys, if any ('^' for Ctrl with the next
   * key, '\r' for Return); then answers its import-type dialog with the choice (0 copy, 1 link).
   */
  private static void runAddFiles(IResource container, int choice, String path, String keys) throws Exception {
    AddFilesToProjectAction delegate = new AddFilesToProjectAction();
    // The empty Action receives the enablement that the delegate sets in selectionChanged, which
    // must run before run().
    IAction action = new Action() {
    };
    ui(() -> {
      delegate.selectionChanged(action, new StructuredSelection(container));
      return null;
    });
    // The action must be enabled for a selection holding just this container.
    assertTrue(action.isEnabled());
    // Set once the import-type dialog appears; answerNativeDialog is given it as a condition, and
    // it is checked again after the run.
    boolean[] answered = new boolean[1];
    whenOpen(ImportTypeDialog.class, shell -> {
      answered[0] = true;
      choose(shell, choice);
    });
    TestSupport.answerNativeDialog(path, keys, () -> answered[0], () -> delegate.run(action));
    assertTrue("the file dialog was not answered", answered[0]);
    waitForJobs();
  }

  /** Once a dialog of that class opens (within a minute), fills it in and presses its default button. */
  private static void whenOpen(Class<?> dialogClass, Consumer<Shell> fill) {
    // JFace windows store themselves as the shell's data, so matching by that object's exact class
    // finds the dialog (subclasses do not match); the watcher waits up to 60000 ms.
    TestSupport.whenShell(shell -> shell.getData() != null && shell.getData().getClass() == dialogClass, 60000, shell -> {
      fill.accept(shell);
      TestSupport.press(shell.getDefaultButton());
    }, null);
  }

  /** Picks the n-th radio button of the import-type dialog (0 copy, 1 link). */
  private static void choose(Shell shell, int n) {
    List<Button> radios = findAll(shell, Button.class, b -> (b.getStyle() & SWT.RADIO) != 0);
    for (int i = 0; i < radios.size(); i++) {
      // Every radio is set explicitly, so only the n-th one stays selected even if another was the
      // dialog's default.
      radios.get(i).setSelection(i == n);
    }
    // setSelection fires no event, so the listener is notified by hand so that the dialog records
    // the choice.
    radios.get(n).notifyListeners(SWT.Selection, new Event());
  }

  private static void select(Shell shell, String item) {
    // Uses the first read-only combo of the shell; if the item is missing, indexOf gives -1, which
    // Combo.select ignores, so the previous selection remains.
    Combo combo = findAll(shell, Combo.class, c -> (c.getStyle() & SWT.READ_ONLY) != 0).get(0);
    combo.select(Arrays.asList(combo.getItems()).indexOf(item));
    // Fires Selection by hand because select() alone does not notify the dialog.
    combo.notifyListeners(SWT.Selection, new Event());
  }

  private static String labels(Shell shell) {
    StringBuilder sb = new StringBuilder();
    // Joins the text of all labels, one per line, so the test can search the dialog's message for
    // file names.
    findAll(shell, Label.class).forEach(l -> sb.append(l.getText()).append('\n'));
    return sb.toString();
  }
}
