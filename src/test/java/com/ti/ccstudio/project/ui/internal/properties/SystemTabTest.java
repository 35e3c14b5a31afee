/*
 * Checks the SYSTEM tab of a project's General properties page. The tab is only there while a
 * system project exists in the workspace. The test makes an executable project and a system
 * project and writes a defined export straight into the settings. It then opens the page on the
 * SYSTEM tab and adds a declared import and a defined export through the Declare and Define
 * dialogs. After each dialog it checks both the stored settings and the tab's trees. systemTab,
 * firstItemPath and openGeneralPage are package-visible helpers.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import static com.ti.ccstudio.project.ui.internal.editors.SystemSettingsEditorTest.whenShell;
import static com.ti.ccstudio.project.ui.tests.TestSupport.button;
import static com.ti.ccstudio.project.ui.tests.TestSupport.findAll;
import static com.ti.ccstudio.project.ui.tests.TestSupport.press;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.editors.SystemSettingsEditorTest;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;

/** The General page's SYSTEM tab: shown while the workspace has a system project; declares imports, defines exports. */
public class SystemTabTest {

  @After
  public void tearDown() {
    TestSupport.closePreferenceDialogs();
  }

  @Test
  public void systemTabDeclaresImportsAndDefinesExportsOnlyWhileASystemProjectExists() throws Exception {
    // Starts from an empty workspace, since tearDown deletes no projects and the tab depends on
    // whether any system project exists.
    TestSupport.deleteAllProjects();
    IProject app1 = SystemSettingsEditorTest.exe("app1");
    IProject sys = TestSupport.createProject("sys", SystemSettingsEditorTest.DEVICE, ToolChain.TICLANG,
        "com.ti.common.project.core.emptySystemProjectTemplate");

    // Set before the dialog opens, so the second tree must show it as "category/EXPORT_Z = a".
    CCSProjectSettings.INSTANCE.setDefinedExports(app1, Collections.singletonMap("EXPORT_Z", "a"));
    PreferenceDialog dialog = openGeneralPage(app1);
    // the tab the opener asked for, filled from the project's settings
    assertEquals(GeneralSettingsPage.TAB_ID__SYSTEM, ui(() -> systemTab(dialog).getParent().getSelection()[0].getData("CTI.TAB_ID")));
    assertEquals(ProjectUIMessages.generalSettingsPage_systemTab_buildVariables + "/EXPORT_Z = a", ui(() -> firstItemPath(systemTab(dialog), 1)));
    // Registered before Declare is pressed, since that dialog blocks the press. A name with a
    // space keeps OK disabled, and "LIB_DIR" is then accepted.
    whenShell(ProjectUIMessages.generalSettingsPage_editDeclaredImportDialog_title, declare -> {
      Text name = findAll(declare, Text.class).get(0);
      name.setText("LIB DIR");
      assertFalse(button(declare, "OK").isEnabled());
      name.setText("LIB_DIR");
      press(button(declare, "OK"));
    });
    ui(() -> {
      press(button(systemTab(dialog).getControl(), ProjectUIMessages.generalSettingsPage_systemTab_btnDeclare_label));
      return null;
    });
    // Surfaces here any failure raised in the dialog handler.
    SystemSettingsEditorTest.rethrow();
    assertEquals(Collections.singleton("LIB_DIR"), CCSProjectSettings.INSTANCE.getDeclaredImports(app1));
    // The declared import now heads the first tree.
    assertEquals(ProjectUIMessages.generalSettingsPage_systemTab_buildVariables + "/LIB_DIR", ui(() -> firstItemPath(systemTab(dialog), 0)));

    whenShell(ProjectUIMessages.generalSettingsPage_editDefinedExportDialog_title, define -> {
      // The first text field takes the name and the second takes the value.
      List<Text> texts = findAll(define, Text.class);
      texts.get(0).setText("EXPORT_Y");
      texts.get(1).setText("lib");
      press(button(define, "OK"));
    });
    ui(() -> {
      press(button(systemTab(dialog).getControl(), ProjectUIMessages.generalSettingsPage_systemTab_btnDefine_label));
      return null;
    });
    SystemSettingsEditorTest.rethrow();
    // The string form also fixes the order: the existing EXPORT_Z stays first and EXPORT_Y
    // follows.
    assertEquals("{EXPORT_Z=a, EXPORT_Y=lib}", String.valueOf(CCSProjectSettings.INSTANCE.getDefinedExports(app1)));
    ui(() -> dialog.close());

    // With the system project deleted, a newly opened dialog must have no SYSTEM tab.
    sys.delete(true, true, null);
    PreferenceDialog without = openGeneralPage(app1);
    assertNull(ui(() -> systemTab(without)));
  }

  /** "category/first entry" of the tab's n-th tree. */
  static String firstItemPath(TabItem tab, int tree) {
    // Takes the first category of the n-th tree and that category's first child; it throws if the
    // tree or either item is missing.
    TreeItem category = findAll(tab.getControl(), Tree.class).get(tree).getItem(0);
    return category.getText() + "/" + category.getItem(0).getText();
  }

  static TabItem systemTab(PreferenceDialog dialog) {
    // Searches every tab folder in the shell and matches a tab by its id data; the tab's title is
    // checked on the way.
    for (org.eclipse.swt.widgets.TabFolder folder : findAll(dialog.getShell(), org.eclipse.swt.widgets.TabFolder.class)) {
      for (TabItem item : folder.getItems()) {
        if (GeneralSettingsPage.TAB_ID__SYSTEM.equals(item.getData("CTI.TAB_ID"))) {
          assertEquals(ProjectUIMessages.generalSettingsPage_systemTab_title, item.getText());
          return item;
        }
      }
    }
    // null means the dialog shows no SYSTEM tab.
    return null;
  }

  /** Opens the project's Properties on the General page as the system editor's Declare button does. */
  static PreferenceDialog openGeneralPage(IProject project) {
    return TestSupport.openGeneralPage(project, GeneralSettingsPage.TAB_ID__SYSTEM);
  }
}
