package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;

/**
 * The viewer of the {@link ProjectSettingsPage}: it hosts the page's
 * {@link ProjectSettingsPageContribution} and forwards the page's requests to it; the base viewer
 * passes the changes announced by the selectors on to it and collects its messages.
 */
public class ProjectSettingsPageViewer extends BasePropertiesPageViewer {

    private final ProjectSettingsPage page;

    private final ProjectSettingsPageContribution contribution = new ProjectSettingsPageContribution();

    private IDialogSettings pageSettings;

    /** The composite the contribution's controls are created in. */
    private Composite parent;

    /** Set once the contribution has been given its command and settings. */
    private boolean isContributionInitialized;

    /**
     * Set once the contribution's controls exist; only then is it registered with the base viewer
     * and receives changes, because its selectors read their controls when they handle a change.
     */
    private boolean areControlsContributed;

    public ProjectSettingsPageViewer(ProjectSettingsPage page) {
        // The contribution is initialized in initializeContents, when the page knows its viewer.
        this.page = page;
    }

    public ProjectSettingsPage getProjectSettingsPage() {
        return page;
    }

    public TemplateSettingsPage getTemplateSettingsPage() {
        return page.getTemplateSettingsPage();
    }

    public void setPageSettings(IDialogSettings pageSettings) {
        this.pageSettings = pageSettings;
    }

    /**
     * Remembers where the contents go; they are created by {@link #initializeContents}, which
     * receives the page's initial command.
     */
    public void createContents(Composite parent) {
        this.parent = parent;
    }

    /**
     * Creates and fills the contents for the given initial command (null for a new project).
     */
    public void initializeContents(CCSProjectCreationCommand cmd) {
        if (pageSettings == null) {
            // Not attached to a wizard with dialog settings: keep the choices for this page only.
            pageSettings = new DialogSettings(ProjectSettingsPage.class.getName());
        }

        contribution.init(page, cmd, pageSettings);
        isContributionInitialized = true;

        contribution.contributeControls(parent);
        areControlsContributed = true;
        // From now on the changes announced through notifyChange reach the contribution, and its
        // messages are the viewer's.
        addContribution(contribution);

        contribution.initializeControls();
        contribution.postInitializeControls();

        // The page shows the messages of the initial state.
        notifyUpdateListeners();
    }

    @Override
    public void dispose() {
        try {
            // A registered contribution is disposed by the base viewer; one that never got its
            // controls is not registered.
            if (isContributionInitialized && !areControlsContributed) {
                contribution.dispose();
            }
        } finally {
            isContributionInitialized = false;
            areControlsContributed = false;
            super.dispose();
        }
    }

    public boolean isDataComplete() {
        return areControlsContributed && contribution.isDataComplete();
    }

    public void setVisible(boolean visible) {
        if (areControlsContributed) {
            contribution.setVisible(visible);
        }
    }

    /**
     * Remembers the page's choices for the next use of the wizard, on Finish and on Cancel alike.
     */
    public void persistPageSettings(boolean finishPressed) {
        if (areControlsContributed && pageSettings != null) {
            contribution.persistPageSettings(pageSettings);
        }
    }

    public void onFinish_pre() {
        if (areControlsContributed) {
            contribution.onFinish_pre();
        }
    }

    public Target getSelectedTarget() {
        return isContributionInitialized ? contribution.getSelectedTarget() : null;
    }

    public SystemSetupWriter.SetupItem getSelectedConnection() {
        return isContributionInitialized ? contribution.getSelectedConnection() : null;
    }

    public Set<Device> getSelectedDevices() {
        if (!isContributionInitialized) {
            return Collections.emptySet();
        }
        return contribution.getSelectedDevices();
    }

    /**
     * @return the project name entered on the device's tab, or null when the device has no tab
     *         (e.g. no target is selected, or the device belongs to a target chosen before)
     */
    public String getSelectedProjectName(Device device) {
        if (!hasTab(device)) {
            return null;
        }
        return contribution.getSelectedProjectName(device);
    }

    /**
     * @return the location chosen on the device's tab, or null for the default location or when
     *         the device has no tab
     */
    public IPath getSelectedProjectLocation(Device device) {
        if (!hasTab(device)) {
            return null;
        }
        return contribution.getSelectedProjectLocation(device);
    }

    private boolean hasTab(Device device) {
        return isContributionInitialized && device != null && contribution.getProjectSettingsSelector(device) != null;
    }

    /**
     * Writes the tab's choices into the command: first the initializer arguments they imply
     * (output type, compiler version, connection, projects to create for other cores, ...), then
     * what the selectors capture themselves (with their user-modified flags).
     */
    public void captureUserInput(Device device, CCSProjectCreationCommand cmd) {
        Map<String, Object> userData = getUserData(device);
        if (userData != null) {
            cmd.setData(userData);
        }
        contribution.captureUserInput(device, cmd);
    }

    /**
     * Returns the initializer arguments that the current choices for the device's tab imply, or
     * null when the device has no tab (yet).
     */
    public Map<String, Object> getUserData(Device device) {
        if (!areControlsContributed || !hasTab(device)) {
            return null;
        }
        return contribution.getUserData(device);
    }
}
