/*
 * Exercises SysConfig scripts in MSP430 projects: the question shown when a .syscfg file is added
 * while the tool is off, the Generated Source and Referenced Source nodes that the Project
 * Explorer shows for each script, and the explorer's open action. Auto-build is turned off for the
 * class and restored afterwards, so builds happen only where a test calls build. addAndAnswer
 * answers the question by polling the display's shells on a UI timer while the file is written on
 * the test thread. Explorer items are reached through item and child after the viewer is expanded,
 * and open runs the explorer's global Open action on its selection.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import static com.ti.ccstudio.project.ui.tests.TestSupport.createProject;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static com.ti.ccstudio.project.ui.tests.TestSupport.waitForJobs;
import static com.ti.ccstudio.project.ui.tests.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** SysConfig scripts: enabling the tool when one is added, the generated source folders, the open action. */
public class SysConfigTest {

  private static final String EDITOR = "com.ti.ccstudio.project.ui.webcontent.SysConfigEditor";
  /**
   * A script that adds a GPIO instance named CONFIG_LED and refers to board.js; board.js is
   * expected under Referenced Source, and main.c uses CONFIG_LED from the generated header.
   */
  private static final String SCRIPT = "const GPIO = scripting.addModule(\"/ti/drivers/GPIO\");\n"
      + "const led = GPIO.addInstance();\nled.$name = \"CONFIG_LED\";\nsystem.getScript(\"board.js\");\n";

  /**
   * The auto-build setting returned by setAutoBuild before the class runs, restored after all its
   * tests.
   */
  private static boolean autoBuild;

  @BeforeClass
  public static void noAutoBuild() throws Exception {
    autoBuild = TestSupport.setAutoBuild(false);
  }

  @AfterClass
  public static void restoreAutoBuild() throws Exception {
    TestSupport.setAutoBuild(autoBuild);
  }

  @After
  public void tearDown() throws Exception {
    TestSupport.closeAllEditors();
    TestSupport.deleteAllProjects();
  }

  private static IProject project(String name) throws Exception {
    return createProject(name, "MSP430.MSP430F1000", ToolChain.TI, "com.ti.common.project.core.emptyProjectTemplate");
  }

