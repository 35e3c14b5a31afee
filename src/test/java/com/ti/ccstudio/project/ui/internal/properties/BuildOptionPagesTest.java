/*
 * Opens the Properties dialog on a project or folder without blocking, then drives the plug-in's
 * build option pages. A page is found by its label under the compiler's node, and its SWT controls
 * are set directly with the events they need sent by hand. Each test then checks the compiler's
 * CDT options in the managed build model, and one also reads the saved .cproject file. The dialog
 * field is shared: open sets it, show and the other helpers read it, and pressOk clears it because
 * OK closes the dialog. The compiler tool is found through the id of its root superclass, and an
 * option through its superclass chain.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static com.ti.ccstudio.project.ui.tests.TestSupport.waitForShell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** The Properties dialog's option pages of the build tools, with the plug-in's option editors. */
public class BuildOptionPagesTest {

  /**
   * Id of the root superclass of the compiler tool; the option ids matched in optionOf are built
   * from it.
   */
  private static final String BASE = "com.ti.ccstudio.buildDefinitions.baseCompilerTool"; //$NON-NLS-1$

  /**
   * Id of the Build property node; once it is in the preference manager, the plug-in's nodes have
   * been added.
   */
  private static final String BUILD = "com.ti.ccstudio.project.ui.properties.build"; //$NON-NLS-1$

  /**
   * The dialog open for the current test; null after pressOk, so tearDown closes only a dialog
   * that is still open.
   */
  private PreferenceDialog dialog;

  @After
  public void tearDown() throws Exception {
    if (dialog != null) {
      ui(() -> dialog.close());
    }
    TestSupport.deleteAllProjects();
  }

