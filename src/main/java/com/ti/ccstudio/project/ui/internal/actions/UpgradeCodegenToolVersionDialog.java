/*
 * Lets the user choose a code-generation tool version and apply it to a non-empty set of managed
 * build projects. The device family and toolchain come from the first project only, and they
 * filter the versions offered in a read-only combo. On OK, preSave locks the dialog, migrate walks
 * each project's configurations in a ModalContext, and postSave restores the dialog. Each
 * configuration that needs a change is rebuilt from a temporary clone. A configuration initializer
 * failure or a logged exception produces a warning. The dialog closes on every path.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class UpgradeCodegenToolVersionDialog extends Dialog {

    // Keys for the state saved while the dialog shows the ProgressMonitorPart
    private static final String STATE__DIALOG_AREA = "DIALOG_AREA";
    private static final String STATE__OK          = "OK";
    private static final String STATE__CANCEL      = "CANCEL";
    private static final String STATE__CURSOR      = "CURSOR";

    /**
     * Order of this set is the order projects are migrated and reported; the action that opens
     * such dialogs builds a LinkedHashSet in selection order.
     */
    private final Set<IManagedProject> managedProjects;
    /**
     * Taken from the first project only; the other projects in the set are not checked against it.
     */
    private final ISAFamily            commonISAFamily;
    private final ICommonTypes.ToolChain commonToolChain;

    /**
     * Reset to true before migrate, ANDed with each initializer result in migrateConfiguration,
     * and set false on an InvocationTargetException; okPressed reads it to decide whether to warn.
     */
    private boolean success;

    private Text txtDeviceFamily;
    private Text txtToolChain;
    /**
     * Each item's display string is also a data key for its Version, so getData(getText())
     * recovers the selection; null means no usable selection.
     */
    private Combo cboCodegenVersion;
    private Button chkAllowDowngrade;
    private Button radApplyToAll;
    private Button radApplyToActive;

    /**
     * Created on the dialog's parent composite, not inside the dialog area, so disabling the
     * dialog area in preSave leaves it active.
     */
    private ProgressMonitorPart progressMonitor;

    /**
     * Non-null only between preSave and postSave; handleShellCloseEvent uses that to refuse
     * closing mid-save.
     */
    private Map<String,Object> saving;

    public UpgradeCodegenToolVersionDialog(Set<IManagedProject> managedProjects,
            Shell parentShell) {
        super(parentShell);
        // Guards the iterator().next() below, which would throw NoSuchElementException on an empty
        // set.
        Assert.isTrue(managedProjects != null && !managedProjects.isEmpty());
        IManagedProject firstManagedProject = managedProjects.iterator().next();
        IProject firstProject = firstManagedProject.getOwner().getProject();
        this.managedProjects = managedProjects;
        commonISAFamily = ProjectCoreUtils.getISAFamily(firstProject);
        commonToolChain = CTIProjectCoreUtils.getToolChain(firstProject);

        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(ProjectUIMessages.upgradeCodegenToolVersionDialog_title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);

        // Three columns: label, field, and the More button on the version row; the note and the
        // read-only fields span the remaining columns.
        Composite comp = new Composite(dialogArea, SWT.NONE);
        GridData gdComp = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Gives the block a preferred width of 500 pixels, so the wrapping note label has a
        // bounded width to wrap within.
        gdComp.widthHint = 500;
        comp.setLayoutData(gdComp);
        GridLayout gl = new GridLayout(3, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        comp.setLayout(gl);

        Label lblNote = new Label(comp, SWT.WRAP);
        lblNote.setText(ProjectUIMessages.upgradeCodegenToolVersionDialog_note);
        lblNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        CommonUIUtil.createSpace(comp);
        CommonUIUtil.createSpace(comp);

        Label lblDeviceFamily = new Label(comp, SWT.NONE);
        lblDeviceFamily.setText(ProjectUIMessages.upgradeCodegenToolVersionDialog_deviceFamily);
        txtDeviceFamily = new Text(comp, SWT.BORDER);
        txtDeviceFamily.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        txtDeviceFamily.setEditable(false);

        Label lblToolChain = new Label(comp, SWT.NONE);
        lblToolChain.setText(ProjectUIMessages.upgradeCodegenToolVersionDialog_toolChain);
        txtToolChain = new Text(comp, SWT.BORDER);
        txtToolChain.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        txtToolChain.setEditable(false);

        CommonUIUtil.createSpace(comp);

        Label lblToolVersion = new Label(comp, SWT.NONE);
        lblToolVersion.setText(ProjectUIMessages.upgradeCodegenToolVersionDialog_codegenTools);
        cboCodegenVersion = new Combo(comp, SWT.READ_ONLY);
        cboCodegenVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Re-evaluates the OK button whenever the chosen version changes.
        cboCodegenVersion.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateButtonEnablement();
            }
        });
        Button btnMore = new Button(comp, SWT.PUSH);
        btnMore.setText(CommonUIMessages.btnMore_label);
        GridData gdMore = new GridData(CommonUIUtil.computeWidthHint(btnMore), SWT.DEFAULT);
        btnMore.setLayoutData(gdMore);
        btnMore.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // After the preferences page closes, initializeControls rebuilds the list so tools
                // added there appear; the selection resets to the first item.
                PreferenceDialog preferenceDialog = PreferencesUtil.createPreferenceDialogOn(
                        getShell(), "com.ti.ccstudio.project.ui.preferences.CodegenToolsPreferencePage", null, null);
                preferenceDialog.open();
                initializeControls();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        CommonUIUtil.createSpace(dialogArea);

        // Read in migrate; while unchecked, a version older than a configuration's current one
        // leaves that configuration unchanged.
        chkAllowDowngrade = new Button(dialogArea, SWT.CHECK);
        chkAllowDowngrade.setText(ProjectUIMessages.upgradeCodegenToolVersionDialog_allowDowngrade);
        chkAllowDowngrade.setLayoutData(new GridData());

        CommonUIUtil.createSpace(dialogArea);

        radApplyToAll = new Button(dialogArea, SWT.RADIO);
        radApplyToAll.setText(ProjectUIMessages.upgradeCodegenToolVersionDialog_applyToAll);
        radApplyToAll.setLayoutData(new GridData());
        radApplyToAll.setSelection(true); // default to update the version for all configurations

        radApplyToActive = new Button(dialogArea, SWT.RADIO);
        radApplyToActive.setText(ProjectUIMessages.upgradeCodegenToolVersionDialog_applyToActive);
        radApplyToActive.setLayoutData(new GridData());

        // Holds the save progress; preSave shows it and postSave hides it again.
        progressMonitor = new ProgressMonitorPart(parent, new GridLayout());
        progressMonitor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        return dialogArea;
    }

    @Override
    protected Control createContents(Composite parent) {
        // Initialization must follow super.createContents because updateButtonEnablement needs the
        // OK button, which the button bar creates after the dialog area.
        Control contents = super.createContents(parent);
        initializeControls();
        return contents;
    }

    private void initializeControls() {
        txtDeviceFamily.setText(commonISAFamily.getName());
        txtToolChain.setText(commonToolChain.name());
        // Clearing first keeps a refill after the preferences dialog from duplicating items.
        cboCodegenVersion.removeAll();
        for (Version toolVersion : CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions(
                commonISAFamily)) {
            // Only add versions that match the toolChain
            if (toolVersion.toolChain != commonToolChain) {
                continue;
            }

            String versionDisplayString = toolVersion.toDisplayString(true);
            cboCodegenVersion.add(versionDisplayString);
            // If two versions share a display string, the later one overwrites the data key, so
            // both items resolve to it.
            cboCodegenVersion.setData(versionDisplayString, toolVersion);
        }

        // Select the first version in the list
        if (cboCodegenVersion.getItemCount() > 0) {
            cboCodegenVersion.select(0);
        }

        updateButtonEnablement();
    }

    @Override
    protected void okPressed() {
        // Runs before the try so the finally's postSave always finds the saved state.
        preSave();
        try {
            success = true;
            migrate();
        } catch (InvocationTargetException itx) {
            ProjectUIPlugin.log(itx);
            success = false;
            return;

        } catch (InterruptedException e) {
            success = true;
            return;

        } finally {
            // Reached on every path, including the early returns, so the dialog is always
            // restored, warned if needed, and then closed by super.okPressed.
            postSave();
            if (!success) {
                MessageDialog.openWarning(getShell(), getShell().getText(),
                                NLS.bind(CommonProjectUIMessages.configurationPropertiesPage_error_savingGeneral, "project.log"));
            }
            super.okPressed();
        }

    }

    private void migrate() throws InvocationTargetException, InterruptedException {
        // Resolves the Version stored under the combo's current text.
        final Version newToolVersion = (Version)
                cboCodegenVersion.getData(cboCodegenVersion.getText());
        if (newToolVersion == null) {
            // Shouldn't happen because button enablement will disable OK button in this case
            return;
        }

        // Widget state is read here on the UI thread because the runnable below may run on another
        // thread, where SWT widgets cannot be touched.
        final boolean allowDowngrade = chkAllowDowngrade.getSelection();
        final boolean applyToAll = radApplyToAll.getSelection();

        // One unit of work per project; the runnable's finally adds one per project even when a
        // project throws.
        progressMonitor.beginTask(ProjectUIMessages.upgradeCodegenToolVersionDialog_task_saving,
                managedProjects.size());
        // With fork true, the runnable runs outside the UI thread while the event loop keeps the
        // progress part painting; its exceptions surface as InvocationTargetException.
        ModalContext.run(new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                for (IManagedProject managedProject : managedProjects) {
                    IProject project = (IProject) managedProject.getOwner();
                    monitor.subTask(project.getName());
                    try {
                        boolean hasProjectChanged = false;
                        // Process all configurations if that radio button is selected, or just the active one
                        if (applyToAll) {
                            for (IConfiguration configuration : managedProject.getConfigurations()) {
                                boolean hasConfigurationChanged = migrateConfiguration(
                                        configuration, managedProject, newToolVersion,
                                        allowDowngrade);
                                // Once any configuration changes, the project stays marked as
                                // changed for the save below.
                                hasProjectChanged = hasConfigurationChanged || hasProjectChanged;
                            }
                        } else {
                            IConfiguration configuration = CTIProjectCoreUtils.
                                    getActiveBuildConfiguration(project);
                            hasProjectChanged = migrateConfiguration(configuration, managedProject,
                                    newToolVersion, allowDowngrade);
                        }

                        // Only changed projects are flagged for rebuild and have their build info
                        // saved.
                        if (hasProjectChanged) {
                            CTIProjectCoreUtils.getBuildInfo(project).setRebuildState(true);
                            ManagedBuildManager.saveBuildInfo(project, true);
                        }
                    } finally {
                        monitor.worked(1);
                    }
                }
            }
        }, true, progressMonitor, getShell().getDisplay());
    }

    /**
     * Returns false, touching nothing, when the chosen version equals the current one, or is older
     * and downgrade is off (current 5.2, chosen 5.1, box unchecked). Otherwise the current
     * configuration is cloned under a fresh ID. The original object is re-initialized from that
     * clone with the new tool version, and the clone is removed. It returns true even if the
     * initializer reports failure; that failure is only recorded in the success field.
     */
    private boolean migrateConfiguration(IConfiguration currentConfiguration,
            IManagedProject managedProject, Version newToolVersion, boolean allowDowngrade) {
        // Check whether we need to upgrade this configuration
        Version currentToolVersion = ProjectCoreUtils.getCodegenVersion(currentConfiguration,
                false);
        if (newToolVersion.equals(currentToolVersion)) {
            return false; // no change
        }
        if (newToolVersion.isOlderThan(currentToolVersion) && !allowDowngrade) {
            return false;
        }

        // If the current configuration is active, then it has to be re-activated afterwards
        IProject project = (IProject) managedProject.getOwner();
        // Captured before cloning, while the original is still the configuration being compared.
        boolean isActiveConfiguration =
                currentConfiguration == CTIProjectCoreUtils.getActiveBuildConfiguration(project);

        // Clone the original configuration
        IConfiguration extensionConfiguration = CTIProjectCoreUtils.getRootSuperClass(currentConfiguration);
        // The clone's ID is generated as a child of the configuration's root superclass.
        String currentConfigurationId = CTIProjectCoreUtils.generateChildId(extensionConfiguration);
        // From here newConfiguration names the original object, which is rewritten in place, and
        // currentConfiguration names the temporary clone that supplies the old settings.
        IConfiguration newConfiguration = currentConfiguration;
        currentConfiguration = managedProject.createConfigurationClone(
                currentConfiguration, currentConfigurationId);

        // Apply the new product versions
        Map<String, Object> initializerData = CCSInitializerCommand.createArguments(
                null,
                null,
                null,
                newToolVersion,
                null);
        // Only the tool version argument is set, and append mode is switched on, for the
        // initializer.
        CCSInitializerCommand.setAppendSettings(true, initializerData);

        boolean success = CommonProjectCorePlugin.getDefault()
                .getConfigurationInitializer(newConfiguration)
                .initializeFromExisting(currentConfiguration, true, initializerData);
        // The local success shadows the field; a false result marks the whole save as failed but
        // does not stop this method.
        this.success = success && this.success;

        // Remove the temporary clone
        managedProject.removeConfiguration(currentConfigurationId);

        // If we migrated the active configuration, then we need to activate the new configuration
        if (isActiveConfiguration) {
            // newConfiguration is the same object that was already in the project, now carrying
            // the new version, and it is set as the default again.
            CTIProjectCoreUtils.getBuildInfo(project).setDefaultConfiguration(newConfiguration);
        }

        return true;
    }

    private void updateButtonEnablement() {
        boolean enableOKButton = cboCodegenVersion.getData(cboCodegenVersion.getText()) != null;
        // OK is enabled only when the combo text maps to a stored Version.
        getButton(IDialogConstants.OK_ID).setEnabled(enableOKButton);
    }

    /**
     * Disables child fields of the dialog and switches the cursor to be
     * the wait cursor while saving.
     */
    private void preSave() {
        progressMonitor.setVisible(true);

        saving = new HashMap<String, Object>();

        // ControlEnableState.disable records each control's prior enablement, so restore in
        // postSave returns controls to exactly those states rather than enabling all.
        saving.put(STATE__DIALOG_AREA, ControlEnableState.disable(dialogArea));
        saving.put(STATE__OK,          ControlEnableState.disable(getButton(IDialogConstants.OK_ID)));
        saving.put(STATE__CANCEL,      ControlEnableState.disable(getButton(IDialogConstants.CANCEL_ID)));

        // A new cursor is allocated here; postSave must dispose it.
        Cursor waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
        saving.put(STATE__CURSOR, waitCursor);
        setDisplayCursor(waitCursor);
    }

    /**
     * Restores the state of controls after the save has been completed.
     */
    private void postSave() {
        // Cleared from every shell before disposal, so no shell keeps a disposed cursor.
        setDisplayCursor(null);
        ((Cursor) saving.get(STATE__CURSOR)).dispose();

        ((ControlEnableState) saving.get(STATE__DIALOG_AREA)).restore();
        ((ControlEnableState) saving.get(STATE__OK)).restore();
        ((ControlEnableState) saving.get(STATE__CANCEL)).restore();

        // Clearing this lets handleShellCloseEvent close the shell again.
        saving = null;

        progressMonitor.setVisible(false);
    }

    @Override
    protected void handleShellCloseEvent() {
        // Shell close requests are ignored while a save is in progress.
        if (saving != null) return;
        super.handleShellCloseEvent();
    }

    private void setDisplayCursor(Cursor cursor) {
        // Applies to every shell of the display, not just the dialog, so the wait cursor covers
        // the whole application.
        for (Shell shell : getShell().getDisplay().getShells()) {
            shell.setCursor(cursor);
        }
    }
}
