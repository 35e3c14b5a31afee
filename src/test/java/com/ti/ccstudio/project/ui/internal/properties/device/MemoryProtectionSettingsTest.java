/*
 * Drives the memory protection tabs of a project's General properties page and reads what OK
 * writes into the build configuration. Each test creates a project for a device and opens the page
 * with openGeneralPage, which waits for jobs before returning. It sets check boxes and radios
 * through check, presses OK and waits for jobs again. It then compares the compiler's and linker's
 * predefined symbols, the linker's libraries and a file's exclusion from the build. tab and
 * memoryTabs look tabs up by text in the first tab folder of the dialog.
 */
package com.ti.ccstudio.project.ui.internal.properties.device;

import static com.ti.ccstudio.project.ui.tests.TestSupport.button;
import static com.ti.ccstudio.project.ui.tests.TestSupport.find;
import static com.ti.ccstudio.project.ui.tests.TestSupport.findOrNull;
import static com.ti.ccstudio.project.ui.tests.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.properties.GeneralSettingsPage;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/**
 * The memory protection pages (MPU, IPE, FRAM write protection) of the General page, for projects
 * of MSP430 FRAM devices: OK writes their settings as the compiler's and linker's predefined
 * symbols, the init library and the init file's exclusion; only the TI tool chain and devices
 * with the data get the pages.
 */
public class MemoryProtectionSettingsTest {

  /**
   * Device whose TI tool chain projects get both the MPU and the IPE tabs.
   */
  private static final String FR6000 = "MSP430.MSP430FR6000"; //$NON-NLS-1$

  @After
  public void tearDown() throws Exception {
    TestSupport.closePreferenceDialogs();
    TestSupport.deleteAllProjects();
  }

