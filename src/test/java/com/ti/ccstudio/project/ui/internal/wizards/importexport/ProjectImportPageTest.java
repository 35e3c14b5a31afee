/*
 * Drives the plug-in's project import wizard and the New project wizard's import link in
 * non-blocking dialogs, on folders and archives written under a fresh temporary directory for each
 * test. The helpers find widgets by type and order, set their state and send the SWT events a
 * user's action would send, because setting state alone sends no event. Each widget step goes
 * through TestSupport.ui. Waits on TestSupport.waitForJobs come between steps. The tests then read
 * the list rows, Finish's state, the page message and any summary dialog, and check the projects
 * that were created in the workspace. Setup and teardown delete all workspace projects, so no test
 * sees another test's projects.
 */
package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import static com.ti.ccstudio.project.ui.tests.TestSupport.findAll;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPage;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

/**
 * Project import from File > Import (the plug-in's import wizard) and from the New project wizard's
 * import link, on folders and archives the tests write; and the guard on the platform's Existing
 * Projects import page.
 */
@SuppressWarnings("restriction")
public class ProjectImportPageTest {

  /**
   * A device id shared by several tests; the projects and specs built with it are compared against
   * it after import.
   */
  private static final String DEVICE = "MSP430.MSP430F1000";

  private Path tmp;
  /**
   * Set by open and closed in tearDown if the test left it showing.
   */
  private Dialog dialog;

  /** The wizard dialog as the workbench opens it, with its Finish button open to the test. */
  private static class Dialog extends WizardDialog {
    Dialog(IWizard wizard) {
      super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
      setBlockOnOpen(false);
    }

    /**
     * Reads the Finish button's enabled state, which is what a user sees, rather than asking the
     * wizard.
     */
    boolean canFinish() {
      return getButton(IDialogConstants.FINISH_ID).isEnabled();
    }

    /**
     * finishPressed is protected in WizardDialog, so the subclass exposes it to the test.
     */
    void finish() {
      finishPressed();
    }
  }

  @Before
  public void setUp() throws Exception {
    TestSupport.deleteAllProjects();
    tmp = Files.createTempDirectory("import");
  }

  @After
  public void tearDown() throws Exception {
    if (dialog != null) {
      // A null shell means the dialog is already closed, for example after a successful Finish;
      // the || stops close from running on it, and the boolean result gives the callable a value.
      ui(() -> dialog.getShell() == null || dialog.close());
    }
    TestSupport.deleteAllProjects();
  }

