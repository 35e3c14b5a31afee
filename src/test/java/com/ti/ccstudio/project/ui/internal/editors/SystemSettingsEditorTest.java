/*
 * Drives SystemSettingsEditor on system.xml of a system project built beside two executable
 * projects of the same dual-core device. It works the form page through SWT widgets found by type
 * and index, and checks the XML either in the editor's source document or on disk after doSave.
 * Selection events are sent by hand because setting a Combo or Tree selection in code notifies no
 * listener. Dialogs opened by a press are answered through whenShell, which stores the first
 * failure in the static answerFailure; a test that uses it calls rethrow afterwards, and setUp
 * clears the field between tests.
 */
package com.ti.ccstudio.project.ui.internal.editors;

import static com.ti.ccstudio.project.ui.tests.TestSupport.button;
import static com.ti.ccstudio.project.ui.tests.TestSupport.findAll;
import static com.ti.ccstudio.project.ui.tests.TestSupport.press;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.ccstudio.ui.forms.editors.XMLSourcePage;
import com.ti.common.core.ICommonTypes.ToolChain;

/**
 * The system settings editor on a system project of the two-core device with two executable
 * projects: mapping a core, removing it, binding an import through the binding dialog.
 */
public class SystemSettingsEditorTest {

  /**
   * The device of every project created here; its first core appears in the cores tree as
   * Cortex_M4_0.
   */
  public static final String DEVICE = "CortexM.DUALCORE";

  /**
   * The first failure raised while answering a dialog on the UI thread, kept so the test thread
   * can throw it after the dialog is gone.
   */
  static Throwable answerFailure;

  IProject sys;
  IProject app1;
  IProject app2;
  IFile systemFile;

  @Before
  public void setUp() throws Exception {
    // Removes projects left by an earlier test first, since tearDown only closes editors.
    TestSupport.deleteAllProjects();
    app1 = exe("app1");
    app2 = exe("app2");
    sys = TestSupport.createProject("sys", DEVICE, ToolChain.TICLANG,
        "com.ti.common.project.core.emptySystemProjectTemplate");
    systemFile = sys.getFile("system.xml");
    // Reset for each test so a failure from an earlier test's dialog is never rethrown here.
    answerFailure = null;
  }

  @After
  public void tearDown() {
    TestSupport.closeAllEditors();
  }

  /**
   * Creates an executable project on DEVICE with the TI Clang toolchain from the empty project
   * template.
   */
  public static IProject exe(String name) throws Exception {
    return TestSupport.createProject(name, DEVICE, ToolChain.TICLANG, "com.ti.common.project.core.emptyProjectTemplate");
  }

  @Test
  public void mapCoreToProjectAndConfigurationThenRemoveIt() throws Exception {
    SystemSettingsEditor editor = open();
    ui(() -> {
      Control page = editor.findPage(SystemProjectSettingsPage.PAGE_ID).getPartControl();
      // The first Tree on the page lists the cores, and the first core starts out selected.
      Tree cores = findAll(page, Tree.class).get(0);
      assertEquals("Cortex_M4_0 (Cortex M)", cores.getSelection()[0].getText());
      Combo projects = findAll(page, Combo.class).get(0);
      Combo configurations = findAll(page, Combo.class).get(1);
      // only the executable projects of the core's ISA and target, not the system project
      assertArrayEquals(new String[] {"app1", "app2"}, projects.getItems());
      // Picking only a project maps the core with the match configuration: the combo shows the
      // match label, and the source already holds a core entry that points to project id p1.
      select(projects, "app1");
      assertEquals(ProjectUIMessages.systemEditor_match_label, configurations.getText());
      assertTrue(document(editor).get().contains("<core id=\"Cortex_M4_0\" project=\"p1\"/>"));
      // Choosing a concrete configuration changes the project entry, and the core's label gains ':
      // app1 [Debug]'.
      select(configurations, "Debug");
      assertEquals("Cortex_M4_0 (Cortex M) : app1 [Debug]", cores.getSelection()[0].getText());
      assertTrue(editor.isDirty());
      // doSave with a null monitor writes system.xml; read then checks the file on disk instead of
      // the editor's document.
      editor.doSave(null);
      return null;
    });
    String saved = read(systemFile);
    assertTrue(saved, saved.contains("<project configuration=\"Debug\" id=\"p1\" name=\"app1\"/>"));
    assertTrue(saved, saved.contains("<core id=\"Cortex_M4_0\" project=\"p1\"/>"));

    ui(() -> {
      Control page = editor.findPage(SystemProjectSettingsPage.PAGE_ID).getPartControl();
      // Remove acts on the core that is still selected: its entry leaves the file, while the
      // project entry for app1 stays.
      press(button(page, ProjectUIMessages.systemEditor_removeButton_text));
      editor.doSave(null);
      return null;
    });
    saved = read(systemFile);
    assertFalse(saved, saved.contains("<core"));
    assertTrue(saved, saved.contains("name=\"app1\""));
  }

