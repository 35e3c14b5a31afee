/*
 * Stand-in for CDT's property manager (org.eclipse.cdt.ui): the pages of one Properties dialog
 * share one writable project description, taken when the first page asks for it and handed back
 * to the model (and so saved) on each page's OK and on Apply; Cancel drops the unsaved changes; it
 * is forgotten when the last page is gone.
 */
package org.eclipse.cdt.ui.newui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;

public class CDTPropertyManager {
  private static final List<Object> pages = new ArrayList<>();
  private static final Set<PropertyPage> hooked = new HashSet<>();
  private static final Set<Shell> shells = new HashSet<>();
  private static IProject project;
  private static ICProjectDescription description;
  private static boolean saveDone;
  private static boolean cancelDone;

  private static final DisposeListener disposeListener = e -> {
    Object page = e.widget.getData(CDTPropertyManager.class.getName());
    if (page != null) remove(page);
  };

  private CDTPropertyManager() {
  }

  /**
   * The shared description of the project, registering the page as one of its users (the page is
   * forgotten when its control is disposed or through {@link #remove(Object)}).
   */
  public static ICProjectDescription getProjectDescription(PropertyPage page, IProject prj) {
    return get(page, prj);
  }

  /** The shared description of the project, without registering a page. */
  public static ICProjectDescription getProjectDescription(IProject prj) {
    return get(null, prj);
  }

  private static synchronized ICProjectDescription get(PropertyPage page, IProject prj) {
    if (page != null) {
      if (pages.isEmpty()) reset(); // a new dialog starts with a fresh description
      if (!pages.contains(page)) pages.add(page);
      hook(page);
    }
    if (prj == null) return description;
    if (pages.isEmpty()) {
      // No dialog is open: a fresh description that nobody shares.
      return CoreModel.getDefault().getProjectDescription(prj, true);
    }
    if (description == null || !prj.equals(project)) {
      project = prj;
      saveDone = false;
      description = CoreModel.getDefault().getProjectDescription(prj, true);
    }
    return description;
  }

  /**
   * Forgets the page when its control is disposed, and everything when the dialog's shell is
   * disposed (pages that were never shown may never be disposed themselves).
   */
  private static void hook(PropertyPage page) {
    Control control = page.getControl();
    if (control == null || control.isDisposed() || hooked.contains(page)) return;
    hooked.add(page);
    control.setData(CDTPropertyManager.class.getName(), page);
    control.addDisposeListener(disposeListener);
    Shell shell = control.getShell();
    if (shells.add(shell)) {
      shell.addDisposeListener(e -> {
        synchronized (CDTPropertyManager.class) {
          shells.remove(shell);
          pages.removeIf(p -> p instanceof PropertyPage && isOn((PropertyPage) p, shell));
          hooked.removeIf(p -> isOn(p, shell));
          if (pages.isEmpty()) {
            // Closed without OK, Apply or Cancel reaching the pages: drop what was not saved.
            if (project != null && !saveDone && !cancelDone) ManagedBuildManager.discardUnsavedChanges(project);
            reset();
          }
        }
      });
    }
  }

  private static boolean isOn(PropertyPage page, Shell shell) {
    Control control = page.getControl();
    return control == null || control.isDisposed() || control.getShell() == shell;
  }

  private static void reset() {
    project = null;
    description = null;
    saveDone = false;
    cancelDone = false;
  }

  /**
   * Saves the shared description for a page's OK and forgets the page. Each page saves, so what a
   * later page still stores on OK is saved as well.
   */
  public static void performOk(Object page) {
    performOkForced(page);
    remove(page);
  }

  /** Saves the shared description now (Apply, or a store made outside a page's OK). */
  public static synchronized void performOkForced(Object page) {
    if (description == null || project == null) return;
    saveDone = true;
    try {
      // The model hands out its live description: save the project's current one, so a model
      // reloaded meanwhile is never replaced by the description the pages took earlier.
      ICProjectDescription current = CoreModel.getDefault().getProjectDescription(project, true);
      CoreModel.getDefault().setProjectDescription(project, current != null ? current : description);
    } catch (Exception e) { // CoreException from the model, or a failure while saving
      Platform.getLog(CDTPropertyManager.class).error("Cannot save the settings of " + project.getName(), e); //$NON-NLS-1$
    }
  }

  /**
   * The dialog is cancelled: the pages edited the model's live description, so what they changed
   * since the last save is dropped (the model reloads the saved state), and the page is forgotten.
   */
  public static synchronized void performCancel(Object page) {
    if (project != null && !cancelDone) {
      cancelDone = true;
      ManagedBuildManager.discardUnsavedChanges(project);
      description = null;
    }
    remove(page);
  }

  public static synchronized void remove(Object page) {
    pages.remove(page);
    if (page instanceof PropertyPage && hooked.remove(page)) {
      Control control = ((PropertyPage) page).getControl();
      if (control != null && !control.isDisposed()) control.removeDisposeListener(disposeListener);
    }
    if (pages.isEmpty()) reset();
  }

  public static synchronized int getPagesCount() {
    return pages.size();
  }

  public static synchronized List<Object> getPagesCopy() {
    return new ArrayList<>(pages);
  }

  public static synchronized boolean isSaveDone() {
    return saveDone;
  }
}
