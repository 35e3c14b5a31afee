/*
 * Stand-in for the host's main perspective (id com.ti.ccstudio.TICPerspective): Project Explorer on
 * the left, the editors in the middle, the Console, Problems and advice views below, the Outline on
 * the right.
 */
package com.ti.ccstudio.ui.internal;

import com.ti.ccstudio.ui.internal.views.AdviceView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class TICPerspective implements IPerspectiveFactory {

  public static final String ID = "com.ti.ccstudio.TICPerspective"; //$NON-NLS-1$

  private static final String CONSOLE_VIEW_ID = "org.eclipse.ui.console.ConsoleView"; //$NON-NLS-1$

  @Override
  public void createInitialLayout(IPageLayout layout) {
    String editorArea = layout.getEditorArea();

    IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.25f, editorArea); //$NON-NLS-1$
    left.addView(IPageLayout.ID_PROJECT_EXPLORER);

    IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.70f, editorArea); //$NON-NLS-1$
    bottom.addView(CONSOLE_VIEW_ID);
    bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
    bottom.addView(AdviceView.ID);

    IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.75f, editorArea); //$NON-NLS-1$
    right.addView(IPageLayout.ID_OUTLINE);

    layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
    layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
    layout.addShowViewShortcut(AdviceView.ID);
    layout.addShowViewShortcut(CONSOLE_VIEW_ID);
    layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
  }
}
