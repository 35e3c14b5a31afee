/*
 * Drives a project's Properties dialog through its widgets and checks what it does to the build
 * model and the workspace. Each test creates a project with TestSupport and opens its General page
 * with TestSupport.openGeneralPage. It then works the widgets inside TestSupport.ui, and after OK
 * it waits for jobs before reading settings back. A dialog opened by a button press blocks that
 * press's UI call, so whenShellOpens registers a handler before the press; the handler answers and
 * closes the next matching shell. tearDown closes leftover preference dialogs and deletes every
 * project, so no test sees another's project.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import static com.ti.ccstudio.project.ui.tests.TestSupport.button;
import static com.ti.ccstudio.project.ui.tests.TestSupport.find;
import static com.ti.ccstudio.project.ui.tests.TestSupport.findAll;
import static com.ti.ccstudio.project.ui.tests.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.preferences.CodegenToolsPreferencePage;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.internal.CommonUIMessages;

/**
 * The Properties dialog of a project, opened as the plug-in opens it: its General and Build nodes,
 * the tool nodes of the configuration shown and the Basic/Advanced toggle; on the General page, OK
 * saves the compiler version and the products into the project's model, a change of the device
 * family is confirmed first and then makes a project for the new family, and "More..." opens the
 * compiler preference page.
 */
public class ProjectPropertiesDialogTest {

  /**
   * Id of the Build node in the dialog's preference tree; its direct sub nodes must be exactly the
   * tool ids of the configuration chosen on its page.
   */
  private static final String BUILD_ID = "com.ti.ccstudio.project.ui.properties.build"; //$NON-NLS-1$

  /**
   * Written as the compiler combo lists it and as Version.toDisplayString(true) renders it, so one
   * string serves both for selecting the version and for the later equality checks.
   */
  private static final String NEW_COMPILER = "TI v20.2.7.LTS"; //$NON-NLS-1$

  @After
  public void tearDown() throws Exception {
    // Runs after every test, even a failed one, so a dialog left open by a failed assertion is
    // gone before the next test opens its own.
    TestSupport.closePreferenceDialogs();
    TestSupport.deleteAllProjects();
  }

