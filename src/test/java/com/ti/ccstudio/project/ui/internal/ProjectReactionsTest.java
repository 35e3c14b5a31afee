/*
 * Checks what the plug-in does in response to workspace and editor events, using MSP430 projects
 * made from two templates. EMPTY gives nothing to open, and WITH_MAIN gives a main.c. The tests
 * check that a created project restores a maximized view and opens its files, that saving an
 * editor re-indexes only that file's project, and that the property tester is reached through the
 * plug-in's namespace. tearDown closes editors before it deletes the projects.
 */
package com.ti.ccstudio.project.ui.internal;

import static com.ti.ccstudio.project.ui.tests.TestSupport.createProject;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static com.ti.ccstudio.project.ui.tests.TestSupport.waitForJobs;
import static com.ti.ccstudio.project.ui.tests.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.internal.core.index.IndexManager;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.common.core.ICommonTypes.ToolChain;

/** The plug-in's reactions to project events and editor saves, and its property tester. */
public class ProjectReactionsTest {

  private static final String EMPTY = "com.ti.common.project.core.emptyProjectTemplate";
  private static final String WITH_MAIN = "com.ti.common.project.core.emptyProjectWithMainTemplate";

  @After
  public void tearDown() throws Exception {
    TestSupport.closeAllEditors();
    TestSupport.deleteAllProjects();
  }

  private static IWorkbenchPage page() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  @Test
  public void createdProjectRestoresZoomedViewsAndOpensItsImportantFiles() throws Exception {
    // The explorer is maximized first, so that a restore after project creation can be observed.
    IViewReference explorer = ui(() -> {
      page().showView("org.eclipse.ui.navigator.ProjectExplorer");
      IViewReference ref = page().findViewReference("org.eclipse.ui.navigator.ProjectExplorer");
      page().setPartState(ref, IWorkbenchPage.STATE_MAXIMIZED);
      return ref;
    });
    // a project with nothing to open: the views are only restored
    createProject("zoom1", "MSP430.MSP430F1000", ToolChain.TI, EMPTY);
    waitForJobs();
    // The cast unboxes the Integer that ui returns, so assertEquals(long, long) is chosen and
    // compared with STATE_RESTORED.
    assertEquals(IWorkbenchPage.STATE_RESTORED, (int) ui(() -> page().getPartState(explorer)));
    // The EMPTY template leaves no editor open, which separates this case from the WITH_MAIN one
    // below.
    assertEquals(0, (int) ui(() -> page().getEditorReferences().length));

    IProject p = createProject("open1", "MSP430.MSP430F1000", ToolChain.TI, WITH_MAIN);
    waitForJobs();
    // findEditor matches by editor input, so a FileEditorInput on main.c finds the editor the
    // plug-in opened.
    IEditorPart editor = ui(() -> page().findEditor(new FileEditorInput(p.getFile("main.c"))));
    assertNotNull("main.c is opened", editor);
  }

  @Test
  public void savedEditorReindexesItsProjectOnly() throws Exception {
    IProject p = createProject("index1", "MSP430.MSP430F1000", ToolChain.TI, EMPTY);
    // A second project lets the test show that the re-index stays within the saved file's project.
    IProject other = createProject("index2", "MSP430.MSP430F1000", ToolChain.TI, EMPTY);
    IFile main = writeFile(p, "main.c", "int main(void) { return 0; }\n");
    // written beside the workspace's back: only a re-index (which refreshes) brings them in
    Files.write(p.getLocation().append("extra.c").toFile().toPath(), "int extra;\n".getBytes(StandardCharsets.UTF_8));
    // The other project gets the same untracked file, so if it stays unseen, that project was not
    // refreshed.
    Files.write(other.getLocation().append("extra.c").toFile().toPath(), "int extra;\n".getBytes(StandardCharsets.UTF_8));

    ITextEditor editor = ui(() -> (ITextEditor) IDE.openEditor(page(), main, "org.eclipse.ui.DefaultTextEditor"));
    waitForJobs();
    // Before the save the workspace has not seen extra.c, so its later presence comes from the
    // save.
    assertFalse(p.getFile("extra.c").exists());
    ui(() -> {
      editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("int main(void) { return 1; }\n");
      // The save uses a null progress monitor, and waitForJobs after it lets the scheduled
      // re-index finish.
      editor.doSave(null);
      return null;
    });
    waitForJobs();

    assertTrue(p.getFile("extra.c").exists());
    // Existing as a resource is not enough: the indexer's file map must hold extra.c's full path.
    assertTrue(((IndexManager) CCorePlugin.getIndexManager()).getIndexedFiles(p).containsKey(p.getFile("extra.c").getFullPath()));
    // Same name in the other project, still not known to the workspace.
    assertFalse(other.getFile("extra.c").exists());
  }

  @Test
  public void propertyTesterAnswersThroughItsNamespace() throws Exception {
    IProject ccs = createProject("tester1", "MSP430.MSP430F1000", ToolChain.TI, EMPTY);
    // The plain project has no CCS nature and no build model, so it serves as the negative case.
    IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
    plain.create(null);
    plain.open(null);
    IFile plainConfig = writeFile(plain, "board.ccxml", "<configurations/>\n");
    // (in a project without a build model, so that no enable-the-tool question comes)
    IFile syscfg = writeFile(plain, "app.syscfg", "// empty\n");

    // isCCSProjectNature takes the nature id as its expected value and answers both for the
    // project and for a file inside it.
    assertTrue(test(ccs, "isCCSProjectNature", "com.ti.ccstudio.core.ccsnature"));
    assertTrue(test(ccs.getFile(".project"), "isCCSProjectNature", "com.ti.ccstudio.core.ccsnature"));
    assertFalse(test(syscfg, "isCCSProjectNature", "com.ti.ccstudio.core.ccsnature"));
    assertTrue(test(syscfg, "isSysConfigFile", null));
    assertFalse(test(plainConfig, "isSysConfigFile", null));
    // A folder is never a SysConfig file, even inside a CCS project.
    assertFalse(test(ccs.getFolder("targetConfigs"), "isSysConfigFile", null));

    // the generated target configuration counts; a project without one has none until one is set
    assertTrue(test(ccs, "hasValidTargetConfigFile", null));
    // Without an active target configuration set, a .ccxml file in the plain project does not
    // count.
    assertFalse(test(plainConfig, "hasValidTargetConfigFile", null));
    TargetConfigurationManager.INSTANCE.setActiveTargetConfigurationProperty(plain, "board.ccxml");
    // Once the project property names board.ccxml, that same file counts as a valid target
    // configuration.
    assertTrue(test(plainConfig, "hasValidTargetConfigFile", null));
    plain.close(null);
    // After the plain project is closed, both properties answer false for it.
    assertFalse(test(plain, "hasValidTargetConfigFile", null));
    assertFalse(test(plain, "isCCSProjectNature", "org.eclipse.core.resources.nature"));
  }

  /** Evaluates the property as plugin.xml's expressions do: by namespace, through the extension registry. */
  private static boolean test(Object receiver, String property, Object expected) throws Exception {
    // The context has no parent, and the receiver is its default variable, as in a plugin.xml test
    // element.
    IEvaluationContext context = new EvaluationContext(null, receiver);
    // Only TRUE counts, so both FALSE and NOT_LOADED, which means the tester's plug-in was not
    // found or not active, make the test fail.
    return new TestExpression("com.ti.ccstudio.project.ui", property, null, expected).evaluate(context) == EvaluationResult.TRUE;
  }
}