  @Test
  public void choiceListAndValueOptionsInFlagModeAreSavedOnOk() throws Exception {
    // GNU toolchain on this device with no template; the project's Language and Diagnostic pages
    // supply the flag options used below.
    IProject project = TestSupport.createProject("opts", "MSP430.MSP430F1000", ToolChain.GNU, null);
    open(project);

    ui(() -> {
      Composite page = show("Language Options");
      Button flag = TestSupport.find(page, Button.class, b -> "C dialect (-std)".equals(b.getText()));
      // Checking the flag turns the option on; its value control is the next Combo or Text after
      // the button in the same row.
      TestSupport.check(flag, true);
      Combo dialect = after(flag, Combo.class);
      dialect.select(dialect.indexOf("c99"));
      // Combo.select does not send a Selection event in SWT, so the page's listener is notified by
      // hand.
      dialect.notifyListeners(SWT.Selection, new Event());

      page = show("Diagnostic Options");
      flag = TestSupport.find(page, Button.class, b -> "Stop after that many errors".equals(b.getText()));
      TestSupport.check(flag, true);
      after(flag, Text.class).setText("5");
      return null;
    });
    pressOk();

    // In flag mode the stored value is the whole command-line flag with its value, for example
    // -std=c99 rather than c99.
    assertEquals("-std=c99", option(project, "cDialect").getValue());
    assertEquals("-fmax-errors=5", option(project, "maxErrors").getValue());
    // Reading .cproject proves that OK wrote the values to disk, not only to the in-memory model.
    String saved = new String(project.getFile(".cproject").getContents().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(saved, saved.contains("-std=c99") && saved.contains("-fmax-errors=5"));
  }

  @Test
  public void enumeratedOptionsShowTheirValuesAndScaleAndDefaultsSetThem() throws Exception {
    IProject project = TestSupport.createProject("enums", "MSP430.MSP430F1000", ToolChain.GNU, null);
    open(project);
    // Read from the model before the page is used, as the expected items, text and tooltip.
    IOption debugModel = option(project, "debugModel");

    Combo combo = ui(() -> comboOf(show("Debug Options"), "Debugging model"));
    ui(() -> {
      // The combo lists the option's applicable values and shows the enum name of the current
      // value id.
      assertArrayEquals(debugModel.getApplicableValues(), combo.getItems());
      assertEquals(debugModel.getEnumName((String) debugModel.getValue()), combo.getText());
      return null;
    });
    // the option's description shows when the mouse rests on the combo
    Display.getDefault().asyncExec(() -> combo.notifyListeners(SWT.MouseHover, new Event()));
    waitForShell(s -> has(s, Label.class, l -> debugModel.getToolTip().equals(l.getText())));

    ui(() -> {
      Composite page = show("Optimization");
      Combo level = comboOf(page, "Optimization level");
      // The combo must be at least as wide as its preferred size, so no entry is cut off.
      assertTrue("the level's combo is as wide as its entries", level.getSize().x >= level.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
      // The page's only scale is taken; its position and the level combo follow each other.
      Scale scale = TestSupport.find(page, Scale.class, s -> true);
      // Setting the scale to its maximum and sending Selection moves the combo to "3".
      scale.setSelection(scale.getMaximum());
      scale.notifyListeners(SWT.Selection, new Event());
      assertEquals("3", comboOf(page, "Optimization level").getText());
      return null;
    });
    // The model stores the enum value id, BASE + ".optimizationLevel.3", not the text shown in the
    // combo.
    assertEquals(BASE + ".optimizationLevel.3", option(project, "optimizationLevel").getValue());

    // Restore Defaults of the category's page
    ui(() -> {
      Composite page = show("Optimization");
      // Restore Defaults on the category page resets the combo to "off", the scale to 0 and the
      // model value to the off id.
      TestSupport.find(page, Button.class, b -> b.getText().contains("Defaults")).notifyListeners(SWT.Selection, new Event());
      assertEquals("off", comboOf(page, "Optimization level").getText());
      assertEquals(0, TestSupport.find(page, Scale.class, s -> true).getSelection());
      return null;
    });
    assertEquals(BASE + ".optimizationLevel.off", option(project, "optimizationLevel").getValue());
  }

  @Test
  public void productVariableInAListShowsItsProductOnHover() throws Exception {
    // Created through ProjectCreator so a product reference can be attached; the Include Options
    // list is expected to hold an entry in that product's root variable.
    ProjectCreator.CCSProjectCreationCommand cmd =
        new ProjectCreator.CCSProjectCreationCommand("prod", Device.getInstance("MSP430.MSP430F1000"));
    cmd.toolChain = ToolChain.GNU;
    cmd.products = new LinkedHashSet<>(List.of(new ProductReference("sample.driverlib", Version.parse("2.1.0"))));
    IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, null);
    TestSupport.waitForJobs();
    open(project);
    org.eclipse.swt.widgets.List list =
        ui(() -> TestSupport.find(show("Include Options"), org.eclipse.swt.widgets.List.class, l -> true));
    TestSupport.waitForJobs();

    // the mouse on the label painted right of the entry's text
    ui(() -> {
      // Row of the variable's entry; if the entry is missing the index is -1 and getItem throws.
      int row = List.of(list.getItems()).indexOf("\"${SAMPLE_DRIVERLIB_ROOT}/include\"");
      // The GC measures the entry's text so the mouse can be placed just past it.
      GC gc = new GC(list);
      Point text = gc.stringExtent(list.getItem(row));
      gc.dispose();
      Event e = new Event();
      // x falls just past the text's end, and y is the row's top plus an offset. For row 2, an
      // item height of 20 and a text height of 18, y = (18 - 16) / 2 + 40 + 4 = 45.
      e.x = text.x + 5 + 4;
      e.y = (text.y - 16) / 2 + row * list.getItemHeight() + 4;
      list.notifyListeners(SWT.MouseMove, e);
      return null;
    });
    // The hover shell names the product that contributed the variable.
    waitForShell(s -> has(s, Link.class, l -> l.getText().contains("Contributed by product Sample Driver Library")));
  }

  @Test
  public void restoreDefaultsOfAToolPageDropsTheResourcesOwnValues() throws Exception {
    IProject project = TestSupport.createProject("defaults", "MSP430.MSP430F1000", ToolChain.GNU, null);
    // The dialog opens on src, the parent of the new main.c, so changes on the page belong to the
    // folder.
    IResource folder = TestSupport.writeFile(project, "src/main.c", "int main(void) { return 0; }\n").getParent();
    open(folder);

    ui(() -> {
      Composite page = show("Diagnostic Options");
      TestSupport.check(TestSupport.find(page, Button.class, b -> b.getText().contains("-Wextra")), true);
      return null;
    });
    // the folder got settings of its own: the project's stay as they were
    ITool folderTool = compiler(project, folder);
    assertNotSame(compiler(project, project), folderTool);
    assertEquals(Boolean.TRUE, optionOf(folderTool, "warnExtra").getValue());
    // The project's own value stays false.
    assertEquals(Boolean.FALSE, option(project, "warnExtra").getValue());

    ui(() -> {
      // The tool's own page, whose label is the compiler node's label, rather than one of its
      // categories.
      Composite toolPage = show(compilerNode().getLabelText());
      TestSupport.find(toolPage, Button.class, b -> b.getText().contains("Defaults")).notifyListeners(SWT.Selection, new Event());
      Composite page = show("Diagnostic Options");
      assertFalse(TestSupport.find(page, Button.class, b -> b.getText().contains("-Wextra")).getSelection());
      return null;
    });
    // After Restore Defaults the folder tool no longer holds warnExtra itself; the value comes
    // from the option's holder above it and is false again.
    assertEquals(Boolean.FALSE, optionOf(folderTool, "warnExtra").getValue());
    assertTrue(optionOf(folderTool, "warnExtra").getOptionHolder() != folderTool);
    // what the folder inherits from the project stays
    assertEquals(option(project, "define").getValue(), optionOf(folderTool, "define").getValue());
    assertEquals(List.of("__MSP430F1000__"), optionOf(folderTool, "define").getValue());
  }

  @Test
  public void deprecatedValuesAndCommandFilesShowTheirDiagnostics() throws Exception {
    // TI toolchain, which has the silicon version and command file options used here.
    IProject project = TestSupport.createProject("diag", "MSP430.MSP430F1000", ToolChain.TI, null);
    open(project);

    ui(() -> {
      Composite page = show("Processor Options");
      BaseBuildOptionsPropertiesPage processorPage = currentPage();
      assertNull(processorPage.getMessage());
      Combo silicon = comboOf(page, "Silicon version (--silicon_version)");
      // "msp" sets a warning that contains "deprecated", and "mspx" clears the message again.
      silicon.select(silicon.indexOf("msp"));
      silicon.notifyListeners(SWT.Selection, new Event());
      assertEquals(IMessageProvider.WARNING, processorPage.getMessageType());
      assertTrue(processorPage.getMessage(), processorPage.getMessage().contains("deprecated"));

      silicon.select(silicon.indexOf("mspx"));
      silicon.notifyListeners(SWT.Selection, new Event());
      assertNull(processorPage.getMessage());
      return null;
    });

    // a flag set in a command file shows as the option's value; a missing command file is an error
    TestSupport.writeFile(project, "Debug/opts.txt", "-Wextra\n");
    ITool tool = compiler(project, project);
    IConfiguration cfg = CTIProjectCoreUtils.getConfiguration(tool);
    // The first file listed does not exist and the second does; both are set before the Diagnostic
    // page is shown.
    ManagedBuildManager.setOption(cfg, tool, option(project, "cmdFile"), new String[] { "missing_opts.txt", "opts.txt" });
    ui(() -> {
      Composite page = show("Diagnostic Options");
      // The checkbox reflects the flag from the command file.
      assertTrue(TestSupport.find(page, Button.class, b -> b.getText().contains("-Wextra")).getSelection());
      assertFalse(TestSupport.find(page, Button.class, b -> b.getText().contains("-Werror")).getSelection());
      BaseBuildOptionsPropertiesPage diagnosticPage = currentPage();
      // The missing command file is reported as an error that names it.
      assertEquals(IMessageProvider.ERROR, diagnosticPage.getMessageType());
      assertTrue(diagnosticPage.getMessage(), diagnosticPage.getMessage().contains("missing_opts.txt"));
      return null;
    });
    // The flag from the command file is only shown on the page; the option's own value stays
    // false.
    assertEquals(Boolean.FALSE, option(project, "warnExtra").getValue());
  }

  @Test
  public void variablesButtonOfThePathDialogInsertsABuildVariable() throws Exception {
    IProject project = TestSupport.createProject("vars", "MSP430.MSP430F1000", ToolChain.GNU, null);
    open(project);
    // The list's Add button is found by "New" with the mnemonic ampersand removed.
    Button add = ui(() -> TestSupport.find(show("Include Options"), Button.class, b -> b.getText().replace("&", "").contains("New")));

    Shell[] shells = selectVariable(add, "ProjName");
    Shell pathDialog = shells[0];
    // OK in the Select Variable dialog puts ${ProjName} into the path dialog's text field.
    ui(() -> pressButton(shells[1], IDialogConstants.OK_ID));
    TestSupport.waitForJobs();
    ui(() -> {
      Text text = TestSupport.find(pathDialog, Text.class, t -> true);
      assertEquals("${ProjName}", text.getText());
      // Appends /inc and confirms the path dialog, so ${ProjName}/inc is added to the include path
      // option.
      text.setText(text.getText() + "/inc");
      pressButton(pathDialog, IDialogConstants.OK_ID);
      return null;
    });
    TestSupport.waitForJobs();
    // On failure the message is the include path joined with semicolons.
    assertTrue(String.join(";", (List<String>) option(project, "includePath").getValue()),
        ((List<?>) option(project, "includePath").getValue()).contains("${ProjName}/inc"));

    // Extend appends the path of the folder chosen below the variable's folder
    String nested = project.getLocation().append("a/inc").toOSString();
    new File(nested).mkdirs();
    Shell[] extendShells = selectVariable(add, "ProjDirPath");
    Shell extendDialog = extendShells[0];
    Shell extendSelect = extendShells[1];
    Button extend = ui(() -> TestSupport.find(extendSelect, Button.class, b -> b.getText().contains("Extend")));
    // Extend opens a native folder dialog, which is answered with the nested folder; the result is
    // written relative to the variable.
    TestSupport.answerNativeDialog(nested, null, () -> extendSelect.isDisposed(),
        () -> extend.notifyListeners(SWT.Selection, new Event()));
    // With ProjDirPath and the folder a/inc below it, the field reads ${ProjDirPath}/a/inc.
    assertEquals("${ProjDirPath}/a/inc", ui(() -> TestSupport.find(extendDialog, Text.class, t -> true).getText()));
    // Cancel, so this path is not added to the option.
    ui(() -> pressButton(extendDialog, IDialogConstants.CANCEL_ID));
  }

  // ---- helpers

  /**
   * Opens the path dialog with the list's Add button and its variable list with Variables, and
   * selects the variable's row; returns the two dialogs.
   */
  private static Shell[] selectVariable(Button add, String name) {
    // Posted with asyncExec so the test thread is not held while the dialog is open; it waits for
    // the dialog's shell by its title.
    Display.getDefault().asyncExec(() -> add.notifyListeners(SWT.Selection, new Event()));
    Shell pathDialog = waitForShell("Add dir to #include search path (-I)");
    Button variables = ui(() -> TestSupport.find(pathDialog, Button.class, b -> b.getText().contains("Variables")));
    Display.getDefault().asyncExec(() -> variables.notifyListeners(SWT.Selection, new Event()));
    Shell select = waitForShell("Select Variable");
    ui(() -> {
      Table table = TestSupport.find(select, Table.class, t -> true);
      // Every row whose first column equals the name is selected, and the Selection event carries
      // the row as its item.
      for (TableItem item : table.getItems()) {
        if (name.equals(item.getText(0))) {
          table.setSelection(item);
          Event e = new Event();
          e.item = item;
          table.notifyListeners(SWT.Selection, e);
        }
      }
      return null;
    });
    return new Shell[] { pathDialog, select };
  }

  /**
   * Sets the dialog field; the dialog is non-blocking, so open returns while it stays up.
   */
  private void open(IResource resource) {
    dialog = ui(() -> {
      Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      PreferenceDialog d = PreferencesUtil.createPropertyDialogOn(shell, resource, null, null, null);
      d.setBlockOnOpen(false);
      d.open();
      return d;
    });
    TestSupport.waitForJobs();
    // Tries up to 50 times, 100 ms apart (about 5 seconds), forcing the shell active until the
    // Build node is present.
    for (int i = 0; i < 50 && ui(() -> dialog.getPreferenceManager().find(BUILD) == null); i++) {
      // as a window manager would: the plug-in joins its nodes when the dialog becomes active
      ui(() -> {
        dialog.getShell().forceActive();
        return null;
      });
      TestSupport.sleep(100);
    }
  }

  private IPreferenceNode compilerNode() {
    // Scans the Build node's children for the tool node whose tool has BASE as its root
    // superclass; fails if there is none.
    for (IPreferenceNode node : dialog.getPreferenceManager().find(BUILD).getSubNodes()) {
      if (node instanceof ToolPropertiesPage.Node && BASE
          .equals(CTIProjectCoreUtils.getRootSuperClass(((ToolPropertiesPage.Node) node).getTool()).getId())) {
        return node;
      }
    }
    throw new AssertionError("no compiler node"); //$NON-NLS-1$
  }

  /** Shows the compiler's node of that label (the tool or one of its categories); returns the page's body. */
  private Composite show(String label) {
    // Selecting the node makes the dialog show its page, creating it if needed, so getControl
    // returns the page's body.
    IPreferenceNode node = find(compilerNode(), label);
    assertNotNull(label, node);
    dialog.getTreeViewer().setSelection(new StructuredSelection(node), true);
    return (Composite) node.getPage().getControl();
  }

  /**
   * Depth-first pre-order search by exact label text that returns the first match, or null when no
   * node matches.
   */
  private static IPreferenceNode find(IPreferenceNode node, String label) {
    if (label.equals(node.getLabelText())) {
      return node;
    }
    for (IPreferenceNode sub : node.getSubNodes()) {
      IPreferenceNode found = find(sub, label);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Assumes the selected page is one of the build option pages.
   */
  private BaseBuildOptionsPropertiesPage currentPage() {
    return (BaseBuildOptionsPropertiesPage) dialog.getSelectedPage();
  }

  private void pressOk() {
    ui(() -> pressButton(dialog.getShell(), IDialogConstants.OK_ID));
    TestSupport.waitForJobs();
    // OK has closed the dialog.
    dialog = null;
  }

  private static Object pressButton(Shell shell, int id) {
    // Returns null so that ui lambdas can return its result.
    TestSupport.press(TestSupport.button(shell, id));
    return null;
  }

  /** The combo in the row of the label. */
  private static Combo comboOf(Composite page, String label) {
    // Finds the label with exactly that text, then the first combo after it in the same parent.
    return after(TestSupport.find(page, Label.class, x -> label.equals(x.getText())), Combo.class);
  }

  /** The first control of the type that follows the anchor among its siblings. */
  private static <T extends Control> T after(Control anchor, Class<T> type) {
    // Scans the anchor's later siblings in order. For the row [Label, Text, Combo] and the anchor
    // Label, the scan starts at 1, skips the Text and returns the Combo.
    Control[] row = anchor.getParent().getChildren();
    for (int i = List.of(row).indexOf(anchor) + 1; i < row.length; i++) {
      if (type.isInstance(row[i])) {
        return type.cast(row[i]);
      }
    }
    throw new AssertionError("no " + type.getSimpleName() + " after " + anchor); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static <T extends Control> boolean has(Control root, Class<T> type, Predicate<T> test) {
    return TestSupport.findOrNull(root, type, test) != null;
  }

  private static ITool compiler(IProject project, IResource resource) {
    IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
    // The default configuration's resource info for the resource's path; the project's own path is
    // empty and gives the root settings.
    for (ITool tool : cfg.getResourceInfo(resource.getProjectRelativePath(), false).getTools()) {
      if (BASE.equals(CTIProjectCoreUtils.getRootSuperClass(tool).getId())) {
        return tool;
      }
    }
    throw new AssertionError("no compiler"); //$NON-NLS-1$
  }

  private static IOption option(IProject project, String name) {
    return optionOf(compiler(project, project), name);
  }

  /**
   * Walks each option's superclass chain but returns the tool's own option, so getValue and
   * getOptionHolder show what this tool sees. For "warnExtra", an option whose ancestor's id ends
   * in ".compiler.warnExtra" matches.
   */
  private static IOption optionOf(ITool tool, String name) {
    for (IOption option : tool.getOptions()) {
      for (IOption o = option; o != null; o = o.getSuperClass()) {
        if (o.getId().equals(BASE + "." + name) || o.getId().endsWith(".compiler." + name)) { //$NON-NLS-1$ //$NON-NLS-2$
          return option;
        }
      }
    }
    throw new AssertionError("no option " + name); //$NON-NLS-1$
  }
}
