/*
 * Opens a project's Properties dialog on the Build page, selects the Dependencies, Validation or
 * Behavior tab by its text, and sets the tab's controls directly. It then presses OK or Cancel and
 * checks the result in the active build configuration, in ProjectValidator's policies and marker,
 * or in a real build. Projects use the TI toolchain with a main template, so they build an output
 * file. The dialog field holds the current dialog and is used by openTab and pressDialogButton;
 * tearDown closes it only while its shell is still alive.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import static com.ti.ccstudio.project.ui.tests.TestSupport.button;
import static com.ti.ccstudio.project.ui.tests.TestSupport.find;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static com.ti.ccstudio.project.ui.tests.TestSupport.waitForShell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.core.internal.build.ProjectValidator;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.internal.CommonProjectCoreMessages;
import com.ti.common.project.core.internal.settings.AConfigurationSettings.ConfigurationReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** The Build page's tabs (Dependencies, Validation, Behavior) in the Properties dialog, as plugin.xml contributes them. */
public class BuildSettingsTabsTest {

  private static final String DEVICE = "MSP430.MSP430F1000";
  /**
   * Template that adds a main source, so builds produce Debug/<name>.out.
   */
  private static final String WITH_MAIN = "com.ti.common.project.core.emptyProjectWithMainTemplate";

  private PreferenceDialog dialog;

