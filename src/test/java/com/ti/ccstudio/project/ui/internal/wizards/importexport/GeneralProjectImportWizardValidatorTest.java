/*
 * Writes two project folders under a new temporary directory, one plain and one whose .project
 * lists the IDE's nature. It then opens the platform's external project import wizard without
 * blocking and points its page at each folder in turn, checking the page's error message and
 * whether the page is complete. The order plain, IDE, plain checks that the refusal appears when
 * an IDE project is listed. It also checks that the refusal goes away again once only a plain
 * project is listed.
 */
package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;
import org.eclipse.ui.wizards.datatransfer.ExternalProjectImportWizard;
import org.junit.Test;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.tests.TestSupport;

/** The platform's "Existing Projects into Workspace" page, watched since the start: it refuses the IDE's projects. */
@SuppressWarnings("restriction")
public class GeneralProjectImportWizardValidatorTest {

  @Test
  public void refusesProjectsOfTheIDE() throws Exception {
    File root = Files.createTempDirectory("import").toFile();
    // An empty natures element leaves nothing in the plain project's description that marks it as
    // the IDE's.
    File plain = writeProject(new File(root, "plain"), ""); //$NON-NLS-1$ //$NON-NLS-2$
    File ide = writeProject(new File(root, "ide"), "<nature>com.ti.ccstudio.core.ccsnature</nature>"); //$NON-NLS-1$ //$NON-NLS-2$

    // With blocking off, open returns at once, so the test can drive the page while the dialog
    // stays up; the finally block closes it even when an assertion fails.
    WizardDialog dialog = TestSupport.ui(() -> {
      WizardDialog d = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
          new ExternalProjectImportWizard());
      d.setBlockOnOpen(false);
      d.open();
      return d;
    });
    try {
      WizardProjectsImportPage page = (WizardProjectsImportPage) dialog.getCurrentPage();
      assertNull(list(page, plain));
      assertTrue(page.isPageComplete());

      assertEquals(ProjectUIMessages.generalProjectImportWizardValidator_msg, list(page, ide));
      assertFalse(page.isPageComplete());

      // Going back to the plain folder proves the refusal is cleared by the next listing rather
      // than left on the page.
      assertNull(list(page, plain));
      assertTrue(page.isPageComplete());
    } finally {
      TestSupport.ui(dialog::close);
    }
  }

  /** Lets the page list (and check) the projects in the folder; returns the page's error message. */
  private static String list(WizardProjectsImportPage page, File folder) {
    TestSupport.ui(() -> {
      // updateProjectsList scans the folder and fills the page's list; waitForJobs then runs
      // before the message is read, so the check is not made while jobs are still running.
      page.updateProjectsList(folder.getPath());
      page.getProjectsList().getControl().redraw();
      return null;
    });
    TestSupport.waitForJobs();
    return TestSupport.ui(page::getErrorMessage);
  }

  private static File writeProject(File folder, String natures) throws Exception {
    folder.mkdirs();
    // The name element takes the folder's name, so each project is named after the folder it was
    // written to.
    Files.write(new File(folder, ".project").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
        + "<projectDescription><name>" + folder.getName() + "</name><comment></comment><projects></projects>" //$NON-NLS-1$ //$NON-NLS-2$
        + "<buildSpec></buildSpec><natures>" + natures + "</natures></projectDescription>\n") //$NON-NLS-1$ //$NON-NLS-2$
        .getBytes(StandardCharsets.UTF_8));
    return folder;
  }
}