  @Test
  public void bindDeclaredImportToAnotherProjectsExport() throws Exception {
    // app1 declares the import LIB_DIR and app2 exports EXPORT_Y, the pair that the binding dialog
    // is to join.
    CCSProjectSettings.INSTANCE.setDeclaredImports(app1, Collections.singleton("LIB_DIR"));
    CCSProjectSettings.INSTANCE.setDefinedExports(app2, Collections.singletonMap("EXPORT_Y", "lib"));
    SystemSettingsEditor editor = open();
    // Registered before the bind press further down; the answer runs once the binding dialog
    // opens.
    whenShell(ProjectUIMessages.systemEditor_editDialog_title, binding -> {
      // The third Text of the binding dialog holds the value, which starts empty, so OK starts
      // disabled.
      Text value = findAll(binding, Text.class).get(2);
      assertEquals("", value.getText());
      assertFalse(button(binding, "OK").isEnabled());
      // A nested registration: the export picker opens from inside this answer when the exports
      // button is pressed.
      whenShell(ProjectUIMessages.systemEditor_exportVarDialog_title, exports -> {
        Tree tree = findAll(exports, Tree.class).get(0);
        // Exporting projects come first and the system project comes last; app2's first child is
        // its single export, EXPORT_Y.
        assertEquals("app2", tree.getItem(0).getText());
        assertEquals("sys", tree.getItem(tree.getItemCount() - 1).getText());
        select(tree.getItem(0).getItem(0));
        press(button(exports, "OK"));
      });
      press(button(binding, ProjectUIMessages.systemEditor_exportsButton_text));
      // Choosing the export fills the value as a ccs_eval_var reference of the form
      // /project/variable.
      assertEquals("${ccs_eval_var:/app2/EXPORT_Y}", value.getText());
      press(button(binding, "OK"));
    });
    ui(() -> {
      Control page = editor.findPage(SystemProjectSettingsPage.PAGE_ID).getPartControl();
      // The bindings tree follows the project chosen in the first combo, so app1 is selected
      // before its imports are read.
      select(findAll(page, Combo.class).get(0), "app1");
      // The second Tree holds the bindings, grouped under a build variables category.
      Tree bindings = findAll(page, Tree.class).get(1);
      TreeItem category = bindings.getItem(0);
      assertEquals(ProjectUIMessages.generalSettingsPage_systemTab_buildVariables, category.getText());
      assertEquals("LIB_DIR", category.getItem(0).getText());
      select(category.getItem(0));
      // This press opens the binding dialog, which the registration above answers.
      press(button(page, ProjectUIMessages.systemEditor_bindButton_text));
      editor.doSave(null);
      return null;
    });
    // Throws any failure from the dialog answers before the file checks, so a dialog assertion is
    // reported rather than a missing binding.
    rethrow();
    String saved = read(systemFile);
    assertTrue(saved, saved.contains("<binding name=\"LIB_DIR\" value=\"${ccs_eval_var:/app2/EXPORT_Y}\"/>"));
    // the bound project joins the system as a project configuration of its own
    assertTrue(saved, saved.contains("<project configuration=\"@match\" id=\"p2\" name=\"app2\"/>"));
  }

  @Test
  public void sourceThatDoesNotParseShowsTheErrorOnTheFormPages() throws Exception {
    SystemSettingsEditor editor = open();
    ui(() -> {
      Control page = editor.findPage(SystemProjectSettingsPage.PAGE_ID).getPartControl();
      // Setting the shared source document makes the form pages re-parse it; a core that names an
      // undeclared project id puts the parse error into the page's first Text.
      document(editor).set("<system><core id=\"x\" project=\"nope\"/></system>");
      Text error = findAll(page, Text.class).get(0);
      assertTrue(error.getText(), error.getText().contains("Unknown project configuration id: nope"));
      assertTrue(error.isVisible());
      // A valid, empty system hides the error again.
      document(editor).set("<system/>");
      assertFalse(error.isVisible());
      return null;
    });
  }

