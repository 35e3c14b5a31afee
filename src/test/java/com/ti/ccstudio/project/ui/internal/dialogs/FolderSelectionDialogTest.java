/*
 * Checks which typed paths leave the OK button of a non-blocking FolderSelectionDialog enabled, by
 * working its SWT widgets on the UI thread. A folder inside an existing workspace project is
 * accepted, while a folder of a project that does not exist, or an absolute path beside the
 * workspace directory, is refused. The teardown closes the dialog and then deletes every project,
 * so each test starts with an empty workspace.
 */
package com.ti.ccstudio.project.ui.internal.dialogs;

import static com.ti.ccstudio.project.ui.tests.TestSupport.button;
import static com.ti.ccstudio.project.ui.tests.TestSupport.find;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.ui.tests.TestSupport;

/** The folder dialog of the README's example, without a root: what a typed path may name. */
public class FolderSelectionDialogTest {

  /**
   * Kept in a field so tearDown can close the dialog even when an assertion inside the UI lambda
   * fails first.
   */
  private FolderSelectionDialog dialog;

  @After
  public void tearDown() throws Exception {
    if (dialog != null) {
      ui(() -> dialog.close());
    }
    TestSupport.deleteAllProjects();
  }

  @Test
  public void typedPathOutsideTheWorkspaceOrInAMissingProjectIsRefused() throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("outside");
    project.create(null);
    project.open(null);
    // An absolute OS path whose last segments equal the accepted relative path but which is rooted
    // at the workspace location's parent; for a workspace at /ws this gives /outside/src.
    String beside = ResourcesPlugin.getWorkspace().getRoot().getLocation().removeLastSegments(1).append("outside/src").toOSString();
    ui(() -> {
      dialog = new FolderSelectionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null, null, true);
      // Without this, open() would run the event loop until the dialog closed, and the assertions
      // below would never be reached.
      dialog.setBlockOnOpen(false);
      dialog.open();
      // The predicate accepts any Text, so this relies on the path field being the first Text
      // found in the shell.
      Text path = find(dialog.getShell(), Text.class, t -> true);
      path.setText("outside/src");
      // No event loop runs between setText and the check, so the dialog has to revalidate within
      // the setText call itself.
      assertTrue(button(dialog.getShell(), IDialogConstants.OK_ID).isEnabled());
      path.setText("nosuch/src");
      assertFalse("a folder of a project that does not exist", button(dialog.getShell(), IDialogConstants.OK_ID).isEnabled());
      path.setText(beside);
      assertFalse("a folder beside the workspace", button(dialog.getShell(), IDialogConstants.OK_ID).isEnabled());
      return null;
    });
  }
}
