/*
 * Opens the plug-in's New project wizard through the new-wizard registry in a non-blocking dialog,
 * then finds its combos, texts, tabs and trees by the label that comes before them. It sets their
 * values and sends the Selection events that user input would send, each step through
 * TestSupport.ui. The tests check the dialog message and Finish's state after each change. After a
 * successful Finish they check the device, files and build settings of the projects created in the
 * workspace. The dialog field is set by open and cleared by finish once the dialog has closed, so
 * tearDown closes only a dialog that is still showing before it deletes all projects.
 */
package com.ti.ccstudio.project.ui.internal.wizards.project;

import static com.ti.ccstudio.project.ui.tests.TestSupport.findAll;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.INewWizard;
import org.eclipse.osgi.util.NLS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** File > New > the plug-in's wizard, created as plugin.xml declares it and driven through its controls. */
public class NewCCSProjectWizardTest {

  /**
   * The id the wizard is registered under, looked up in the workbench's new-wizard registry.
   */
  private static final String WIZARD_ID = "com.ti.ccstudio.project.ui.wizards.newProject"; //$NON-NLS-1$

  private WizardDialog dialog;

  @Before
  public void setUp() throws Exception {
    TestSupport.deleteAllProjects();
  }

  @After
  public void tearDown() throws Exception {
    if (dialog != null && ui(() -> dialog.getShell() != null)) {
      ui(() -> dialog.close());
    }
    TestSupport.deleteAllProjects();
  }

  @Test
  public void boardTargetMakesOneProjectPerDeviceWithItsTabsSettings() throws Exception {
    Target board = Target.findInstance("board.EVALKIT"); //$NON-NLS-1$
    // a project the user has selected in Project Explorer before
    IProject other = TestSupport.createProject("other", "MSP430.MSP430F1000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    // Showing Project Explorer and selecting "other" there means the last assertion can see the
    // selection move to the newest project.
    CommonNavigator explorer = ui(() -> (CommonNavigator) window().getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER));
    ui(() -> {
      explorer.selectReveal(new StructuredSelection(other));
      return null;
    });
    Composite page = open();
    // the filter narrows the targets to those with a matching device
    ui(() -> {
      // The first combo after the target label is the filter; typing into it narrows the second
      // combo, which holds the targets.
      combo(page, ProjectUIMessages.targetSelector_target, 0).setText("ARMCM"); //$NON-NLS-1$
      return null;
    });
    Combo targets = ui(() -> combo(page, ProjectUIMessages.targetSelector_target, 1));
    // Filtering is not immediate, so the test waits up to 50 rounds of 100 ms, about 5 seconds,
    // for MSP430F1000 to drop out of the list.
    for (int i = 0; i < 50 && ui(() -> targets.indexOf("MSP430F1000")) >= 0; i++) { //$NON-NLS-1$
      TestSupport.sleep(100);
    }
    // The board stays listed because it holds a device that matches the filter, and it makes one
    // tab per device.
    assertEquals(Arrays.asList("ARMCM4", board.getName()), ui(() -> Arrays.asList(targets.getItems()))); //$NON-NLS-1$
    ui(() -> choose(targets, board.getName()));

    TabFolder tabs = ui(() -> findAll(page, TabFolder.class).get(0));
    assertEquals(2, (int) ui(() -> tabs.getItemCount()));
    // first tab 2 (ARMCM4): a name, an older compiler, a static library, big endian
    ui(() -> {
      // TabFolder.setSelection sends no event, so a Selection event is sent to update the page as
      // a user's click would.
      tabs.setSelection(1);
      tabs.notifyListeners(SWT.Selection, new Event());
      Composite tab = (Composite) tabs.getItem(1).getControl();
      text(tab, ProjectUIMessages.projectSettingsPage_projectName).setText("evkarm"); //$NON-NLS-1$
      choose(combo(tab, ProjectUIMessages.configurationPropertiesPageContribution_codegenToolsVersion, 0), "TI v18.12.8.LTS"); //$NON-NLS-1$
      choose(combo(tab, ProjectUIMessages.configurationPropertiesPageContribution_outputType, 0),
          OutputType.STATIC_LIBRARY.getName());
      choose(combo(tab, ProjectUIMessages.configurationPropertiesPageContribution_endianness, 0), "big"); //$NON-NLS-1$
      return null;
    });
    // then tab 1 (MSP430FR6000): a name, another linker command file, a runtime library, the Blink example
    // (a change of the output type, endianness or compiler on any tab renews these lists on every tab)
    ui(() -> {
      tabs.setSelection(0);
      tabs.notifyListeners(SWT.Selection, new Event());
      Composite tab = (Composite) tabs.getItem(0).getControl();
      text(tab, ProjectUIMessages.projectSettingsPage_projectName).setText("evk430"); //$NON-NLS-1$
      choose(combo(tab, ProjectUIMessages.configurationPropertiesPageContribution_cmd, 0), "lnk_msp430_generic.cmd"); //$NON-NLS-1$
      choose(combo(tab, ProjectUIMessages.configurationPropertiesPageContribution_rts, 0), "rts430_eabi.lib"); //$NON-NLS-1$
      Tree tree = findAll(tab, Tree.class).get(0);
      // items flattens the tree, so Blink is found at any depth and selected with a Selection
      // event that carries the item.
      for (TreeItem item : items(tree.getItems())) {
        if (item.getText().equals("Blink")) { //$NON-NLS-1$
          tree.setSelection(item);
          Event e = new Event();
          e.item = item;
          tree.notifyListeners(SWT.Selection, e);
        }
      }
      return null;
    });
    // The plain description means no validation error is showing before Finish.
    assertEquals(ProjectUIMessages.projectSettingsPage_description, ui(() -> dialog.getMessage()));
    finish();

    IProject msp = ResourcesPlugin.getWorkspace().getRoot().getProject("evk430"); //$NON-NLS-1$
    IProject arm = ResourcesPlugin.getWorkspace().getRoot().getProject("evkarm"); //$NON-NLS-1$
    assertTrue(msp.exists() && arm.exists());
    assertEquals(Device.getInstance("MSP430.MSP430FR6000"), ProjectCoreUtils.getDevice(msp)); //$NON-NLS-1$
    assertTrue(msp.getFile("blink.c").exists() && msp.getFile("board.h").exists()); //$NON-NLS-1$ //$NON-NLS-2$
    IConfiguration mspCfg = CTIProjectCoreUtils.getActiveBuildConfiguration(msp);
    assertEquals("lnk_msp430_generic.cmd", CTIProjectCoreUtils.getLinkerCommandFile(mspCfg).lastSegment()); //$NON-NLS-1$
    assertTrue(msp.getFile("lnk_msp430_generic.cmd").exists()); //$NON-NLS-1$
    assertEquals("rts430_eabi.lib", CTIProjectCoreUtils.getRuntimeSupportLibrary(mspCfg).toString()); //$NON-NLS-1$
    assertEquals(Device.getInstance("CortexM.ARMCM4"), ProjectCoreUtils.getDevice(arm)); //$NON-NLS-1$
    assertEquals(OutputType.STATIC_LIBRARY, CTIProjectCoreUtils.getOutputType(arm));
    List<String> names = new ArrayList<>();
    for (IConfiguration cfg : ProjectCoreUtils.getBuildConfigurations(arm)) {
      names.add(cfg.getName());
      // Every build configuration carries the compiler version chosen on the tab, not only the
      // active one.
      assertEquals("TI_18.12.8.LTS", ProjectCoreUtils.getCodegenVersion(cfg).toString()); //$NON-NLS-1$
      ITool compiler = CTIProjectCoreUtils.getCompilerTool(cfg.getToolChain());
      String endianness = CTIProjectCoreUtils.findOptionByRole(compiler, "endianness").getStringValue(); //$NON-NLS-1$
      // Only the end of the option's value is checked, because it holds the endianness choice
      // after a prefix.
      assertTrue(endianness, endianness.endsWith(".big")); //$NON-NLS-1$
    }
    assertEquals(Arrays.asList("Debug", "Release"), names); //$NON-NLS-1$ //$NON-NLS-2$
    // the last project made is revealed in Project Explorer
    assertEquals(Arrays.asList(arm), ui(() -> explorer.getCommonViewer().getStructuredSelection().toList()));
  }