  @Test
  public void matchFollowsTheSystemProjectsActiveConfigurationWhileTheEditorIsOpen() throws Exception {
    // Writes, before the editor opens, a system that maps the core with the match configuration.
    TestSupport.writeFile(sys, "system.xml", "<system><project id=\"p1\" name=\"app1\" configuration=\"@match\"/>"
        + "<core id=\"Cortex_M4_0\" project=\"p1\"/></system>");
    SystemSettingsEditor editor = open();
    Tree cores = ui(() -> findAll(editor.findPage(SystemProjectSettingsPage.PAGE_ID).getPartControl(), Tree.class).get(0));
    // With match, the label shows the system project's active configuration, Debug at first; the
    // mapped core is the first child of the first top item.
    assertEquals("Cortex_M4_0 (Cortex M) : app1 [Debug]", ui(() -> cores.getItem(0).getItem(0).getText()));
    // Changing sys's active configuration has to relabel the open editor by the time jobs finish.
    setActiveConfiguration(sys, "Release");
    assertEquals("Cortex_M4_0 (Cortex M) : app1 [Release]", ui(() -> cores.getItem(0).getItem(0).getText()));

    // closed, the editor no longer listens
    assertEquals(Collections.emptyList(), TestSupport.loggedDuring(() -> {
      ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editor, false));
      // After the close, changing the configuration again must log nothing; an empty log shows
      // that the editor's listener was removed.
      setActiveConfiguration(sys, "Debug");
    }));
  }

  static void setActiveConfiguration(IProject project, String name) throws Exception {
    // Fetches a writable description (true), switches its active configuration by name, stores it
    // back, and waits for jobs so listeners have run before the caller asserts.
    ICProjectDescription d = CoreModel.getDefault().getProjectDescription(project, true);
    d.setActiveConfiguration(d.getConfigurationByName(name));
    CoreModel.getDefault().setProjectDescription(project, d);
    TestSupport.waitForJobs();
  }

  // ================================================================ helpers

  SystemSettingsEditor open() {
    // IDE.openEditor picks the editor registered for system.xml; the assertion checks that it is a
    // SystemSettingsEditor.
    IEditorPart part = ui(() -> IDE.openEditor(
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), systemFile));
    assertTrue(String.valueOf(part), part instanceof SystemSettingsEditor);
    return (SystemSettingsEditor) part;
  }

  static IDocument document(SystemSettingsEditor editor) {
    // The source page's document for the editor input; the tests edit it to drive the form pages.
    return ((XMLSourcePage) editor.findPage("SourcePage")).getDocumentProvider().getDocument(editor.getEditorInput());
  }

  static String read(IFile file) throws Exception {
    // Reads the bytes on disk as UTF-8, outside the workspace API, to see exactly what doSave
    // wrote.
    return new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
  }

  public static void select(Combo combo, String item) {
    // When the item is missing, this fails and lists the combo's items instead of selecting index
    // -1.
    assertTrue(item + " in " + List.of(combo.getItems()), combo.indexOf(item) >= 0);
    combo.select(combo.indexOf(item));
    // select() notifies no listener, so Selection is sent by hand.
    combo.notifyListeners(SWT.Selection, new Event());
  }

  public static void select(TreeItem item) {
    // Sets the tree selection, then sends Selection with event.item set for listeners that read
    // the item from the event.
    item.getParent().setSelection(item);
    Event e = new Event();
    e.item = item;
    item.getParent().notifyListeners(SWT.Selection, e);
  }

  /** Answers the dialog with this title once it shows (on the UI thread); a failure closes it. */
  public static void whenShell(String title, Consumer<Shell> answer) {
    // Waits up to 30000 ms for a shell with exactly this title; if none shows, the last callback
    // records an AssertionError for rethrow.
    TestSupport.whenShell(shell -> title.equals(shell.getText()), 30000, shell -> {
      try {
        answer.accept(shell);
      } catch (Throwable t) {
        // Only the first failure is kept; closing the shell ends the dialog so the waiting code
        // can go on.
        answerFailure = answerFailure != null ? answerFailure : t;
        if (!shell.isDisposed()) {
          shell.close();
        }
      }
    }, () -> answerFailure = new AssertionError("no dialog " + title));
  }

  public static void rethrow() throws Exception {
    // Reads and clears the failure so it is thrown only once; Exceptions are thrown as they are,
    // and other throwables as Error.
    Throwable t = answerFailure;
    answerFailure = null;
    if (t instanceof Exception) {
      throw (Exception) t;
    }
    if (t != null) {
      throw (Error) t;
    }
  }
}
