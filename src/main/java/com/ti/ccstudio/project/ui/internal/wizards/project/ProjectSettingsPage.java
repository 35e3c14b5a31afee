/*
 * Acts as the first page of the new-project wizard, implementing IWizardPage itself and putting a
 * ProjectSettingsPageViewer inside a scrolled composite. It owns the template-settings and
 * project-import pages and forwards the wizard to them, choosing completeness and the next page by
 * which page the container currently shows. Viewer updates call back into updateAndValidatePage to
 * refresh the container's message and buttons. setWizard has to run before createControl, because
 * the viewer's dialog-settings section is set up there. For each device it builds a creation
 * command, either cloned from the initial command or new, and lets the viewer fill it in.
 */
package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.ProjectImportPage;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;

public class ProjectSettingsPage implements IWizardPage, IMessageProvider {

    /**
     * The class name serves as the section key, so values saved on one wizard run are read back on
     * the next.
     */
    private static final String STG_PAGE_SECTION = ProjectSettingsPage.class.getName();

    private IWizard wizard;
    private IDialogSettings pageSettings;

    private IWizardPage previousPage;
    private TemplateSettingsPage page_templateSettings;
    private ProjectImportPage page_projectImport;

    private ScrolledComposite pageControl;
    private Composite contentArea;

    private ProjectSettingsPageViewer pageViewer;

    /** We may pre-populate page with an initial set of settings */
    private CCSProjectCreationCommand cmd;

    /** Last device to show corresponding project settings */
    private Device currentlyViewedDevice;

    /**
     * Stays false until initializeContents has run, so isPageComplete reports false before the
     * controls exist.
     */
    private boolean isInitialized;

    public ProjectSettingsPage() {
        this(null);
    }

    protected ProjectSettingsPage(CCSProjectCreationCommand cmd) {
        this.cmd = cmd;

        pageViewer = new ProjectSettingsPageViewer(this);
        // Any change in the viewer refreshes the container's message and button states.
        pageViewer.addUpdateListener(new BasePropertiesPageViewer.IUpdateListener() {
            @Override
            public void handleUpdate() {
                updateAndValidatePage();
            }
        });

        // Both child pages exist from construction, so setWizard can forward the wizard to them
        // before any control is created.
        page_templateSettings = new TemplateSettingsPage(this, cmd);
        page_projectImport = new ProjectImportPage(this);
    }

    @Override
    public void dispose() {
        if (pageViewer != null) {
            pageViewer.dispose();
            pageViewer = null;
        }
    }

    @Override
    public void setWizard(IWizard newWizard) {
        this.wizard = newWizard;

        page_templateSettings.setWizard(newWizard);
        page_projectImport.setWizard(newWizard);

        IDialogSettings wizardSettings = newWizard.getDialogSettings();
        // getSection returns null the first time, so a new section is added and then reused on
        // later runs.
        pageSettings = wizardSettings.getSection(STG_PAGE_SECTION);
        if (pageSettings == null) {
            pageSettings = wizardSettings.addNewSection(STG_PAGE_SECTION);
        }
        pageViewer.setPageSettings(pageSettings);
    }

    public IWizard getWizard() {
        return wizard;
    }