  @Test
  public void wrongNamesShowTheirMessageAndKeepFinishDisabled() throws Exception {
    // The existing "taken" project makes the two exists cases fail validation.
    TestSupport.createProject("taken", "MSP430.MSP430F1000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    Composite page = open();
    ui(() -> choose(combo(page, ProjectUIMessages.targetSelector_target, 1), Target.findInstance("board.EVALKIT").getName())); //$NON-NLS-1$
    TabFolder tabs = ui(() -> findAll(page, TabFolder.class).get(0));
    Text first = ui(() -> text((Composite) tabs.getItem(0).getControl(), ProjectUIMessages.projectSettingsPage_projectName));
    // The cases cover an empty name, a non-ASCII character, an existing name, and the same name in
    // another case, which is also treated as existing.
    String[][] cases = { { "", ProjectUIMessages.projectSettingsPage_error_noProjectName }, //$NON-NLS-1$
        { "p\u00e4", ProjectUIMessages.projectSettingsPage_error_invalidProjectName }, //$NON-NLS-1$
        { "taken", ProjectUIMessages.projectSettingsPage_error_projectExists }, //$NON-NLS-1$
        { "TAKEN", ProjectUIMessages.projectSettingsPage_error_projectExists } }; //$NON-NLS-1$
    for (String[] c : cases) {
      ui(() -> {
        first.setText(c[0]);
        return null;
      });
      // The case's input is the assertion message, so a failure names the case that broke.
      assertEquals(c[0], c[1], ui(() -> dialog.getMessage()));
      assertFalse(c[0], ui(() -> finishButton().isEnabled()));
    }
    // the same name on both tabs
    ui(() -> {
      first.setText("same"); //$NON-NLS-1$
      tabs.setSelection(1);
      tabs.notifyListeners(SWT.Selection, new Event());
      text((Composite) tabs.getItem(1).getControl(), ProjectUIMessages.projectSettingsPage_projectName).setText("same"); //$NON-NLS-1$
      return null;
    });
    assertEquals(NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_error_projectNameCollision, "same"), //$NON-NLS-1$
        ui(() -> dialog.getMessage()));
    assertFalse(ui(() -> finishButton().isEnabled()));
    ui(() -> {
      text((Composite) tabs.getItem(1).getControl(), ProjectUIMessages.projectSettingsPage_projectName).setText("other"); //$NON-NLS-1$
      return null;
    });
    // Once the two tabs have different names, nothing else blocks Finish.
    assertTrue(ui(() -> finishButton().isEnabled()));
  }

