package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.actions.ApplyBuildFlagsDialog;
import com.ti.ccstudio.project.ui.internal.properties.temp.BuildOptionSettingsUI;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractToolSettingUI;
import org.eclipse.cdt.ui.newui.AbstractPage;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * Base of the Properties dialog's pages of a build tool's options (the tool page and its option
 * category pages) for one configuration and resource. The body is a tool-settings viewer over the
 * plug-in's tool-settings store; its values go into the configuration as they are edited, and OK
 * saves the project.
 */
public abstract class BaseBuildOptionsPropertiesPage extends AbstractPage {

    /** The tool whose options the page shows. */
    protected final ITool tool;

    /** The configuration the tool belongs to. */
    protected final IConfiguration configuration;

    /** The page's body; null until the controls are created. */
    protected AbstractToolSettingUI viewer;

    /**
     * @param res the resource (project, folder or file) whose build settings are shown
     */
    protected BaseBuildOptionsPropertiesPage(ITool tool, IConfiguration cfg, IResource res) {
        this.tool = tool;
        this.configuration = cfg;
        // The element is known from the start, so checkElement() and isForProject() answer in the
        // subclass constructors already.
        setElement(res);
    }

    /**
     * @return the viewer showing the page's options
     */
    protected abstract AbstractToolSettingUI createViewer();

    /**
     * Points the shared tool-settings store at the page's options; runs before the viewer is
     * created and whenever the page is shown again.
     */
    protected void resetPreferenceStore() {
        // Subclasses select their tool or category
    }

    @Override
    protected boolean isSingle() {
        return true;
    }

    /**
     * Creates the page's body under the configuration selector.
     */
    @Override
    public void createWidgets(Composite c) {
        resetPreferenceStore();

        Composite body = new Composite(c, SWT.NONE);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        body.setLayout(gl);

        viewer = createViewer();
        if (viewer instanceof BuildOptionSettingsUI) {
            ((BuildOptionSettingsUI) viewer).setPropertyPage(this);
        }
        viewer.setContainer(getContainer());
        viewer.createControl(body);
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Changing the flags of several projects at once (projects of this tool's kind)
        if (isForProject()) {
            Link lnkBatchOperations = new Link(body, SWT.NONE);
            lnkBatchOperations.setText(ProjectUIMessages.baseBuildOptionsPropertiesPage_batchOperations_link);
            lnkBatchOperations.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
            lnkBatchOperations.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    new ApplyBuildFlagsDialog(getProject(), tool, getShell()).open();
                    // The dialog changes the projects' options itself.
                    resetPreferenceStore();
                    viewer.setValues();
                }
            });
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && viewer != null) {
            // Another page may have changed the store's selection or the options.
            resetPreferenceStore();
            viewer.setValues();
        }
    }

    @Override
    public boolean performOk() {
        if (viewer != null) {
            viewer.performOk();
        }
        return super.performOk();
    }

    @Override
    public void performApply() {
        super.performApply();
    }

    @Override
    public void performDefaults() {
        if (viewer instanceof BuildOptionSettingsUI) {
            resetPreferenceStore();
            ((BuildOptionSettingsUI) viewer).restoreDefaults();
        }
        super.performDefaults();
    }

    @Override
    public void dispose() {
        try {
            if (viewer != null) {
                viewer.dispose();
                viewer = null;
            }
        } finally {
            super.dispose();
        }
    }
}
