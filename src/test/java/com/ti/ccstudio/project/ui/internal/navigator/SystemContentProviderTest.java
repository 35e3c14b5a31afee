/*
 * Checks the Project Explorer tree under a system project, using two executable projects and a
 * system.xml that maps one core to app1 and binds app1's import to app2's export. The test walks
 * the tree one level at a time through the viewer's content provider, expecting exactly one system
 * node at each level and checking its label. It then runs Open on the project node, writes a
 * system file that does not parse, and finally deletes the system project. In the last two steps
 * it also checks that nothing is logged as an error. The helpers ignore every child that is not a
 * SystemContentProvider.SystemViewNodeData, so other children of the same elements do not count.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.editors.SystemSettingsEditorTest;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;

/** Project Explorer under a system project: its mapped cores, their projects and dependencies; Open. */
public class SystemContentProviderTest {

  @After
  public void tearDown() throws Exception {
    // Removes every workspace project so the next test starts with an empty explorer.
    TestSupport.deleteAllProjects();
  }

  @Test
  public void projectExplorerShowsMappedCoresProjectsAndDependenciesOpensTheProjectAndLogsNoErrorWhenItIsDeleted() throws Exception {
    // Also cleared at the start, so projects left by earlier tests add no nodes to the explorer's
    // tree.
    TestSupport.deleteAllProjects();
    // Opening the view creates the CommonViewer whose content and label providers are read below.
    CommonNavigator explorer = ui(() -> (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
        .getActivePage().showView("org.eclipse.ui.navigator.ProjectExplorer"));
    IProject app1 = SystemSettingsEditorTest.exe("app1");
    IProject app2 = SystemSettingsEditorTest.exe("app2");
    // Starts from the empty system template; its system.xml is overwritten below.
    IProject sys = TestSupport.createProject("sys", SystemSettingsEditorTest.DEVICE, ToolChain.TICLANG,
        "com.ti.common.project.core.emptySystemProjectTemplate");
    // app1 declares the import LIB_DIR and app2 exports EXPORT_Y; the binding in system.xml ties
    // the two together, and the test expects app2 to then appear as app1's dependency.
    CCSProjectSettings.INSTANCE.setDeclaredImports(app1, Collections.singleton("LIB_DIR"));
    CCSProjectSettings.INSTANCE.setDefinedExports(app2, Collections.singletonMap("EXPORT_Y", "lib"));
    // p1 names app1 with the Debug configuration, p2 names app2 with none, and only the core
    // Cortex_M4_1 is mapped, to p1.
    TestSupport.writeFile(sys, "system.xml", "<system>\n"
        + "  <project id=\"p1\" name=\"app1\" configuration=\"Debug\">\n"
        + "    <binding name=\"LIB_DIR\" value=\"${ccs_eval_var:/app2/EXPORT_Y}\"/>\n"
        + "  </project>\n"
        + "  <project id=\"p2\" name=\"app2\"/>\n"
        + "  <core id=\"Cortex_M4_1\" project=\"p1\"/>\n"
        + "</system>\n");
    // Lets the work started by the project and file changes finish before the tree is read.
    TestSupport.waitForJobs();

    CommonViewer viewer = explorer.getCommonViewer();
    ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
    // The system project's only node is the category whose label is the coreProjects message.
    Object category = ui(() -> only(content.getChildren(sys)));
    assertEquals(ProjectUIMessages.projectExplorer_coreProjects, text(viewer, category));
    TestSupport.waitForJobs();
    // only the mapped core of the target's three
    Object core = ui(() -> only(content.getChildren(category)));
    assertEquals("Cortex_M4_1", text(viewer, core));
    Object project = ui(() -> only(content.getChildren(core)));
    // The project label is the name, two spaces, then the configuration in brackets; app2 is also
    // shown as [Debug] although its entry gives no configuration.
    assertEquals("app1  [Debug]", text(viewer, project));
    Object dependency = ui(() -> only(content.getChildren(project)));
    assertEquals("app2  [Debug]", text(viewer, dependency));
    // hasChildren must agree with the child that getChildren just returned.
    assertTrue(content.hasChildren(project));

    // Open on the project node reveals the mapped project
    ui(() -> {
      // The selection path runs from the system project down to the project node, and true reveals
      // it.
      viewer.setSelection(new TreeSelection(new TreePath(new Object[] {sys, category, core, project})), true);
      return null;
    });
    TestSupport.waitForJobs();
    ui(() -> {
      IAction open = explorer.getViewSite().getActionBars().getGlobalActionHandler(ICommonActionConstants.OPEN);
      open.run();
      return null;
    });
    TestSupport.waitForJobs();
    IStructuredSelection selected = ui(() -> viewer.getStructuredSelection());
    // Open selects the mapped IProject itself rather than the tree node.
    assertEquals(app1, selected.getFirstElement());

    // a system file that does not parse: the system project shows no nodes and nothing fails
    assertEquals(Collections.emptyList(), TestSupport.errorsLoggedDuring(() -> {
      // A truncated root element, so the file cannot be parsed.
      TestSupport.writeFile(sys, "system.xml", "<system");
      TestSupport.waitForJobs();
      assertEquals(List.of(), ui(() -> nodes(content.getChildren(sys))));
      assertEquals(List.of(), ui(() -> nodes(content.getChildren(category))));
      // The core node obtained earlier now has no children.
      assertFalse(ui(() -> content.hasChildren(core)));
      assertEquals(List.of(), ui(() -> nodes(content.getChildren(core))));
    }));

    // deleting the system project: the dependency collection logs no error
    assertEquals(Collections.emptyList(), TestSupport.errorsLoggedDuring(() -> {
      // Deleting with force on; its dependency handling must not log an error.
      sys.delete(true, true, null);
      TestSupport.waitForJobs();
    }));
  }

  /**
   * The failure message is the list of nodes found, so the output shows what was there instead of
   * a single node.
   */
  static Object only(Object[] children) {
    List<Object> nodes = nodes(children);
    assertEquals(nodes.toString(), 1, nodes.size());
    return nodes.get(0);
  }

  /**
   * Keeps only the system view's own nodes, in order; an empty array gives an empty list.
   */
  static List<Object> nodes(Object[] children) {
    List<Object> nodes = new ArrayList<>();
    for (Object c : children) {
      if (c instanceof SystemContentProvider.SystemViewNodeData) {
        nodes.add(c);
      }
    }
    return nodes;
  }

  /**
   * Returns the text the viewer's label provider gives the element.
   */
  static String text(CommonViewer viewer, Object element) {
    return ui(() -> ((org.eclipse.jface.viewers.ILabelProvider) viewer.getLabelProvider()).getText(element));
  }
}