  @Test
  public void importsAFolderProjectAndASpecButNotAProjectWhoseNameIsTaken() throws Exception {
    Path folder = tmp.resolve("projects");
    // Copying the project out and deleting it from the workspace leaves "moved" only on disk,
    // outside the workspace.
    moveOut(TestSupport.createProject("moved", "MSP430.MSP430FR6000", ToolChain.TI, null), folder.resolve("moved"));
    IProject taken = TestSupport.createProject("taken", DEVICE, ToolChain.TI, null);
    // "taken" stays in the workspace, so its copy in the folder has a name that is already used.
    copy(taken.getLocation().toFile().toPath(), folder.resolve("taken"));
    write(folder.resolve("spec/spec.projectspec"), "<projectSpec><project name=\"spec\" device=\"" + DEVICE + "\"/></projectSpec>");

    open("org.eclipse.ui.importWizards", "com.ti.ccstudio.project.ui.wizards.importProjects");
    scan(false, folder.toString());
    // Scanning a folder lists every record unchecked.
    assertEquals(Map.of("moved", false, "taken", false, "spec", false), listed());
    check("taken");
    check("moved");
    check("spec");
    // Checking "taken" has no effect, because the page will not check a record whose name exists
    // in the workspace.
    assertEquals(Map.of("moved", true, "taken", false, "spec", true), listed());
    ui(() -> {
      Button copy = findAll(page(), Button.class).stream()
          .filter(b -> ProjectUIMessages.projectImportPage_copyProjectsIntoWorkspace.equals(b.getText())).findFirst().get();
      // setSelection sends no event, so the click that follows delivers the Selection the page
      // listens for; click returns null so the block is a callable.
      copy.setSelection(true);
      return click(copy);
    });
    assertNull(finish());

    IProject moved = project("moved");
    assertTrue(moved.isOpen());
    // With copy on, the project lands under the workspace root, while the source folder keeps its
    // own .project.
    assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("moved"), moved.getLocation());
    assertTrue(Files.isRegularFile(folder.resolve("moved/.project")));
    assertEquals("MSP430FR6000", ProjectCoreUtils.getDevice(moved).getName());
    // The workspace's "taken" keeps its original location, which proves the copy in the folder was
    // not imported over it.
    assertEquals(taken.getLocation(), project("taken").getLocation());
    assertEquals(DEVICE, ProjectCoreUtils.getDevice(project("spec")).getId());
  }

  @Test
  public void createsProjectsFromProjectSpecsInZipAndTarArchives() throws Exception {
    // The same steps run once for each archive kind; for a zip the archive is, for example,
    // tmp/zipspec.zip and holds zipspec/zipspec.projectspec and zipspec/main.c.
    for (String kind : new String[] { "zip", "tar" }) {
      String name = kind + "spec";
      Path src = tmp.resolve(kind).resolve(name);
      write(src.resolve(name + ".projectspec"), "<projectSpec><project name=\"" + name + "\" device=\"MSP430.MSP430FR6000\""
          + " toolChain=\"TI\" compilerVersion=\"20.2.7.LTS\"><file path=\"main.c\"/></project></projectSpec>");
      write(src.resolve("main.c"), "int main(void) { return 0; }\n");
      Path archive = tmp.resolve(name + '.' + kind);
      if (kind.equals("zip")) {
        zip(src.getParent(), archive);
      } else {
        // tar's -C makes the entries start at the spec's folder name, just as the zip helper does
        // by naming entries relative to src.getParent().
        Process tar = new ProcessBuilder("tar", "cf", archive.toString(), "-C", src.getParent().toString(), name).start();
        // A non-zero exit means tar failed and no archive exists to scan.
        assertEquals(0, tar.waitFor());
      }

      open("org.eclipse.ui.importWizards", "com.ti.ccstudio.project.ui.wizards.importProjects");
      scan(true, archive.toString());
      // A spec read from an archive is listed already checked.
      assertEquals(Map.of(name, true), listed());
      assertNull(finish());

      IProject project = project(name);
      assertEquals("MSP430FR6000", ProjectCoreUtils.getDevice(project).getName());
      // endsWith is used because the version's text carries a prefix before the version number.
      assertTrue(ProjectCoreUtils.getCodegenVersion(project).toString().endsWith("20.2.7.LTS"));
      assertTrue(project.getFile("main.c").exists());
    }
  }

  @Test
  public void nothingToImportKeepsFinishDisabledWithThePageMessage() throws Exception {
    // The folder holds no .project and no spec at any depth, and broken.zip has a zip name but is
    // not a valid archive.
    write(tmp.resolve("empty/sub/readme.txt"), "no project here");
    write(tmp.resolve("broken.zip"), "PK not really a zip");
    open("org.eclipse.ui.importWizards", "com.ti.ccstudio.project.ui.wizards.importProjects");
    for (boolean archive : new boolean[] { false, true }) {
      scan(archive, tmp.resolve(archive ? "broken.zip" : "empty").toString());
      assertEquals(Map.of(), listed());
      assertFalse(ui(() -> dialog.canFinish()));
      // An empty result shows the page's normal description rather than an error message.
      assertEquals(ProjectUIMessages.projectImportPage_description, ui(() -> dialog.getCurrentPage().getMessage()));
    }
  }

  @Test
  public void archivedProjectWithoutBuildModelIsReportedAndRemoved() throws Exception {
    Path src = tmp.resolve("src");
    IProject arc = TestSupport.createProject("arc", DEVICE, ToolChain.TI, null);
    TestSupport.writeFile(arc, "main.c", "int main(void) { return 0; }\n");
    moveOut(arc, src.resolve("top/arc"));
    // "plain" has only a bare project description and no build model, unlike "arc".
    write(src.resolve("top/plain/.project"), "<projectDescription><name>plain</name></projectDescription>");
    zip(src, tmp.resolve("two.zip"));

    open("org.eclipse.ui.importWizards", "com.ti.ccstudio.project.ui.wizards.importProjects");
    scan(true, tmp.resolve("two.zip").toString());
    check("arc");
    check("plain");
    String summary = finish();

    // The import still creates "arc" with its file, but it reports "plain" in the summary, leaves
    // the wizard open and does not keep the "plain" project.
    assertNotNull("no summary of the import's issues", summary);
    assertTrue(summary, summary.contains("plain"));
    assertFalse("an error keeps the wizard open", ui(() -> dialog.getShell() == null));
    assertEquals(DEVICE, ProjectCoreUtils.getDevice(project("arc")).getId());
    assertTrue(project("arc").getFile("main.c").exists());
    assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("plain").exists());
  }

  @Test
  public void newProjectWizardImportsOnlySpecsForItsDeviceUnderTheTypedName() throws Exception {
    open("org.eclipse.ui.newWizards", "com.ti.ccstudio.project.ui.wizards.newProject");
    ProjectSettingsPage settings = ui(() -> (ProjectSettingsPage) dialog.getCurrentPage());
    Device device = ui(() -> settings.getCurrentlyViewedDevice());
    // The other spec names a device from a different ISA family from the one the settings page
    // shows, so it must be filtered out.
    String other = device.getISAFamily().getName().equals("MSP430") ? "CortexM.ARMCM4" : DEVICE;
    write(tmp.resolve("specs/mine.projectspec"),
        "<projectSpec><project name=\"mine\" device=\"" + device.getId() + "\"/></projectSpec>");
    write(tmp.resolve("specs/other.projectspec"),
        "<projectSpec><project name=\"other\" device=\"" + other + "\"/></projectSpec>");
    ui(() -> {
      List<Control> all = findAll((Composite) settings.getControl(), Control.class);
      // The bound stops one short of the end so that i + 1 stays in range; the name is typed into
      // the visible Text that comes right after the project-name label.
      for (int i = 0; i < all.size() - 1; i++) {
        if (all.get(i) instanceof Label && ProjectUIMessages.projectSettingsPage_projectName.equals(((Label) all.get(i)).getText())
            && all.get(i + 1) instanceof Text && all.get(i + 1).isVisible()) {
          ((Text) all.get(i + 1)).setText("typed");
        }
      }
      Link link = findAll((Composite) settings.getControl(), Link.class).stream()
          .filter(l -> l.getText().equals(ProjectUIMessages.projectSettingsPage_openImportWizard)).findFirst().get();
      // The link switches the New project wizard to its import page, which the next assertion
      // checks.
      return click(link);
    });
    assertTrue(ui(() -> dialog.getCurrentPage() instanceof ProjectImportPage));

    scan(false, tmp.resolve("specs").toString());
    assertEquals(Map.of("mine", true), listed());
    assertNull(finish());

    // The spec is imported under the name typed on the settings page, so no project named after
    // the spec exists.
    assertEquals(device, ProjectCoreUtils.getDevice(project("typed")));
    assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("mine").exists());
  }

  @Test
  public void platformImportPageRefusesProjectsOfTheIDE() throws Exception {
    Path folder = tmp.resolve("general");
    moveOut(TestSupport.createProject("ideproj", DEVICE, ToolChain.TI, null), folder.resolve("ideproj"));
    write(folder.resolve("plain/.project"), "<projectDescription><name>plain</name></projectDescription>");
    open("org.eclipse.ui.importWizards", "org.eclipse.ui.wizards.import.ExternalProject");
    WizardProjectsImportPage page = ui(() -> (WizardProjectsImportPage) dialog.getCurrentPage());
    ui(() -> {
      page.updateProjectsList(folder.toString());
      return null;
    });
    String msg = ProjectUIMessages.generalProjectImportWizardValidator_msg;
    // The page sets its error only after listing, so the test polls until it appears instead of
    // reading it once.
    waitUntil(() -> msg.equals(page.getErrorMessage()));
    assertEquals(2, ui(() -> page.getProjectsList().getCheckedElements().length).intValue());
    assertFalse(ui(() -> dialog.canFinish()));

    check("ideproj");
    waitUntil(() -> page.getErrorMessage() == null);
    assertTrue(ui(() -> dialog.canFinish()));
  }

  // ------------------------------------------------------------------------------------ helpers

  /** Opens the wizard that plugin.xml declares under the id, as the workbench's New or Import dialog does. */
  private void open(String kind, String id) throws Exception {
    // Only the New wizards id selects the new-wizard registry; any other kind goes to the
    // import-wizard registry.
    IWizardRegistry registry = kind.equals("org.eclipse.ui.newWizards") ? PlatformUI.getWorkbench().getNewWizardRegistry()
        : PlatformUI.getWorkbench().getImportWizardRegistry();
    dialog = ui(() -> {
      IWorkbenchWizard wizard = registry.findWizard(id).createWizard();
      wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
      Dialog d = new Dialog(wizard);
      d.open();
      d.getShell().forceActive();
      return d;
    });
    // Waits out any jobs started when the wizard opened, before a test touches its page.
    TestSupport.waitForJobs();
  }

  private Composite page() {
    return (Composite) dialog.getCurrentPage().getControl();
  }

  /** Picks folder or archive mode and enters the path as the user does (Return in the field). */
  private void scan(boolean archive, String path) {
    // The page's radios and text fields are taken in creation order: index 0 for folder mode and
    // index 1 for archive mode. The other radio is cleared first, and a Selection event is sent to
    // the chosen one. A Traverse event with TRAVERSE_RETURN then stands in for pressing Return in
    // the field.
    ui(() -> {
      List<Button> radios = new ArrayList<>();
      for (Button b : findAll(page(), Button.class)) {
        if ((b.getStyle() & SWT.RADIO) != 0) {
          radios.add(b);
        }
      }
      radios.get(archive ? 0 : 1).setSelection(false);
      radios.get(archive ? 1 : 0).setSelection(true);
      click(radios.get(archive ? 1 : 0));
      Text field = findAll(page(), Text.class).get(archive ? 1 : 0);
      field.setText(path);
      Event e = new Event();
      e.detail = SWT.TRAVERSE_RETURN;
      e.doit = true;
      field.notifyListeners(SWT.Traverse, e);
      return null;
    });
  }

  /** The listed records: name, checked. */
  private Map<String, Boolean> listed() {
    return ui(() -> {
      Map<String, Boolean> m = new LinkedHashMap<>();
      for (TreeItem item : findAll(page(), Tree.class).get(0).getItems()) {
        // Only the first whitespace-separated word of a row is kept as the key, so any text after
        // the name is dropped; Map equality ignores the insertion order.
        m.put(item.getText().trim().split("\\s")[0], item.getChecked());
      }
      return m;
    });
  }

  /** Toggles the record's check box as a click does. */
  private void check(String name) {
    ui(() -> {
      Tree tree = findAll(page(), Tree.class).get(0);
      for (TreeItem item : tree.getItems()) {
        if (item.getText().trim().split("\\s")[0].equals(name)) {
          // The state is flipped first, then a Selection event with detail CHECK is sent, which is
          // what a check box click delivers, so the page's listener runs.
          item.setChecked(!item.getChecked());
          Event e = new Event();
          e.item = item;
          e.detail = SWT.CHECK;
          tree.notifyListeners(SWT.Selection, e);
        }
      }
      return null;
    });
  }

  /** Presses Finish; returns the text of the summary dialog that came up (closed by the test), or null. */
  private String finish() {
    // The timer is set before finish() so that it keeps firing from the event loop of a summary
    // dialog opened during Finish. Each tick looks for a visible shell with the summary title,
    // copies its tree text and closes it. Otherwise it sets itself again in 100 ms. The
    // one-element array is a flag the anonymous class can change. Setting it after finish()
    // returns stops a tick that is still queued from setting itself again.
    String summary = ui(() -> {
      Display display = Display.getCurrent();
      StringBuilder text = new StringBuilder();
      boolean[] done = new boolean[1];
      Runnable poll = new Runnable() {
        @Override
        public void run() {
          for (Shell s : display.getShells()) {
            if (!done[0] && s.isVisible() && CommonProjectUIMessages.summaryDialog_title.equals(s.getText())) {
              for (Tree t : findAll(s, Tree.class)) {
                items(t.getItems(), text);
              }
              done[0] = true;
              s.close();
            }
          }
          if (!done[0]) {
            display.timerExec(100, this);
          }
        }
      };
      display.timerExec(100, poll);
      dialog.finish();
      done[0] = true;
      // An empty buffer means no summary dialog came up, which the caller reads as a clean import.
      return text.length() > 0 ? text.toString() : null;
    });
    TestSupport.waitForJobs();
    return summary;
  }

  private static Object click(Widget widget) {
    // Sends a bare Selection event; returns null so it can end a callable.
    widget.notifyListeners(SWT.Selection, new Event());
    return null;
  }

  /**
   * Depth first, one line per item, so nested issue rows follow their parent.
   */
  private static void items(TreeItem[] items, StringBuilder text) {
    for (TreeItem i : items) {
      text.append(i.getText()).append('\n');
      items(i.getItems(), text);
    }
  }

  private static void waitUntil(Callable<Boolean> condition) {
    // Polls for up to 10 seconds, waiting for jobs between checks; the final assertion reports a
    // timeout if the condition never holds.
    long end = System.currentTimeMillis() + 10000;
    while (!ui(condition) && System.currentTimeMillis() < end) {
      TestSupport.waitForJobs();
    }
    assertTrue("timed out", ui(condition));
  }

  private static IProject project(String name) {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    // Fails with the project's name when the import did not create it.
    assertTrue(name + " not imported", project.exists());
    return project;
  }

  /** Copies the project's folder to the target and removes the project from the workspace. */
  private static void moveOut(IProject project, Path target) throws Exception {
    // The copy has to come first, because delete with its first argument true also removes the
    // project's files from disk.
    copy(project.getLocation().toFile().toPath(), target);
    project.delete(true, true, null);
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Each walked path is made relative to the source and resolved against the target; the
        // walk visits a directory before its contents, so its folder exists before any file is
        // copied into it.
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(t);
        } else {
          Files.copy(p, t);
        }
      }
    }
  }

  private static void write(Path file, String content) throws IOException {
    Files.createDirectories(file.getParent());
    // The parent folders are created first, so a test can write to any nested path in one call.
    Files.write(file, content.getBytes(StandardCharsets.UTF_8));
  }

  private static void zip(Path folder, Path archive) throws IOException {
    try (OutputStream out = Files.newOutputStream(archive); ZipOutputStream zip = new ZipOutputStream(out);
        Stream<Path> files = Files.walk(folder)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        if (Files.isRegularFile(p)) {
          // Only files get entries, with names relative to the folder and forward slashes; folders
          // exist in the archive only as parts of those names.
          zip.putNextEntry(new ZipEntry(folder.relativize(p).toString().replace('\\', '/')));
          zip.write(Files.readAllBytes(p));
          zip.closeEntry();
        }
      }
    }
  }
}