  @After
  public void tearDown() throws Exception {
    ui(() -> {
      // OK or Cancel has usually disposed the shell already, so close is called only when it is
      // still open.
      if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
        dialog.close();
      }
      return null;
    });
    dialog = null;
    TestSupport.deleteAllProjects();
  }

  @Test
  public void dependencyAddedOnTheTabIsSavedAndBuiltFirst() throws Exception {
    IProject app = project("app");
    IProject lib = project("lib");
    IProject top = project("top");
    // With top depending on app, app's Add dialog must not offer top.
    setDependencies(top, app); // top -> app: adding top to app would make a cycle

    Composite tab = openTab(app, "Dependencies");
    // Posted with asyncExec so the test thread can wait for the selection dialog that Add opens.
    Display.getDefault().asyncExec(() -> click(button(tab, "Add...")));
    Shell select = waitForShell(ProjectUIMessages.dependenciesTab_referencedProjectSelectionDialog_text);
    ui(() -> {
      Table projects = find(select, Table.class, t -> true);
      // Neither the project itself nor one that depends on it is offered.
      assertEquals(Arrays.asList("lib"), texts(projects, 0));
      // Checking an item does not notify listeners, so the Selection event is sent by hand.
      projects.getItem(0).setChecked(true);
      projects.notifyListeners(SWT.Selection, new Event());
      click(button(select, IDialogConstants.OK_ID));
      return null;
    });
    ui(() -> {
      Table table = find(tab, Table.class, t -> true);
      assertEquals(Arrays.asList("lib"), texts(table, 0));
      // A dependency added on the tab shows Debug in the configuration column.
      assertEquals(Arrays.asList("Debug"), texts(table, 1));
      return null;
    });
    pressDialogButton(IDialogConstants.OK_ID);

    // Reloading from .cproject means the checks below see only what OK saved.
    ManagedBuildManager.discardUnsavedChanges(app); // reloads .cproject unless OK saved the model
    Map<IProject, ConfigurationReference> deps = CTIProjectCoreUtils.getDependencies(cfg(app));
    assertEquals(Arrays.asList(lib), new ArrayList<>(deps.keySet()));
    assertEquals("Debug", deps.get(lib).getName());

    File libOut = lib.getLocation().append("Debug/lib.out").toFile();
    File appOut = app.getLocation().append("Debug/app.out").toFile();
    // A clean build removes lib's output, so only app's build can bring it back.
    lib.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
    assertFalse(libOut.exists());
    app.build(IncrementalProjectBuilder.FULL_BUILD, null);
    assertTrue("the dependency is built", libOut.isFile());
    assertTrue(appOut.isFile());
    // lib's output must be no newer than app's.
    assertTrue("the dependency is built first", libOut.lastModified() <= appOut.lastModified());
  }

  @Test
  public void dependenciesReorderedEditedAndRemovedUntilCancel() throws Exception {
    IProject app = project("app");
    IProject a = project("a");
    IProject b = project("b");
    // app depends on a, then b, both on the active configuration.
    setDependencies(app, a, b);

    Composite tab = openTab(app, "Dependencies");
    ui(() -> {
      Table table = find(tab, Table.class, t -> true);
      Button up = button(tab, "Up");
      Button down = button(tab, "Down");
      table.setSelection(1);
      table.notifyListeners(SWT.Selection, new Event());
      assertTrue(up.isEnabled());
      assertFalse("the last row cannot move down", down.isEnabled());
      click(up);
      assertEquals(Arrays.asList("b", "a"), texts(table, 0));
      assertEquals(0, table.getSelectionIndex());
      assertFalse("the first row cannot move up", up.isEnabled());
      // Moving up already changes the configuration model, before OK.
      assertEquals(Arrays.asList(b, a), new ArrayList<>(CTIProjectCoreUtils.getDependencies(cfg(app)).keySet()));

      // The configuration cell picks among "[Active]" and the referenced project's configurations.
      // GTK under the tests' Xvfb leaves the table's columns unsized, so a click's hit test finds
      // no cell: the viewer's cell editor is activated as the click would activate it.
      Field viewer = DependenciesTab.class.getDeclaredField("tblDependencies");
      viewer.setAccessible(true);
      ((TableViewer) viewer.get(((TabFolder) tab.getParent()).getSelection()[0].getData())).editElement(a, 1);
      CCombo combo = find(table, CCombo.class, c -> true);
      assertEquals(Arrays.asList(CommonProjectCoreMessages.configurationReference_active, "Debug", "Release"), Arrays.asList(combo.getItems()));
      // Index 2 is "Release", and DefaultSelection commits the edit.
      combo.select(2);
      combo.notifyListeners(SWT.DefaultSelection, new Event());
      // a is row 1 after the swap.
      assertEquals("Release", table.getItem(1).getText(1));
      assertEquals("Release", CTIProjectCoreUtils.getDependencies(cfg(app)).get(a).reference.getName());

      table.setSelection(0);
      table.notifyListeners(SWT.Selection, new Event());
      // Removes row 0, which is b.
      click(button(tab, "Remove"));
      assertEquals(Arrays.asList("a"), texts(table, 0));
      return null;
    });
    // Cancel restores the saved dependencies, undoing the reorder, the configuration and the
    // removal made on the tab.
    pressDialogButton(IDialogConstants.CANCEL_ID);

    Map<IProject, ConfigurationReference> deps = CTIProjectCoreUtils.getDependencies(cfg(app));
    assertEquals("Cancel keeps the saved dependencies", Arrays.asList(a, b), new ArrayList<>(deps.keySet()));
    assertEquals(ConfigurationReference.ACTIVE, deps.get(a));
  }

  @Test
  public void validatorPolicySavedUsedByTheValidatorAndRestoredToDefaults() throws Exception {
    IProject app = project("app");
    // Not installed; the installed 21.6.1 is equivalent: accepted when flexible, an error when strict.
    cfg(app).setSetting(CCSConfigurationSettings.KEY__COMPILER_VERSION, "TI_21.6.0.LTS");
    ManagedBuildManager.saveBuildInfo(app, true);
    ProjectValidator.validate(cfg(app));
    assertEquals(IMarker.SEVERITY_INFO, validationSeverity(app));

    Composite tab = openTab(app, "Validation");
    ui(() -> {
      // The compiler's combo is the one that lists the strict entry.
      Combo compiler = find(tab, Combo.class, c -> c.indexOf(ProjectUIMessages.validatorSettingsTab_mode_strict) >= 0);
      assertEquals(ProjectUIMessages.validatorSettingsTab_mode_flexible, compiler.getText());
      // Only selected, with no event sent; the check after OK shows the tab reads the combo when
      // it applies.
      compiler.select(compiler.indexOf(ProjectUIMessages.validatorSettingsTab_mode_strict));
      return null;
    });
    pressDialogButton(IDialogConstants.OK_ID);

    assertEquals(ProjectValidator.RuleBasedValidationPolicy.STRICT, ProjectValidator.getCompilerVersionValidationPolicy(app));
    // The CCS version policy stays at WARNING.
    assertEquals(ProjectValidator.ConditionBasedValidationPolicy.WARNING, ProjectValidator.getCCSVersionValidationPolicy(app));
    ProjectValidator.validate(cfg(app));
    // Under the strict policy the same version gives an error marker.
    assertEquals(IMarker.SEVERITY_ERROR, validationSeverity(app));

    // Restore Defaults shows the default policies, and OK stores them.
    Composite again = openTab(app, "Validation");
    ui(() -> {
      // Only the visible Restore Defaults button, with the ampersand removed, so a hidden button
      // of another page is not pressed.
      click(find(dialog.getShell(), Button.class, b -> b.isVisible() && b.getText().replace("&", "").equals("Restore Defaults")));
      Combo compiler = find(again, Combo.class, c -> c.indexOf(ProjectUIMessages.validatorSettingsTab_mode_strict) >= 0);
      assertEquals(ProjectUIMessages.validatorSettingsTab_mode_flexible, compiler.getText());
      return null;
    });
    pressDialogButton(IDialogConstants.OK_ID);
    assertEquals(ProjectValidator.RuleBasedValidationPolicy.FLEXIBLE, ProjectValidator.getCompilerVersionValidationPolicy(app));
  }

  @Test
  public void buildBehaviourSavedToTheConfiguration() throws Exception {
    IProject app = project("app");
    assertFalse(cfg(app).getBuilder().isStopOnError());

    Composite tab = openTab(app, "Behavior");
    ui(() -> {
      // The tab reshapes CDT's: the workbench group renamed, its auto-build labels hidden.
      assertNotNull(find(tab, Group.class, g -> g.getText().equals(ProjectUIMessages.xBuildBehaviourTab_makeBuildTargets)));
      // The tab hides CDT's label for the workbench build type.
      assertFalse(find(tab, Label.class, l -> l.getText().startsWith("Workbench build type")).getVisible());
      click(button(tab, "Stop on first build error"));
      return null;
    });
    pressDialogButton(IDialogConstants.OK_ID);

    ManagedBuildManager.discardUnsavedChanges(app);
    assertTrue(cfg(app).getBuilder().isStopOnError());

    // The builder stops at the first file that does not compile.
    int failed = 0;
    for (String name : new String[] {"a.c", "b.c"}) {
      // Each file has an undeclared identifier, for example "int a(void) { return undeclared; }",
      // so both fail to compile.
      TestSupport.writeFile(app, name, "int " + name.charAt(0) + "(void) { return undeclared; }\n");
    }
    app.build(IncrementalProjectBuilder.FULL_BUILD, null);
    for (String name : new String[] {"a.c", "b.c"}) {
      if (app.getFile(name).findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_ZERO) == IMarker.SEVERITY_ERROR) {
        failed++;
      }
    }
    // Only one file has an error marker, since the build stopped at the first failure.
    assertEquals(1, failed);
  }

  // ---- helpers

  private static IProject project(String name) throws Exception {
    return TestSupport.createProject(name, DEVICE, ToolChain.TI, WITH_MAIN);
  }

  private static IConfiguration cfg(IProject project) {
    return CTIProjectCoreUtils.getActiveBuildConfiguration(project);
  }

  /**
   * A LinkedHashMap keeps the argument order as the dependency order; each dependency uses the
   * active configuration and the result is saved to disk.
   */
  private static void setDependencies(IProject project, IProject... dependencies) {
    Map<IProject, ConfigurationReference> map = new LinkedHashMap<>();
    for (IProject d : dependencies) {
      map.put(d, ConfigurationReference.ACTIVE);
    }
    CTIProjectCoreUtils.setDependencies(map, cfg(project));
    ManagedBuildManager.saveBuildInfo(project, true);
  }

  private static int validationSeverity(IProject project) throws Exception {
    // Exactly one validator marker on the project itself, with no depth.
    IMarker[] markers = project.findMarkers(ProjectValidator.MARKER_TYPE, false, IResource.DEPTH_ZERO);
    assertEquals(1, markers.length);
    // Returns -1 if the marker has no severity.
    return markers[0].getAttribute(IMarker.SEVERITY, -1);
  }

  /** Opens the project's Properties dialog on the Build page and shows the named tab. */
  private Composite openTab(IProject project, String tabName) {
    ui(() -> {
      Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      dialog = PreferencesUtil.createPropertyDialogOn(shell, project, null, null, null);
      dialog.setBlockOnOpen(false);
      dialog.open();
      // A fixed size that leaves room for the page's controls.
      dialog.getShell().setSize(1200, 900);
      // The dialog's own nodes are added when its shell is first activated; without a window
      // manager (the tests' Xvfb) nothing activates it, so the activation is sent as one would.
      dialog.getShell().notifyListeners(SWT.Activate, new Event());
      return null;
    });
    IPreferenceNode node = null;
    // Polls every 100 ms for up to 20 seconds until the Build page's node exists.
    for (long end = System.currentTimeMillis() + 20000; node == null && System.currentTimeMillis() < end; ) {
      TestSupport.sleep(100);
      node = ui(() -> dialog.getPreferenceManager().find(BuildSettingsPage.PAGE_ID));
    }
    assertNotNull("the Build page", node);
    IPreferenceNode build = node;
    Composite tab = ui(() -> {
      // Selecting the node shows the page, and then the named tab is chosen in its TabFolder.
      dialog.getTreeViewer().setSelection(new StructuredSelection(build), true);
      TabFolder folder = find(build.getPage().getControl(), TabFolder.class, f -> true);
      for (TabItem item : folder.getItems()) {
        if (item.getText().equals(tabName)) {
          folder.setSelection(item);
          // TabFolder.setSelection sends no event, so Selection is sent for the tab's listeners.
          folder.notifyListeners(SWT.Selection, new Event());
          return (Composite) item.getControl();
        }
      }
      throw new AssertionError("no tab " + tabName);
    });
    // Lets jobs started by showing the tab finish before it is used.
    TestSupport.waitForJobs();
    return tab;
  }

  private void pressDialogButton(int id) {
    ui(() -> {
      click(button(dialog.getShell(), id));
      return null;
    });
    TestSupport.waitForJobs();
  }

  private static void click(Button button) {
    // notifyListeners does not change a check or radio button's state, so it is toggled first; a
    // push button only gets the event.
    if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
      button.setSelection(!button.getSelection());
    }
    button.notifyListeners(SWT.Selection, new Event());
  }

  private static List<String> texts(Table table, int column) {
    List<String> result = new ArrayList<>();
    for (TableItem item : table.getItems()) {
      result.add(item.getText(column));
    }
    return result;
  }
}