  /**
   * True only when the toolchain of every managed configuration carries the SysConfig tool; a
   * single configuration without it makes the result false.
   */
  private static boolean toolEnabledEverywhere(IProject p) {
    for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(p).getConfigurations()) {
      if (CTIProjectCoreUtils.getSysConfigTool(c.getToolChain()) == null) {
        return false;
      }
    }
    return true;
  }

  /** Adds the file and answers the listener's question (when it asks) with the button; returns the questions seen. */
  private static List<String> addAndAnswer(IProject p, String path, String button) throws Exception {
    // A thread-safe list, because the UI thread adds to it while the test thread returns it.
    List<String> asked = new CopyOnWriteArrayList<>();
    Display display = Display.getDefault();
    AtomicBoolean done = new AtomicBoolean();
    // A one-element array, so the lambda can refer to itself to reschedule.
    Runnable[] poll = new Runnable[1];
    poll[0] = () -> {
      if (done.get()) {
        return;
      }
      for (Shell s : display.getShells()) {
        // Any visible shell whose title starts with "Enable " counts as the question; its title is
        // recorded and the given button is pressed.
        if (s.isVisible() && s.getText().startsWith("Enable ")) {
          asked.add(s.getText());
          TestSupport.press(TestSupport.button(s, button));
        }
      }
      // Rearms every 100 ms until done is set; after that, the next tick returns without
      // scheduling again.
      display.timerExec(100, poll[0]);
    };
    // Started through asyncExec because timerExec has to be called on the UI thread.
    display.asyncExec(() -> display.timerExec(100, poll[0]));
    try {
      writeFile(p, path, SCRIPT);
      // The question is expected to appear while jobs settle; the finally stops the polling even
      // when the write fails.
      waitForJobs();
    } finally {
      done.set(true);
    }
    return asked;
  }

  @Test
  public void addingAScriptOffersToEnableTheToolUntilAnsweredYes() throws Exception {
    IProject p = project("offer");
    assertFalse("a new project runs no SysConfig tool", toolEnabledEverywhere(p));

    // No leaves the tool off, so the next script asks again; after Yes, later scripts and other
    // files ask nothing.
    List<String> asked = addAndAnswer(p, "first.syscfg", IDialogConstants.NO_LABEL);
    assertEquals("asked once, naming the tool", 1, asked.size());
    assertFalse("No leaves it off", toolEnabledEverywhere(p));

    assertEquals(1, addAndAnswer(p, "second.syscfg", IDialogConstants.YES_LABEL).size());
    assertTrue("Yes enables the tool in every configuration", toolEnabledEverywhere(p));

    assertEquals("no question once the tool runs", 0, addAndAnswer(p, "third.syscfg", IDialogConstants.NO_LABEL).size());
    assertEquals("other files ask nothing", 0, addAndAnswer(p, "notes.txt", IDialogConstants.NO_LABEL).size());
  }

  private static CommonViewer explorer() {
    return ui(() -> ((CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
        .showView(IPageLayout.ID_PROJECT_EXPLORER)).getCommonViewer());
  }

  private static TreeItem child(TreeItem parent, String text) {
    for (TreeItem i : parent.getItems()) {
      if (i.getText().equals(text)) {
        return i;
      }
    }
    return null;
  }

  private static List<String> sorted(List<String> l) {
    // A null comparator sorts in place by natural order; the same list is returned.
    l.sort(null);
    return l;
  }

  private static List<String> texts(TreeItem parent) {
    List<String> r = new ArrayList<>();
    for (TreeItem i : parent.getItems()) {
      r.add(i.getText());
    }
    return r;
  }

  private static TreeItem item(CommonViewer viewer, Object element) {
    // testFindItem returns null for an element whose item has not been created, so callers expand
    // first.
    return (TreeItem) viewer.testFindItem(element);
  }

  @Test
  public void generatedAndReferencedSourceFoldersListAndOpenTheirFiles() throws Exception {
    IProject p = project("generated");
    writeFile(p, "main.c", "#include \"ti_drivers_config.h\"\nint main(void) { return CONFIG_LED; }\n");
    writeFile(p, "board.js", "// board\n");
    waitForJobs();
    CommonViewer viewer = explorer();
    assertNull("no tool, no folder", ui(() -> {
      viewer.expandToLevel(p, 1);
      // Without the tool, the project has no Generated Source child.
      return child(item(viewer, p), "Generated Source");
    }));

    // the folders show once the tool is enabled; before a build the script's node lists no file
    assertEquals(1, addAndAnswer(p, "app.syscfg", IDialogConstants.YES_LABEL).size());
    // The script's node label is the tool's name, two spaces, and then the script name in
    // brackets.
    String node = CTIProjectCoreUtils.getSysConfigTool(
        CTIProjectCoreUtils.getActiveBuildConfiguration(p).getToolChain()).getName() + "  [app.syscfg]";
    assertEquals(List.of(), ui(() -> {
      viewer.expandToLevel(p, 3);
      return texts(child(child(item(viewer, p), "Generated Source"), node));
    }));
    assertEquals("the script's references", List.of("board.js"),
        ui(() -> texts(child(child(item(viewer, p), "Referenced Source"), node))));
    // The node for the same script under each folder has to carry its own data object.
    assertNotEquals("one script's node under each folder", ui(() -> child(child(item(viewer, p), "Generated Source"), node).getData()),
        ui(() -> child(child(item(viewer, p), "Referenced Source"), node).getData()));

    // A full build is requested explicitly because auto-build is off; it should produce
    // ti_drivers_config.c and .h under Debug/syscfg.
    p.build(IncrementalProjectBuilder.FULL_BUILD, null);
    waitForJobs();
    assertTrue(p.getFile("Debug/syscfg/ti_drivers_config.c").getLocation().toFile().isFile());
    // main.c includes the generated header and uses CONFIG_LED, so no error marker shows that
    // generation worked.
    assertTrue("main.c compiles with the generated header",
        p.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR);
    // Generated files are labelled as name, dash, folder; the list is sorted because the tree's
    // order is not checked.
    assertEquals(List.of("ti_drivers_config.c - Debug/syscfg", "ti_drivers_config.h - Debug/syscfg"),
        ui(() -> {
          viewer.expandToLevel(p, 3);
          return sorted(texts(child(child(item(viewer, p), "Generated Source"), node)));
        }));

    // opening a generated file opens it
    IEditorPart editor = ui(() -> {
      TreeItem file = child(child(child(item(viewer, p), "Generated Source"), node), "ti_drivers_config.c - Debug/syscfg");
      // Selects the item's data and reveals it, so the Open action below acts on that file.
      viewer.setSelection(new StructuredSelection(file.getData()), true);
      open();
      return page().getActiveEditor();
    });
    assertEquals(new FileEditorInput(p.getFile("Debug/syscfg/ti_drivers_config.c")), editor.getEditorInput());

    // opening a referenced source opens it too
    IEditorPart referenced = ui(() -> {
      TreeItem file = child(child(child(item(viewer, p), "Referenced Source"), node), "board.js");
      viewer.setSelection(new StructuredSelection(file.getData()), true);
      open();
      return page().getActiveEditor();
    });
    // The referenced file is compared by its location URI through IURIEditorInput.
    assertEquals(p.getFile("board.js").getLocationURI(), ((IURIEditorInput) referenced.getEditorInput()).getURI());
  }

  private static IWorkbenchPage page() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  private static void open() {
    CommonNavigator explorer = (CommonNavigator) page().findView(IPageLayout.ID_PROJECT_EXPLORER);
    // The explorer is activated so that its global Open handler acts on the explorer's selection.
    page().activate(explorer);
    IAction open = explorer.getViewSite().getActionBars().getGlobalActionHandler(ICommonActionConstants.OPEN);
    open.run();
  }

  @Test
  public void openActionOpensTheSysConfigEditorOnceForCollaboratingScripts() throws Exception {
    IProject p = project("open");
    // Enables the SysConfig tool directly, so writing the scripts asks no question.
    ProjectModifier.CCSProjectModificationCommand cmd = new ProjectModifier.CCSProjectModificationCommand(p);
    cmd.enableSysConfigTool = true;
    ProjectModifier.INSTANCE.modifyCCSProject(cmd, null);
    IFile a = writeFile(p, "a.syscfg", SCRIPT);
    IFile b = writeFile(p, "b.syscfg", SCRIPT);
    waitForJobs();
    CommonViewer viewer = explorer();
    IEditorPart editor = ui(() -> {
      viewer.expandToLevel(p, 1);
      viewer.setSelection(new StructuredSelection(a), true);
      open();
      return page().getActiveEditor();
    });
    assertEquals(EDITOR, editor.getSite().getId());
    assertEquals(new FileEditorInput(a), editor.getEditorInput());
    // The provider records the script it opened last.
    assertEquals("the editor is told the script", a, SysConfigFileOpenActionProvider.getMostRecentlyOpenedScriptFile());

    // b works with a: its open activates a's editor and opens no other
    IEditorPart second = ui(() -> {
      // The opened editor has focus, so the explorer is activated again before b is selected.
      page().activate(page().findView(IPageLayout.ID_PROJECT_EXPLORER));
      viewer.setSelection(new StructuredSelection(b), true);
      open();
      return page().getActiveEditor();
    });
    // Opening b, which works with a, returns a's editor, leaves one editor open, and clears the
    // recorded script.
    assertSame(editor, second);
    assertEquals(1, (int) ui(() -> page().getEditorReferences().length));
    assertNull(SysConfigFileOpenActionProvider.getMostRecentlyOpenedScriptFile());
  }
}
