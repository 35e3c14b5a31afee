package com.ti.ccstudio.project.ui.internal.preferences;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Singleton that populates the workbench preferences with the plug-in's preference pages (the
 * compiler page that the "More..." buttons of the compiler version choices open by its id). The
 * pages are added at run time, once, when the IDE starts.
 */
public class DynamicPreferencePageManager
{
    public static final DynamicPreferencePageManager INSTANCE = new DynamicPreferencePageManager();

    private boolean isInitialized;

    /**
     * A preference node that creates its page directly (the class loader of JFace cannot load the
     * plug-in's page class by name).
     */
    private static class CodegenToolsNode extends PreferenceNode
    {
        public CodegenToolsNode()
        {
            super(CodegenToolsPreferencePage.PAGE_ID);
        }

        @Override
        public String getLabelText()
        {
            return ProjectUIMessages.codegenToolsPreferencePage_title;
        }

        @Override
        public void createPage()
        {
            IPreferencePage page = new CodegenToolsPreferencePage();
            if (PlatformUI.isWorkbenchRunning())
            {
                ((IWorkbenchPreferencePage) page).init(PlatformUI.getWorkbench());
            }
            page.setTitle(getLabelText());
            setPage(page);
        }
    }

    /**
     * Use INSTANCE.
     */
    private DynamicPreferencePageManager()
    {
    }

    /**
     * Idempotent and callable from any thread; the pages are added on the UI thread.
     */
    public synchronized void initialize()
    {
        if (isInitialized)
        {
            return;
        }
        isInitialized = true;

        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                populate();
            }
        });
    }

    private void populate()
    {
        if (!PlatformUI.isWorkbenchRunning())
        {
            return;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        PreferenceManager preferenceManager = workbench.getPreferenceManager();
        // A page already declared under the same id (e.g. through plugin.xml) is kept.
        if (preferenceManager.find(CodegenToolsPreferencePage.PAGE_ID) == null)
        {
            preferenceManager.addToRoot(new CodegenToolsNode());
        }
    }
}