  @Test
  public void nodesFollowTheConfigurationAndTheViewMode() throws Exception {
    IProject project = TestSupport.createProject("nodes", "MSP430.MSP430F1000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    IConfiguration active = ProjectCoreUtils.getActiveBuildConfiguration(project);
    // Any configuration other than the active one; findFirst().get() throws if the created project
    // has a single configuration, so the test relies on the project having at least two.
    IConfiguration other = Arrays.stream(active.getManagedProject().getConfigurations()).filter(c -> c != active).findFirst().get();
    // The second argument names the General page tab to show; null names none.
    PreferenceDialog dialog = TestSupport.openGeneralPage(project, null);
    TestSupport.ui(() -> {
      IPreferenceNode build = dialog.getPreferenceManager().find(BUILD_ID);
      assertNotNull(build);
      // Both sides are sorted sets of ids, so node order doesn't matter but a missing or extra
      // tool node fails the check.
      assertEquals(toolIds(active), nodeIds(build));
      IPreferenceNode compiler = build.findSubNode(CTIProjectCoreUtils.getCompilerTool(active.getToolChain()).getId());
      // The compiler node is the only one checked for children, since option categories hang below
      // it as sub nodes.
      assertTrue("option categories under the compiler", compiler.getSubNodes().length > 0); //$NON-NLS-1$

      // another configuration chosen on the Build page
      dialog.getTreeViewer().setSelection(new StructuredSelection(build), true);
      // The Build page's configuration combo is found as the combo that lists the other
      // configuration's name.
      Combo configurations = find((Composite) build.getPage().getControl(), Combo.class, c -> c.indexOf(other.getName()) >= 0);
      configurations.select(configurations.indexOf(other.getName()));
      // select() alone fires no event, so Selection is sent by hand; this lets the page rebuild
      // the tool nodes for the newly chosen configuration.
      configurations.notifyListeners(SWT.Selection, new Event());
      assertEquals(toolIds(other), nodeIds(build));

      // the Basic/Advanced toggle shows and hides the platform's project nodes
      Link toggle = find(dialog.getShell(), Link.class, l -> true);
      // The link's text tells the current mode: if it offers to hide advanced settings, advanced
      // mode is on and the platform's natures page must be shown.
      boolean advanced = toggle.getText().equals(ProjectUIMessages.dynamicPropertiesPageManager_hideAdvancedSettings);
      assertEquals(advanced, isShown(dialog, "org.eclipse.ui.propertypages.project.natures")); //$NON-NLS-1$
      // Each Selection on the link flips the mode and with it whether the natures page is shown,
      // while the General page stays shown in both modes.
      toggle.notifyListeners(SWT.Selection, new Event());
      assertEquals(!advanced, isShown(dialog, "org.eclipse.ui.propertypages.project.natures")); //$NON-NLS-1$
      assertTrue(isShown(dialog, GeneralSettingsPage.PAGE_ID));
      // The second flip brings the dialog back to the mode it started in.
      toggle.notifyListeners(SWT.Selection, new Event());
      return null;
    });
  }

  @Test
  public void okSavesCompilerVersionAndProducts() throws Exception {
    IProject project = TestSupport.createProject("general", "MSP430.MSP430F1000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    IConfiguration cfg = ProjectCoreUtils.getActiveBuildConfiguration(project);
    // Two products are stored before the dialog opens, so the Products table starts with exactly
    // two rows, in LinkedHashSet order: driverlib first, rtos second.
    CTIProjectCoreUtils.setProducts(cfg, new LinkedHashSet<>(Arrays.asList(
        new ProductReference("sample.driverlib", new Version("2.1.0")), //$NON-NLS-1$ //$NON-NLS-2$
        new ProductReference("sample.rtos", new Version("1.1.0"))))); //$NON-NLS-1$ //$NON-NLS-2$
    // Writes the products to the project's files, so the page reads them from the project.
    ManagedBuildManager.saveBuildInfo(project, true);

    // Asks for the PRODUCTS tab; each tab carries its id as the widget data "CTI.TAB_ID", which is
    // how the selection is checked.
    PreferenceDialog dialog = TestSupport.openGeneralPage(project, GeneralSettingsPage.TAB_ID__PRODUCTS);
    TestSupport.ui(() -> {
      Composite area = dialog.getShell();
      TabFolder tabs = find(area, TabFolder.class, t -> true);
      assertEquals("the PRODUCTS tab is shown", GeneralSettingsPage.TAB_ID__PRODUCTS, //$NON-NLS-1$
          tabs.getSelection()[0].getData("CTI.TAB_ID")); //$NON-NLS-1$
      // The products table is found as the one with two rows; row 0 is sample.driverlib, so
      // removing it should leave only sample.rtos.
      Table products = find(area, Table.class, t -> t.getItemCount() == 2);
      products.setSelection(0);
      // Selection is notified so that the page's Remove button acts on row 0.
      products.notifyListeners(SWT.Selection, new Event());
      press(find(area, Button.class, b -> CommonUIMessages.btnRemove_label.equals(b.getText())));
      assertEquals(1, products.getItemCount());

      selectCompiler(area, NEW_COMPILER);
      press(button(area, IDialogConstants.OK_ID));
      return null;
    });
    // Waits for jobs, so that work set off by OK has finished before the dialog and the files are
    // checked.
    TestSupport.waitForJobs();
    // JFace's getShell() returns null once the window has closed, which is how a closed dialog is
    // detected.
    assertTrue("OK closes the dialog", dialog.getShell() == null); //$NON-NLS-1$

    // read back from the project's files
    project.close(null);
    project.open(null);
    cfg = ProjectCoreUtils.getActiveBuildConfiguration(project);
    assertEquals(NEW_COMPILER, ProjectCoreUtils.getCodegenVersion(cfg, false).toDisplayString(true));
    List<String> saved = new ArrayList<>();
    // Each own product is written as "typeId version", for example "sample.rtos 1.1.0", so ids and
    // versions are compared together.
    for (ProductReference p : CTIProjectCoreUtils.getConfigurationSettings(cfg).getOwnProducts(false)) {
      saved.add(p.typeId + ' ' + p.version);
    }
    assertEquals(Arrays.asList("sample.rtos 1.1.0"), saved); //$NON-NLS-1$
  }

  @Test
  public void moreOpensTheCompilerPreferencePage() throws Exception {
    IProject project = TestSupport.createProject("more", "MSP430.MSP430F1000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    PreferenceDialog dialog = TestSupport.openGeneralPage(project, null);
    // Every compiler version found for the families of both devices, as sorted "family version"
    // strings, is what the preference page must list.
    Set<String> expected = new TreeSet<>();
    for (String deviceId : new String[] {"MSP430.MSP430F1000", "CortexM.ARMCM4"}) { //$NON-NLS-1$ //$NON-NLS-2$
      ISAFamily family = Device.getInstance(deviceId).getISAFamily();
      for (Version v : CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions(family)) {
        expected.add(family.getName() + ' ' + v.toDisplayString(true));
      }
    }
    Set<String> listed = new TreeSet<>();
    // Registered before More is pressed, because the preference dialog it opens blocks that press.
    // It matches only a PreferenceDialog whose selected page is a CodegenToolsPreferencePage. It
    // reads columns 0 and 2 of every row into the same "family version" form, then closes the
    // dialog so the press returns.
    whenShellOpens(s -> s.getData() instanceof PreferenceDialog
        && ((PreferenceDialog) s.getData()).getSelectedPage() instanceof CodegenToolsPreferencePage, s -> {
          for (TableItem item : find(s, Table.class, t -> true).getItems()) {
            listed.add(item.getText(0) + ' ' + item.getText(2));
          }
          ((PreferenceDialog) s.getData()).close();
        });
    TestSupport.ui(() -> {
      press(find(dialog.getShell(), Button.class, b -> CommonUIMessages.btnMore_label.equals(b.getText())));
      return null;
    });
    // A non-empty expectation keeps the equality below from passing when no compiler is found at
    // all.
    assertFalse(expected.isEmpty());
    assertEquals(expected, listed);
  }

  @Test
  public void deviceFilterThatIsNoExpressionListsNoDevice() throws Exception {
    IProject project = TestSupport.createProject("filter", "MSP430.MSP430F1000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    PreferenceDialog dialog = TestSupport.openGeneralPage(project, null);
    // loggedDuring collects the statuses logged while the block runs, so the empty list compared
    // below means the filter text led to no logged status.
    List<IStatus> logged = TestSupport.loggedDuring(() -> {
      TestSupport.ui(() -> {
        // The filter combo is the one listing the "none" entry; "MSP430F1(" has an unclosed
        // parenthesis, so it is not a valid expression.
        find(dialog.getShell(), Combo.class, c -> c.indexOf(ProjectCoreMessages.device_filter_none) >= 0).setText("MSP430F1("); //$NON-NLS-1$
        return null;
      });
      // The pause gives the filter's work time to start before waitForJobs, so anything it logs
      // falls inside the collected window.
      TestSupport.sleep(500);
      TestSupport.waitForJobs();
    });
    assertEquals(new ArrayList<IStatus>(), logged);
  }

  @Test
  public void deviceFamilyChangeIsConfirmedAndMakesANewProject() throws Exception {
    IProject project = TestSupport.createProject("family", "MSP430.MSP430F1000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    PreferenceDialog dialog = TestSupport.openGeneralPage(project, null);
    TestSupport.ui(() -> {
      // Selecting a compiler gives the page a change to apply on OK.
      selectCompiler(dialog.getShell(), NEW_COMPILER);
      return null;
    });
    // meanwhile the configuration was moved to a device of another family: the page's MSP430
    // settings no longer fit it
    IConfiguration cfg = ProjectCoreUtils.getActiveBuildConfiguration(project);
    // Moving the configuration to another family's device while the dialog is open makes OK meet a
    // family change and ask first.
    new CCSConfigurationSettings(cfg).setDeviceId("CortexM.ARMCM4"); //$NON-NLS-1$
    // The project a confirmed change creates is named "family__MSP430"; it must not exist until
    // the question is answered with yes.
    IProject duplicate = ResourcesPlugin.getWorkspace().getRoot().getProject("family__MSP430"); //$NON-NLS-1$

    // Answer 1 refuses the change.
    String question = pressOkAndAnswer(dialog, 1);
    assertTrue(question, question.contains("family__MSP430")); //$NON-NLS-1$
    assertFalse("refused: the dialog stays open", dialog.getShell() == null); //$NON-NLS-1$
    assertFalse(duplicate.exists());

    // Answer 0 accepts: OK closes the dialog and creates the new project with the page's device
    // and compiler.
    pressOkAndAnswer(dialog, 0);
    TestSupport.waitForJobs();
    assertTrue(dialog.getShell() == null);
    assertTrue(duplicate.exists());
    IConfiguration created = ProjectCoreUtils.getActiveBuildConfiguration(duplicate);
    assertEquals("MSP430.MSP430F1000", ProjectCoreUtils.getDeviceId(created)); //$NON-NLS-1$
    assertEquals(NEW_COMPILER, ProjectCoreUtils.getCodegenVersion(created, false).toDisplayString(true));
    // the project itself keeps its configuration
    assertEquals("CortexM.ARMCM4", ProjectCoreUtils.getDeviceId(ProjectCoreUtils.getActiveBuildConfiguration(project))); //$NON-NLS-1$
  }

  /**
   * Sorted ids of every tool in the configuration's tool chain, in the same form as nodeIds so the
   * two can be compared.
   */
  private static Set<String> toolIds(IConfiguration cfg) {
    Set<String> ids = new TreeSet<>();
    for (ITool tool : cfg.getToolChain().getTools()) {
      ids.add(tool.getId());
    }
    return ids;
  }

  /**
   * Direct sub nodes only; deeper nodes such as option categories are not collected.
   */
  private static Set<String> nodeIds(IPreferenceNode node) {
    Set<String> ids = new TreeSet<>();
    for (IPreferenceNode n : node.getSubNodes()) {
      ids.add(n.getId());
    }
    return ids;
  }

  /** Whether the dialog's tree shows the node at its root. */
  private static boolean isShown(PreferenceDialog dialog, String id) {
    // Only root items are scanned, so a node nested below another counts as not shown.
    for (TreeItem item : dialog.getTreeViewer().getTree().getItems()) {
      if (item.getData() instanceof IPreferenceNode && id.equals(((IPreferenceNode) item.getData()).getId())) {
        return true;
      }
    }
    return false;
  }

  /** Presses OK in the Properties dialog and the button of the question that follows; returns the question. */
  private static String pressOkAndAnswer(PreferenceDialog dialog, int answer) {
    StringBuilder question = new StringBuilder();
    whenShellOpens(s -> s.getData() instanceof MessageDialog, s -> {
      // The button is taken by id; a MessageDialog gives each button its index as id, so answer is
      // the index of the button to press.
      findAll(s, Label.class).forEach(l -> question.append(l.getText())); // collects every label's text
      press(button(s, answer));
    });
    TestSupport.ui(() -> {
      press(button(dialog.getShell(), IDialogConstants.OK_ID));
      return null;
    });
    // An empty question means no MessageDialog opened while the handler was waiting, and the test
    // fails here.
    assertTrue("a question was asked", question.length() > 0); //$NON-NLS-1$
    return question.toString();
  }

  /** Handles the next shell that opens and matches (a dialog that blocks the UI call the test makes next). */
  private static void whenShellOpens(Predicate<Shell> matches, Consumer<Shell> handler) {
    // The shell is closed in finally, even when the handler throws, so a failed assertion inside
    // it cannot leave a modal dialog blocking the test's UI call.
    TestSupport.whenShell(matches, 10000, s -> {
      try {
        handler.accept(s);
      } finally {
        if (!s.isDisposed()) {
          s.close(); // never left blocking
        }
      }
    }, null);
  }

  private static void selectCompiler(Composite area, String version) {
    // The combo is found as the one listing the version; Modify is sent by hand because select()
    // fires no event, and the page reacts to Modify.
    Combo combo = find(area, Combo.class, c -> c.indexOf(version) >= 0);
    combo.select(combo.indexOf(version));
    combo.notifyListeners(SWT.Modify, new Event());
  }

}