  @Test
  public void reopensOnTheTargetChosenLast() throws Exception {
    Composite page = open();
    ui(() -> choose(combo(page, ProjectUIMessages.targetSelector_target, 1), "DUALCORE")); //$NON-NLS-1$
    ui(() -> {
      // Cancel is pressed so that the dialog closes without creating projects, and the next open
      // shows only the state the wizard keeps.
      TestSupport.press(TestSupport.button(dialog.getShell(), IDialogConstants.CANCEL_LABEL));
      return null;
    });
    Composite again = open();
    // Jobs are waited out before the combo is read, so the restored target is not read while jobs
    // are still running.
    TestSupport.waitForJobs();
    assertEquals("DUALCORE", ui(() -> combo(again, ProjectUIMessages.targetSelector_target, 1).getText())); //$NON-NLS-1$
    assertEquals(2, (int) ui(() -> findAll(again, TabFolder.class).get(0).getItemCount()));
  }

  // ---------------------------------------------------------------- helpers

  private static IWorkbenchWindow window() {
    // Takes the first workbench window; the dialog's parent shell and Project Explorer both come
    // from it.
    return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
  }

  /** Opens the wizard of plugin.xml in a dialog that does not block; returns its page's control. */
  private Composite open() {
    // A fresh wizard is made from its descriptor each time and stored in the dialog field; the
    // page's control is returned so tests can search it.
    return ui(() -> {
      IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(WIZARD_ID);
      INewWizard wizard = (INewWizard) descriptor.createWizard();
      wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
      dialog = new WizardDialog(window().getShell(), wizard);
      dialog.setBlockOnOpen(false);
      dialog.open();
      return (Composite) dialog.getCurrentPage().getControl();
    });
  }

  private Button finishButton() {
    return TestSupport.button(dialog.getShell(), IDialogConstants.FINISH_LABEL);
  }

  private void finish() {
    // Finish must be enabled, or the test fails before it sends a Selection event to the button.
    ui(() -> {
      assertTrue(finishButton().isEnabled());
      finishButton().notifyListeners(SWT.Selection, new Event());
      return null;
    });
    TestSupport.waitForJobs();
    // A closed shell shows that the wizard accepted Finish; the field is cleared so tearDown does
    // not close the dialog again.
    assertTrue(ui(() -> dialog.getShell() == null));
    dialog = null;
  }

  /** The n-th control of the type after the label with the text, in the order they were made. */
  private static <T extends Control> T after(Composite root, String label, Class<T> type, int n) {
    // Goes through the controls in the order they were made, and counts only controls of the type
    // that come after a matching label. The post-decrement makes n the number of matches skipped,
    // so with n = 1 the second match is returned. The seen flag is never reset, so later labels do
    // not stop the search. AssertionError is thrown when too few matches exist.
    boolean seen = false;
    for (Control c : findAll(root, Control.class)) {
      if (c instanceof Label && label.equals(((Label) c).getText())) {
        seen = true;
      } else if (seen && type.isInstance(c) && n-- == 0) {
        return type.cast(c);
      }
    }
    throw new AssertionError("nothing after " + label); //$NON-NLS-1$
  }

  private static Combo combo(Composite root, String label, int n) {
    return after(root, label, Combo.class, n);
  }

  private static Text text(Composite root, String label) {
    return after(root, label, Text.class, 0);
  }

  private static Object choose(Combo combo, String item) {
    // A missing item makes indexOf return -1, and the assertion then lists the combo's items;
    // select sends no event, so Selection is sent by hand, and null is returned for a callable.
    int index = combo.indexOf(item);
    assertTrue(item + " in " + Arrays.toString(combo.getItems()), index >= 0); //$NON-NLS-1$
    combo.select(index);
    combo.notifyListeners(SWT.Selection, new Event());
    return null;
  }

  private static List<TreeItem> items(TreeItem[] items) {
    // Depth first: each item comes before its children.
    List<TreeItem> all = new ArrayList<>();
    for (TreeItem item : items) {
      all.add(item);
      all.addAll(items(item.getItems()));
    }
    return all;
  }
}
