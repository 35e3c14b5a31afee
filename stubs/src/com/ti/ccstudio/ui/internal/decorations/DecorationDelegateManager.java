/*
 * Stand-in for the host UI's editor-part listener registry: creates the DecorationDelegates
 * contributed to com.ti.ccstudio.ui.editorPartListeners and forwards to them the opening and closing
 * of editor parts in every workbench window and page, present and future. Installed on the UI thread
 * by CCStudioUIStartup.
 */
package com.ti.ccstudio.ui.internal.decorations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

public final class DecorationDelegateManager {

  public static final String EXT_PT__EDITOR_PART_LISTENERS = "com.ti.ccstudio.ui.editorPartListeners"; //$NON-NLS-1$

  private static final String ELEMENT__LISTENER = "listener"; //$NON-NLS-1$

  private static final String ATTR__CLASS = "class"; //$NON-NLS-1$

  private static DecorationDelegateManager instance;

  private final List<DecorationDelegate> delegates = new ArrayList<>();

  /** The editor parts reported as open, so none is reported twice. */
  private final Set<IWorkbenchPart> openParts = Collections.newSetFromMap(new WeakHashMap<>());

  private final IPartListener2 partListener = new IPartListener2() {
    @Override
    public void partOpened(IWorkbenchPartReference ref) {
      reportOpened(ref);
    }

    @Override
    public void partVisible(IWorkbenchPartReference ref) {
      // a restored editor's part may first exist when it becomes visible
      reportOpened(ref);
    }

    @Override
    public void partClosed(IWorkbenchPartReference ref) {
      if (ref instanceof IEditorReference) {
        IWorkbenchPart part = ref.getPart(false);
        if (part != null && openParts.remove(part)) {
          for (DecorationDelegate delegate : delegates) {
            try {
              delegate.handlePartClosed(part);
            } catch (RuntimeException e) {
              log().error("An editor-part listener failed", e); //$NON-NLS-1$
            }
          }
        }
      }
    }
  };

  private final IPageListener pageListener = new IPageListener() {
    @Override
    public void pageOpened(IWorkbenchPage page) {
      hook(page);
    }

    @Override
    public void pageClosed(IWorkbenchPage page) {
      page.removePartListener(partListener);
    }

    @Override
    public void pageActivated(IWorkbenchPage page) {
      // nothing to track
    }
  };

  private final IWindowListener windowListener = new IWindowListener() {
    @Override
    public void windowOpened(IWorkbenchWindow window) {
      hook(window);
    }

    @Override
    public void windowClosed(IWorkbenchWindow window) {
      window.removePageListener(pageListener);
    }

    @Override
    public void windowActivated(IWorkbenchWindow window) {
      // nothing to track
    }

    @Override
    public void windowDeactivated(IWorkbenchWindow window) {
      // nothing to track
    }
  };

  private DecorationDelegateManager() {
  }

  /** Creates the contributed listeners and hooks them to the workbench; on the UI thread, once. */
  public static synchronized void install(IWorkbench workbench) {
    if (instance != null) {
      return;
    }
    instance = new DecorationDelegateManager();
    instance.createDelegates();
    if (instance.delegates.isEmpty()) {
      return;
    }
    workbench.addWindowListener(instance.windowListener);
    for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
      instance.hook(window);
    }
  }

  private void createDelegates() {
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXT_PT__EDITOR_PART_LISTENERS)) {
      if (!ELEMENT__LISTENER.equals(element.getName())) {
        continue;
      }
      try {
        Object delegate = element.createExecutableExtension(ATTR__CLASS);
        if (delegate instanceof DecorationDelegate) {
          delegates.add((DecorationDelegate) delegate);
        } else {
          log().error(element.getAttribute(ATTR__CLASS) + " is no " + DecorationDelegate.class.getName()); //$NON-NLS-1$
        }
      } catch (CoreException | RuntimeException | LinkageError e) {
        log().error("Cannot create the editor-part listener " + element.getAttribute(ATTR__CLASS), e); //$NON-NLS-1$
      }
    }
  }

  private void hook(IWorkbenchWindow window) {
    window.addPageListener(pageListener);
    for (IWorkbenchPage page : window.getPages()) {
      hook(page);
    }
  }

  private void hook(IWorkbenchPage page) {
    page.addPartListener(partListener);
    for (IEditorReference ref : page.getEditorReferences()) {
      reportOpened(ref);
    }
  }

  private void reportOpened(IWorkbenchPartReference ref) {
    if (!(ref instanceof IEditorReference)) {
      return;
    }
    IWorkbenchPart part = ref.getPart(false);
    if (part == null || !openParts.add(part)) {
      return;
    }
    for (DecorationDelegate delegate : delegates) {
      try {
        delegate.handlePartOpened(part);
      } catch (RuntimeException e) {
        log().error("An editor-part listener failed", e); //$NON-NLS-1$
      }
    }
  }

  private static ILog log() {
    return Platform.getLog(DecorationDelegateManager.class);
  }
}