    @Override
    public void createControl(Composite parent) {
        // Wraps all content so the page scrolls both ways when the dialog is smaller than the
        // content.
        pageControl = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        pageControl.setExpandHorizontal(true);
        pageControl.setExpandVertical(true);

        contentArea = new Composite(pageControl, SWT.NONE);
        contentArea.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        contentArea.setLayout(new GridLayout());
        pageControl.setContent(contentArea);

        pageViewer.createContents(contentArea);

        // Add links to the resource explorer and import wizard if this is for a new project
        if (cmd == null) {
            // Create a space within the content area.
            CommonUIUtil.createSpace(contentArea);

            // Zero margins keep the links aligned with the viewer content above them.
            Composite linkArea = new Composite(contentArea, SWT.NONE);
            GridLayout glLinkArea = new GridLayout();
            glLinkArea.marginWidth = 0;
            glLinkArea.marginHeight = 0;
            linkArea.setLayout(glLinkArea);
            GridData gdLinkArea = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
            linkArea.setLayoutData(gdLinkArea);

            Link lnkOpenResourceExplorer = new Link(linkArea, SWT.NONE);
            lnkOpenResourceExplorer.setText(ProjectUIMessages.projectSettingsPage_openResourceExplorer);
            lnkOpenResourceExplorer.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
            lnkOpenResourceExplorer.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The new-project dialog is closed first, and only when the container is a
                    // Dialog, before the resource explorer opens.
                    IWizardContainer container = getWizard().getContainer();
                    if (container instanceof Dialog) {
                        ((Dialog) container).close();
                    }

                    ProjectUIUtils.openResourceExplorer();
                }
            });

            Link lnkOpenImportWizard = new Link(linkArea, SWT.NONE);
            lnkOpenImportWizard.setText(ProjectUIMessages.projectSettingsPage_openImportWizard);
            lnkOpenImportWizard.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
            lnkOpenImportWizard.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Once the import page is current, getNextPage and isPageComplete delegate to
                    // it.
                    getWizard().getContainer().showPage(page_projectImport);
                }
            });
        }

        PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(getControl(), "com.ti.ccstudio.project.ui.new_project_wizard__project_settings"); //$NON-NLS-1$

        // Must come after createContents, because it fills the viewer's controls and sizes the
        // scroll area from them.
        initializeContents();
    }

    private void initializeContents() {
        pageViewer.initializeContents(cmd);

        // The minimum size is the content's preferred size, so scrollbars appear once the visible
        // area is smaller than that.
        pageControl.setMinSize(contentArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        isInitialized = true;
    }

    public ProjectSettingsPageViewer getViewer() {
        return pageViewer;
    }

    @Override
    public Control getControl() {
        return pageControl;
    }

    private void updateAndValidatePage() {
        // Skips the refresh while the container has no current page yet.
        IWizardContainer container = getWizard().getContainer();
        if (container.getCurrentPage() != null) {
            container.updateMessage();
            container.updateButtons();
        }
    }

    @Override
    public String getMessage() {
        // Precedence is error, then warning, then info, then the fixed description; getMessageType
        // follows the same order, so text and icon match.
        String error = pageViewer.getErrorMessage();
        if (error != null) {
            return error;
        }

        String warning = pageViewer.getWarningMessage();
        if (warning != null) {
            return warning;
        }

        String info = pageViewer.getInfoMessage();
        if (info != null) {
            return info;
        }

        return getDescription();
    }

    @Override
    public int getMessageType() {
        if (pageViewer.getErrorMessage() != null) {
            return IMessageProvider.ERROR;
        } else if (pageViewer.getWarningMessage() != null) {
            return IMessageProvider.WARNING;
        } else if (pageViewer.getInfoMessage() != null) {
            return IMessageProvider.INFORMATION;
        }
        return IMessageProvider.NONE;
    }

    @Override
    public String getErrorMessage() {
        // Errors are reported through getMessage() and getMessageType().
        return null;
    }

    @Override
    public boolean isPageComplete() {
        if (!isInitialized) {
            return false;
        }

        // The wizard's canFinish asks this page first, so while the import page is shown its
        // completeness decides Finish; for example, a complete viewer with an incomplete import
        // page yields false.
        if (getWizard().getContainer().getCurrentPage() == page_projectImport) {
            return page_projectImport.isPageComplete();
        } else if (getWizard().getContainer().getCurrentPage() == page_templateSettings) {
            return page_templateSettings.isPageComplete();
        } else if (pageViewer != null && pageViewer.isDataComplete()) {
            return true;
        }

        return false;
    }

    @Override
    public Image getImage() {
        // The wizard's default image, which NewCCSProjectWizard sets in init.
        return wizard.getDefaultPageImage();
    }

    @Override
    public String getName() {
        // The name is the localized title.
        return getTitle();
    }

    @Override
    public String getTitle() {
        return ProjectUIMessages.projectSettingsPage_title;
    }

    @Override
    public String getDescription() {
        return ProjectUIMessages.projectSettingsPage_description;
    }

    @Override
    public void performHelp() {
        // Nothing to do
    }

    /**
     * Title, description and image come from fixed messages and the wizard, so these setters
     * ignore their arguments.
     */
    @Override
    public void setDescription(String description) {
        // Nothing to do
    }

    @Override
    public void setImageDescriptor(ImageDescriptor image) {
        // Nothing to do
    }

    @Override
    public void setTitle(String title) {
        // Nothing to do
    }

    @Override
    public void setVisible(boolean visible) {
        // The viewer is told about visibility as well as the control.
        pageControl.setVisible(visible);
        pageViewer.setVisible(visible);
    }

    public void persistPageSettings(boolean finishPressed) {
        // True on finish, false on cancel, as called by NewCCSProjectWizard.
        pageViewer.persistPageSettings(finishPressed);
    }

    public void setCurrentlyViewedDevice(Device device) {
        this.currentlyViewedDevice = device;
    }

    public Device getCurrentlyViewedDevice() {
        return currentlyViewedDevice;
    }

    public Target getSelectedTarget() {
        return pageViewer.getSelectedTarget();
    }

    public SystemSetupWriter.SetupItem getSelectedConnection() {
        return pageViewer.getSelectedConnection();
    }

    public Set<Device> getSelectedDevices() {
        return pageViewer.getSelectedDevices();
    }

    public String getProjectName(Device device) {
        return pageViewer.getSelectedProjectName(device);
    }

    public IPath getProjectLocation(Device device) {
        return pageViewer.getSelectedProjectLocation(device);
    }

    public IProject getProjectHandle(Device device) {
        // Resolves a workspace handle by the project name entered for the device; the handle can
        // exist whether or not the project does.
        return ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName(device));
    }

    /**
     * Attempts to clone any passed in CCSProjectCreationCommand for the given device, or otherwise creates a new
     * command. It then adds the final information from the wizard using a page viewer, which sets the various fields
     * of the command.
     */
    public CCSProjectCreationCommand getProjectCreationCommand(Device device) {
        // Create CCS project creation command and set user properties
        String projectName = getProjectName(device);
        CCSProjectCreationCommand cmd = null;

        // Clones only when the initial command was made for this same device instance (==
        // comparison); every other device gets a new command.
        if (this.cmd != null && this.cmd.device == device) {
            try {
                cmd = (CCSProjectCreationCommand) this.cmd.clone();
                // The clone takes the name and project handle entered on the page, and any earlier
                // validation result is cleared.
                cmd.name = projectName;
                cmd.project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                cmd.purgeValidationResult();
            } catch (CloneNotSupportedException e) {
                // Clone not supported
            }
        }
        // No initial command for this device
        else {
            cmd = new CCSProjectCreationCommand(projectName, device);
        }

        // Location and the remaining user input are applied in both branches, so a cloned command
        // still reflects the page's current values.
        cmd.location = getProjectLocation(device);
        pageViewer.captureUserInput(device, cmd);

        return cmd;
    }

    /** Lets page perform any finish operation(s). */
    public void onFinish_pre() {
        pageViewer.onFinish_pre();
    }

    @Override
    public void setPreviousPage(IWizardPage page) {
        previousPage = page;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return previousPage;
    }

    @Override
    public IWizardPage getNextPage() {
        // Stay on the import page while it is shown, otherwise advance to template settings
        if (getWizard().getContainer().getCurrentPage() == page_projectImport) {
            // Returning the import page while it is current keeps the chain in canFinish on that
            // page.
            return page_projectImport;
        } else {
            return page_templateSettings;
        }
    }

    public boolean canFlipToNextPage() {
        // Next is enabled only when the page is complete and the template-settings page has tabs
        // to show.
        if (isPageComplete() && page_templateSettings.hasTabsToDisplay()) {
            return true;
        }

        return false;
    }

    public TemplateSettingsPage getTemplateSettingsPage() {
        return page_templateSettings;
    }

    public ProjectImportPage getProjectImportPage() {
        return page_projectImport;
    }
}