  @Test
  public void manualMpuBoundaryIsCheckedRoundedAndWritten() throws Exception {
    IProject project = TestSupport.createProject("mpu", FR6000, ToolChain.TI, null); //$NON-NLS-1$
    PreferenceDialog dialog = openGeneralPage(project);
    TestSupport.ui(() -> {
      Composite mpu = tab(dialog, ProjectUIMessages.mpuSettingsPropertiesPageContribution_page_name);
      check(mpu, ProjectUIMessages.mpuSettingsPropertiesPageContribution_btnEnable_name, true);
      check(mpu, ProjectUIMessages.mpuSettingsPropertiesPageContribution_radAuto_name, false);
      check(mpu, ProjectUIMessages.mpuSettingsPropertiesPageContribution_radManual_name, true);
      // The boundary field is found as the editable text holding its starting value, 0x8000.
      Text boundary = find(mpu, Text.class, t -> t.getEditable() && "0x8000".equals(t.getText())); //$NON-NLS-1$
      // 0x9123 is off the alignment, so the page shows an error and disables OK. When focus leaves
      // the field the value is rounded down to 0x9000 and the error clears.
      boundary.setText("0x9123"); //$NON-NLS-1$
      assertNotNull("an unaligned boundary is an error", ((IDialogPage) dialog.getSelectedPage()).getErrorMessage()); //$NON-NLS-1$
      assertFalse(okButton(dialog).isEnabled());
      boundary.notifyListeners(SWT.FocusOut, new Event());
      assertEquals("0x9000", boundary.getText()); //$NON-NLS-1$
      assertNull(((IDialogPage) dialog.getSelectedPage()).getErrorMessage());
      // segment 2 asserts a PUC on violations
      TestSupport.check(find(mpu, Button.class, b -> Integer.valueOf(8).equals(b.getData("ACCESS_RIGHT")) //$NON-NLS-1$
          && Integer.valueOf(1).equals(b.getData("SEGMENT_INDEX"))), true); //$NON-NLS-1$
      press(okButton(dialog));
      return null;
    });
    TestSupport.waitForJobs();
    assertTrue("OK closes the dialog", dialog.getShell() == null); //$NON-NLS-1$

    // read back from the project's files
    project.close(null);
    project.open(null);
    IConfiguration cfg = ProjectCoreUtils.getActiveBuildConfiguration(project);
    // One ordered list is checked against both tools, so the MPU settings must reach the compiler
    // and the linker alike; _MPU_SEGB1 holds the rounded 0x9000.
    List<String> expected = Arrays.asList("_MPU_ENABLE", "_MPU_MANUAL", "_MPU_SEGB1=0x9000", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "_MPU_SEGB2=0xC000", "_MPU_SAM1=7", "_MPU_SAM2=13", "_MPU_SAM3=7", "_MPU_SAM0=3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    assertEquals(expected, symbols(compiler(cfg), "_MPU")); //$NON-NLS-1$
    assertEquals(expected, symbols(linker(cfg), "_MPU")); //$NON-NLS-1$
  }

  @Test
  public void ipeSymbolsAndInitSettingsFollowTheEnableBox() throws Exception {
    IProject project = TestSupport.createProject("ipe", FR6000, ToolChain.TI, null); //$NON-NLS-1$
    IConfiguration cfg = ProjectCoreUtils.getActiveBuildConfiguration(project);
    IFile initFile = TestSupport.writeFile(project, "ipe_init.c", "int ipe_ready;\n"); //$NON-NLS-1$ //$NON-NLS-2$
    // The init file starts excluded from the build, so the test can see enabling IPE bring it back
    // in.
    CTIProjectCoreUtils.excludeFromBuild(initFile, cfg, true);

    PreferenceDialog dialog = openGeneralPage(project);
    TestSupport.ui(() -> {
      Composite ipe = tab(dialog, ProjectUIMessages.ipeSettingsPropertiesPageContribution_page_name);
      check(ipe, ProjectUIMessages.ipeSettingsPropertiesPageContribution_btnEnable_name, true);
      check(ipe, ProjectUIMessages.ipeSettingsPropertiesPageContribution_radAuto_name, false);
      check(ipe, ProjectUIMessages.ipeSettingsPropertiesPageContribution_radManual_name, true);
      check(ipe, ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkLock_name, true);
      press(okButton(dialog));
      return null;
    });
    TestSupport.waitForJobs();
    // Only the compiler's symbols are checked after enabling; the linker's are checked after
    // disabling.
    assertEquals(Arrays.asList("_IPE_ENABLE", "_IPE_MANUAL", "_IPE_LOCK", "_IPE_SEGB1=0x4400", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "_IPE_SEGB2=0x4800", "_IPE_ASSERTPUC1=8"), symbols(compiler(cfg), "_IPE")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    assertTrue(libraries(cfg).contains("ipe_init.lib")); //$NON-NLS-1$
    assertFalse(CTIProjectCoreUtils.isExcludedFromBuild(initFile, cfg));

    // the page shows what was saved; disabling drops the symbols and excludes library and file
    PreferenceDialog again = openGeneralPage(project);
    TestSupport.ui(() -> {
      Composite ipe = tab(again, ProjectUIMessages.ipeSettingsPropertiesPageContribution_page_name);
      Button enable = find(ipe, Button.class, b -> ProjectUIMessages.ipeSettingsPropertiesPageContribution_btnEnable_name.equals(b.getText()));
      assertTrue(enable.getSelection());
      TestSupport.check(enable, false);
      press(okButton(again));
      return null;
    });
    TestSupport.waitForJobs();
    assertEquals(new ArrayList<>(), symbols(compiler(cfg), "_IPE")); //$NON-NLS-1$
    assertEquals(new ArrayList<>(), symbols(linker(cfg), "_IPE")); //$NON-NLS-1$
    // Disabling keeps the library entry with a leading "!" and drops the plain entry.
    assertTrue(libraries(cfg).contains("!ipe_init.lib")); //$NON-NLS-1$
    assertFalse(libraries(cfg).contains("ipe_init.lib")); //$NON-NLS-1$
    assertTrue(CTIProjectCoreUtils.isExcludedFromBuild(initFile, cfg));
  }

  @Test
  public void writeProtectionWithoutInfoMemory() throws Exception {
    // A device with only the FRWP data, so the page gets that one tab.
    IProject project = TestSupport.createProject("frwp", "MSP430.MSP430FR2000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    PreferenceDialog dialog = openGeneralPage(project);
    TestSupport.ui(() -> {
      assertEquals(Arrays.asList(ProjectUIMessages.frwpSettingsPropertiesPageContribution_page_name), memoryTabs(dialog));
      Composite frwp = tab(dialog, ProjectUIMessages.frwpSettingsPropertiesPageContribution_page_name);
      check(frwp, ProjectUIMessages.frwpSettingsPropertiesPageContribution_btnEnable_name, true);
      // With info memory protection unchecked, _FRWP_ENABLE is the only symbol; the prefix "_"
      // matches every symbol except those starting with "__".
      check(frwp, ProjectUIMessages.frwpSettingsPropertiesPageContribution_chkProtectInfo_name, false);
      press(okButton(dialog));
      return null;
    });
    TestSupport.waitForJobs();
    IConfiguration cfg = ProjectCoreUtils.getActiveBuildConfiguration(project);
    assertEquals(Arrays.asList("_FRWP_ENABLE"), symbols(compiler(cfg), "_")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  public void pagesOnlyForTheTIToolChainAndDevicesWithTheData() throws Exception {
    IProject plain = TestSupport.createProject("plain", "MSP430.MSP430F1000", ToolChain.TI, null); //$NON-NLS-1$ //$NON-NLS-2$
    PreferenceDialog dialog = openGeneralPage(plain);
    assertEquals(new ArrayList<>(), TestSupport.ui(() -> memoryTabs(dialog)));
    // choosing a device with the data on the Main tab brings its pages
    Combo devices = null;
    // The device combo appears later, so it is polled up to 100 times with sleep(100) between
    // tries until a combo lists MSP430FR6000.
    for (int i = 0; i < 100 && devices == null; i++) {
      TestSupport.sleep(100);
      devices = TestSupport.ui(() -> findOrNull(dialog.getShell(), Combo.class, c -> c.indexOf("MSP430FR6000") >= 0)); //$NON-NLS-1$
    }
    // Copied to an effectively final local so the lambda below can use it.
    Combo combo = devices;
    assertNotNull(combo);
    TestSupport.ui(() -> {
      combo.select(combo.indexOf("MSP430FR6000")); //$NON-NLS-1$
      // select() fires no event, so Modify is sent by hand; the page then adds the MPU and IPE
      // tabs.
      combo.notifyListeners(SWT.Modify, new Event());
      assertEquals(Arrays.asList(ProjectUIMessages.mpuSettingsPropertiesPageContribution_page_name,
          ProjectUIMessages.ipeSettingsPropertiesPageContribution_page_name), memoryTabs(dialog));
      dialog.close();
      return null;
    });

    // The same device on the GNU tool chain must get no memory tabs.
    IProject gnu = TestSupport.createProject("gnu", FR6000, ToolChain.GNU, null); //$NON-NLS-1$
    PreferenceDialog gnuDialog = openGeneralPage(gnu);
    assertEquals(new ArrayList<>(), TestSupport.ui(() -> memoryTabs(gnuDialog)));
  }

  private static ITool compiler(IConfiguration cfg) {
    return CTIProjectCoreUtils.getCompilerTool(cfg.getToolChain());
  }

  private static ITool linker(IConfiguration cfg) {
    return CTIProjectCoreUtils.getLinkerTool(cfg.getToolChain());
  }

  /** The tool's predefined symbols that start with the prefix, in order. */
  private static List<String> symbols(ITool tool, String prefix) {
    List<String> result = new ArrayList<>();
    // Symbols starting with "__" are skipped even when they match the prefix, so prefix "_"
    // collects only the single-underscore symbols.
    for (String s : CTIProjectCoreUtils.getListValue(ProjectCoreUtils.getDefinedSymbolsOption(tool))) {
      if (s.startsWith(prefix) && !s.startsWith("__")) { //$NON-NLS-1$
        result.add(s);
      }
    }
    return result;
  }

  private static List<String> libraries(IConfiguration cfg) {
    return CTIProjectCoreUtils.getListValue(ProjectCoreUtils.getLibraryOption(linker(cfg)));
  }

  /** The texts of the tabs that pages injected into the General page show (after Main, without the page's own). */
  private static List<String> memoryTabs(PreferenceDialog dialog) {
    List<String> names = new ArrayList<>();
    TabItem[] items = find(dialog.getShell(), TabFolder.class, t -> true).getItems();
    // Starts at index 1 to skip the Main tab; tabs that carry a DATA__TAB_ID are the page's own,
    // so only the rest are collected, in tab order.
    for (int i = 1; i < items.length; i++) {
      if (items[i].getData(GeneralSettingsPage.DATA__TAB_ID) == null) {
        names.add(items[i].getText());
      }
    }
    return names;
  }

  private static Composite tab(PreferenceDialog dialog, String name) {
    for (TabItem item : find(dialog.getShell(), TabFolder.class, t -> true).getItems()) {
      if (name.equals(item.getText())) {
        return (Composite) item.getControl();
      }
    }
    // Fails the test with the text of the tab that was not found.
    throw new AssertionError("no tab " + name); //$NON-NLS-1$
  }

  /** Sets the check box or radio button with the text as the user would. */
  private static void check(Composite area, String text, boolean selected) {
    // Asserts non-null first so that a failure names the text of the missing button.
    Button button = findOrNull(area, Button.class, b -> text.equals(b.getText()));
    assertNotNull(text, button);
    TestSupport.check(button, selected);
  }

  private static Button okButton(PreferenceDialog dialog) {
    return button(dialog.getShell(), IDialogConstants.OK_ID);
  }

  /** Opens the project's Properties dialog on the General page as the plug-in does, and waits for the page. */
  private static PreferenceDialog openGeneralPage(IProject project) {
    // null names no tab; waiting for jobs means the tests only work the page's widgets after the
    // jobs are done.
    PreferenceDialog dialog = TestSupport.openGeneralPage(project, null);
    TestSupport.waitForJobs();
    return dialog;
  }
}
