/*
 * Supplies the target-and-device part of a project settings page: a target selector on top and,
 * below it, one tab per shown device of the chosen target, each holding a
 * ProjectCreationSettingsSelector. init must run before contributeControls, because tab creation
 * looks up the selectors that updateProjectSettingsSelector builds for the current target. When
 * handleChange sees a different target, it rebuilds the selectors first and then the tabs. The
 * visible tab and each selector's project name decide which selectors are relevant, and only
 * relevant ones feed completeness, messages, tab icons and selected devices. Per-device settings
 * live in dialog-settings sections named by 1-based device position.
 */
package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.widgets.ProjectCreationSettingsSelector;
import com.ti.ccstudio.project.ui.internal.widgets.TargetSelector;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.properties.IPropertiesPageContribution;
import com.ti.common.ui.util.CommonUIUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * A delegate class to supply content for the {@link ProjectSettingsPage}.
 *
 */
public class ProjectSettingsPageContribution
implements IPropertiesPageContribution
{
    /**
     * Property name passed to viewer.notifyChange whenever a device tab becomes the viewed one, so
     * other parts of the page can react to the device change.
     */
    public static final String PROP__DEVICE_TAB_SELECTION = "DEVICE_TAB_SELECTION"; //$NON-NLS-1$

    // User data key for Device instances.
    private static final String DATA__DEVICE = "CCS.DEVICE"; //$NON-NLS-1$

    // Fields - general
    private ProjectSettingsPageViewer viewer;
    /**
     * Creation command given to init, which may be null. When it is non-null it limits which
     * devices are shown, picks the initial tab and seeds every selector.
     */
    private CCSProjectCreationCommand cmd;
    private IDialogSettings pageSettings;

    // Fields - my core functionality
    private Target currentTarget;

    // Fields - my utility classes
    private TargetSelector targetSelector;
    /**
     * Holds one selector per device from getDevicesToShow for the current target, rebuilt on each
     * target change. Insertion order follows the target's device order, so the first value is the
     * first tab's selector.
     */
    private final Map<Device, ProjectCreationSettingsSelector> projectSettingsSelector = new LinkedHashMap<Device, ProjectCreationSettingsSelector>();
    /**
     * Maps a 0-based tab position to the selector shown in that tab. It is cleared and refilled
     * whenever the tab folder is rebuilt, and is used where only a tab index is known.
     */
    private final Map<Integer, ProjectCreationSettingsSelector> tabIndexesToProjectSettingsSelectors = new HashMap<Integer, ProjectCreationSettingsSelector>();

    // Fields - flags
    private boolean flag_disallowDeviceEdit;

    // States
    private boolean isInitialized;
    private boolean isVisible;

    // Controls
    private Composite contributedArea;
    /**
     * Holds one TabItem per shown device. It is null before controls are contributed and while no
     * target is selected.
     */
    private TabFolder tabFolder;

    //------------------------------------------------------------------------------------------
    // IPropertiesPageContribution implementation
    //------------------------------------------------------------------------------------------

    public void init(final ProjectSettingsPage page, final CCSProjectCreationCommand cmd,
            final IDialogSettings pageSettings)
    {
        // The viewer is taken first because the TargetSelector and every device selector built
        // later are constructed with it.
        this.viewer = page.getViewer();

        this.cmd = cmd;
        this.pageSettings = pageSettings;

        this.targetSelector = new TargetSelector(viewer);
        // The selector restores its earlier choice from the command and settings, and the returned
        // target decides which device selectors get built just below.
        this.currentTarget = this.targetSelector.init(cmd, pageSettings);

        // Without a command the flag stays false, so every device of the target may be shown.
        if (cmd != null)
        {
            // Wizard flag 8 disallows editing the device.
            this.flag_disallowDeviceEdit = ((cmd.wizardFlags & 8) != 0);
        }

        // Must be updated on a target change
        updateProjectSettingsSelector();

        // Here, without a target, the device-specific initial values are forgotten.
        if (this.currentTarget == null)
        {
            forgetInitialValues_deviceSpecific();
        }
    }

    @Override
    public void dispose()
    {
        // Initial values are dropped before the selectors are disposed, since forgetInitialValues
        // still calls into each of them.
        forgetInitialValues();

        this.targetSelector.dispose();
        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            pss.dispose();
        }

        if (this.contributedArea != null)
        {
            // Disposing this composite also disposes its children, including the tab folder and
            // the tab page composites.
            this.contributedArea.dispose();
            this.contributedArea = null;
        }
    }

    /**
     * Clears both device-specific and tool-chain-specific initial values on the target selector
     * and on every device selector. It is used on dispose and each time the page is shown.
     */
    private void forgetInitialValues()
    {
        forgetInitialValues_deviceSpecific();
        forgetInitialValues_toolChainSpecific();
    }

    /**
     * Reaches only the selectors now in the map; selectors from a previous target were already
     * disposed by updateProjectSettingsSelector.
     */
    @Override
    public void forgetInitialValues_deviceSpecific()
    {
        this.targetSelector.forgetInitialValues_deviceSpecific();
        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            pss.forgetInitialValues_deviceSpecific();
        }
    }

    @Override
    public void forgetInitialValues_toolChainSpecific()
    {
        this.targetSelector.forgetInitialValues_toolChainSpecific();
        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            pss.forgetInitialValues_toolChainSpecific();
        }
    }

    @Override
    public void contributeControls(final Composite parent)
    {
        // Create the areas in which we're going to have our contributed controls.
        this.contributedArea = new Composite(parent, SWT.NONE);
        final GridData gdContributedArea = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The area spans every column of the parent, which must use a GridLayout or this cast
        // throws a ClassCastException.
        gdContributedArea.horizontalSpan = ((GridLayout)parent.getLayout()).numColumns;
        this.contributedArea.setLayoutData(gdContributedArea);
        final GridLayout glContributedData = new GridLayout();
        glContributedData.marginWidth = 0;
        glContributedData.marginHeight = 0;
        this.contributedArea.setLayout(glContributedData);

        // Target Selector
        this.targetSelector.createControls(this.contributedArea);

        CommonUIUtil.createSpace(this.contributedArea);

        // Device tabs are added last, so they sit below the target selector and the spacer.
        contributeTargetSpecificControls();
    }

    /**
     * Rebuilds the device tabs for currentTarget. Each tab looks up its selector by device, so
     * updateProjectSettingsSelector must already have run for the same target; otherwise the
     * lookup returns null and createControls fails.
     */
    private void contributeTargetSpecificControls()
    {
        // An earlier folder is torn down together with its index map, and the template page is
        // reset to no target so it keeps nothing from the old target.
        if (this.tabFolder != null)
        {
            this.tabFolder.dispose();
            this.tabFolder = null;

            this.tabIndexesToProjectSettingsSelectors.clear();

            this.viewer.getTemplateSettingsPage().reset(null);
        }

        if (this.currentTarget == null)
        {
            // With no target no folder is created, so tabFolder stays null and isDataComplete
            // returns false.
            return;
        }

        // Create just enough tabs for the specified target.
        this.tabFolder = new TabFolder(this.contributedArea, SWT.NONE);
        this.tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        this.tabFolder.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                // The listener reads the folder's current selection index rather than the event's
                // item, and shares its handler with the initial selection below.
                onTabItemSelected(ProjectSettingsPageContribution.this.tabFolder.getItem(ProjectSettingsPageContribution.this.tabFolder.getSelectionIndex()));
            }
        });

        int tabIndex = 0;
        for (Device device : getDevicesToShow(this.currentTarget))
        {
            final String isaName = device.getISA().getName();
            final String familyName = device.getISAFamily().getName();
            // The label is only the ISA name when it equals the family name; otherwise both
            // appear, e.g. ISA "A" in family "B" gives "A [B]".
            final String tabLabel = isaName.equals(familyName) ? isaName
                    : MessageFormat.format("{0} [{1}]", isaName, familyName); //$NON-NLS-1$
            final TabItem ti = new TabItem(this.tabFolder, SWT.NONE);
            ti.setText(tabLabel);
            // The device is stored on the tab so selection handlers can map a tab back to its
            // device and selector.
            ti.setData(DATA__DEVICE, device);

            final Composite cmpTI = new Composite(this.tabFolder, SWT.NONE);
            cmpTI.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            cmpTI.setLayout(new GridLayout());

            ti.setControl(cmpTI);

            this.projectSettingsSelector.get(device).createControls(cmpTI);
            // Tab positions count from 0 in creation order, so key i matches tabFolder.getItem(i).
            this.tabIndexesToProjectSettingsSelectors.put(tabIndex++, this.projectSettingsSelector.get(device));
        }

        // Here, if a command was given, we'll try to recall that device.
        if (this.cmd != null)
        {
            for (TabItem ti : this.tabFolder.getItems())
            {
                // Devices are compared by identity, so only the very instance held by the command
                // matches. With no match the folder keeps its default selection.
                if (ti.getData(DATA__DEVICE) == this.cmd.device)
                {
                    this.tabFolder.setSelection(ti);
                    break;
                }
            }
        }

        // The handler is called directly because a programmatic setSelection does not fire SWT
        // selection events. This way the viewed device is published even when no tab was clicked.
        onTabItemSelected(this.tabFolder.getItem(this.tabFolder.getSelectionIndex()));

        // Here, we write as much information as we can to the template page.
        this.viewer.getTemplateSettingsPage().reset(this.currentTarget);
    }

    /**
     * Publishes the tab's device as the currently viewed one and notifies the viewer. Tabs without
     * device data are ignored.
     */
    private void onTabItemSelected(final TabItem ti)
    {
        final Device tabDevice = (Device)ti.getData(DATA__DEVICE);
        if (tabDevice != null)
        {
            // Focus the project name if it is still empty, unless the user is filtering targets.
            if (!this.targetSelector.isFiltering())
            {
                final ProjectCreationSettingsSelector pss = this.projectSettingsSelector.get(tabDevice);
                // Focus moves only while the name is still empty, so opening a tab whose name is
                // already filled in leaves the focus alone.
                if (pss != null && pss.getSelectedProjectName().isEmpty())
                {
                    pss.getProjectNameControl().setFocus();
                }
            }

            this.viewer.getProjectSettingsPage().setCurrentlyViewedDevice(tabDevice);
            this.viewer.notifyChange(PROP__DEVICE_TAB_SELECTION);
        }
    }

    //------------------------------------------------------------------------------------------
    // IPropertiesPageContribution implementation
    //------------------------------------------------------------------------------------------

    @Override
    public void initializeControls()
    {
        // Initializes the target selector and each device selector, then records it. handleChange
        // uses that record to know it must initialize the selectors it creates for a later target.
        this.targetSelector.initializeControls();

        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            pss.initializeControls();
        }
        this.isInitialized = true;
    }

    @Override
    public void postInitializeControls()
    {
        // Runs the second initialization pass on each device selector; handleChange repeats both
        // passes for selectors built after a target change.
        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            pss.postInitializeControls();
        }
    }

    @Override
    public void setVisible(final boolean visible)
    {
        this.isVisible = visible;

        if (visible)
        {
            // Showing the page first discards all remembered initial values, then chooses which
            // selector gets focus.
            forgetInitialValues();

            // Here, if we have a current device, we'll switch to that one. Otherwise, we'll grab
            // the first one.
            ProjectCreationSettingsSelector currentlyViewedPSS = null;
            final Device currentlyViewedDevice = this.viewer.getProjectSettingsPage().getCurrentlyViewedDevice();
            if (currentlyViewedDevice != null)
            {
                // A device with no selector in the map yields null here and falls through to the
                // first-selector fallback below.
                currentlyViewedPSS = this.projectSettingsSelector.get(currentlyViewedDevice);

                for (TabItem ti : this.tabFolder.getItems())
                {
                    if (ti.getData(DATA__DEVICE) == currentlyViewedDevice)
                    {
                        this.tabFolder.setSelection(ti);
                        break;
                    }
                }
            }
            if (currentlyViewedPSS == null && !this.projectSettingsSelector.isEmpty())
            {
                // The fallback is the first selector in map order, which belongs to the first tab.
                // The tab selection itself is not changed in this case.
                currentlyViewedPSS = this.projectSettingsSelector.values().iterator().next();
            }

            if (currentlyViewedPSS != null)
            {
                currentlyViewedPSS.getProjectNameControl().setFocus();
            }
        }
    }

    @Override
    public boolean isDataComplete()
    {
        // Nothing counts as complete until the target selector is complete and device tabs exist.
        if (this.targetSelector.isComplete() && this.tabFolder != null)
        {
            boolean isComplete = true;

            final Map<String, Set<TabItem>> projectNameCollisions = new HashMap<String, Set<TabItem>>();

            for (int i = 0; i < this.tabFolder.getItems().length; ++i)
            {
                final TabItem tab = this.tabFolder.getItem(i);
                // Every tab starts with the greyed icon and only relevant tabs are upgraded below,
                // so an unnamed tab that is not visible stays greyed.
                tab.setImage(CommonProjectUIImages.getImage("icons/obj16/project_greyed.gif"));

                final ProjectCreationSettingsSelector pss = this.tabIndexesToProjectSettingsSelectors.get(i);
                if (isRelevant(pss))
                {
                    tab.setImage(ProjectUIImages.getImage("icons/obj16/new_project.png"));

                    final String projectName = pss.getSelectedProjectName();
                    // Empty names are left out of the collision map, so the visible tab with no
                    // name yet can never collide.
                    if (!projectName.isEmpty())
                    {
                        Set<TabItem> projectNameTabs = projectNameCollisions.get(projectName);
                        if (projectNameTabs == null)
                        {
                            projectNameCollisions.put(projectName, projectNameTabs = new HashSet<TabItem>());
                        }
                        projectNameTabs.add(tab);
                    }

                    if (!pss.isComplete())
                    {
                        // Only the most severe message picks the overlay, in the order error,
                        // warning, info. An incomplete tab with no message keeps the new-project
                        // icon but still makes the page incomplete.
                        if (pss.getErrorMessage() != null)
                        {
                            tab.setImage(ProjectUIImages.getImageWithOverlay(
                                    CommonProjectUIImages.getImage("icons/obj16/project.gif"),
                                    "icons/ovr16/error_ovr.gif"));
                        }
                        else if (pss.getWarningMessage() != null)
                        {
                            tab.setImage(ProjectUIImages.getImageWithOverlay(
                                    CommonProjectUIImages.getImage("icons/obj16/project.gif"),
                                    "icons/ovr16/warning_ovr.gif"));
                        }
                        else if (pss.getInfoMessage() != null)
                        {
                            tab.setImage(ProjectUIImages.getImageWithOverlay(
                                    CommonProjectUIImages.getImage("icons/obj16/project.gif"),
                                    "icons/ovr16/info_ovr.gif"));
                        }
                        isComplete = false;
                    }
                }
            }

            // A name shared by two or more relevant tabs puts the error overlay on each of them,
            // overriding the icon chosen above. For example, if tabs 0 and 2 are both named "p",
            // both show the error while tab 1 keeps its own icon.
            for (Map.Entry<String, Set<TabItem>> e : projectNameCollisions.entrySet())
            {
                if (e.getValue().size() > 1)
                {
                    for (TabItem tab : e.getValue())
                    {
                        tab.setImage(ProjectUIImages.getImageWithOverlay(
                                CommonProjectUIImages.getImage("icons/obj16/project.gif"),
                                "icons/ovr16/error_ovr.gif"));
                    }
                }
            }

            // The extra error check covers the target selector's error and name collisions, so
            // duplicate names make the page incomplete even when every selector reports complete.
            return isComplete && getErrorMessage() == null;
        }
        return false;
    }

    @Override
    public String getErrorMessage()
    {
        // Before contributeControls has run there are no controls, so no message is reported.
        if (this.contributedArea == null)
        {
            return null;
        }

        String msg;

        // An error from the target selector takes precedence over any device error.
        msg = this.targetSelector.getErrorMessage();
        if (msg != null) {
            return msg;
        }

        // Here, we need to check for error messages and project name collisions.
        Set<String> projectNames = new HashSet<String>();
        // Relevant selectors are checked in device order, and the first problem found is returned.
        // Only the visible selector can be relevant with an empty name, so an empty name never
        // triggers the collision check.
        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            if (!isRelevant(pss)) { continue; }

            msg = pss.getErrorMessage();
            if (msg != null)
            {
                return msg;
            }

            final String projectName = pss.getSelectedProjectName();
            // A name already seen on an earlier relevant selector returns the collision message
            // bound with that name; e.g. a second "p" yields the message for "p".
            if (projectNames.contains(projectName))
            {
                return NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_error_projectNameCollision,
                        projectName);
            }
            projectNames.add(projectName);
        }

        return null;
    }

    @Override
    public String getWarningMessage()
    {
        if (this.contributedArea == null)
        {
            return null;
        }

        String msg;

        // Uses the same order as getErrorMessage: the target selector first, then relevant
        // selectors in device order, returning the first warning found. Warnings have no collision
        // check.
        msg = this.targetSelector.getWarningMessage();
        if (msg != null) {
            return msg;
        }

        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            if (!isRelevant(pss)) { continue; }

            msg = pss.getWarningMessage();
            if (msg != null)
            {
                return msg;
            }
        }
        return null;
    }

    @Override
    public String getInfoMessage()
    {
        if (this.contributedArea == null)
        {
            return null;
        }

        String msg;

        // Info messages follow the same precedence as warnings: the target selector first, then
        // the first relevant device selector that has one.
        msg = this.targetSelector.getInfoMessage();
        if (msg != null) {
            return msg;
        }

        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            if (!isRelevant(pss)) { continue; }

            msg = pss.getInfoMessage();
            if (msg != null)
            {
                return msg;
            }
        }
        return null;
    }

    @Override
    public void persistPageSettings(final IDialogSettings pageSettings)
    {
        this.targetSelector.persistPageSettings(pageSettings);

        if (this.currentTarget != null)
        {
            // Sections are named "1", "2", and so on by 1-based position in getDevicesToShow, the
            // same numbering updateProjectSettingsSelector reads. Each device's settings therefore
            // return to the section they were loaded from, and a missing section is created on
            // first use.
            int deviceIndex = 0;
            for (Device device : getDevicesToShow(currentTarget))
            {
                ++deviceIndex;
                IDialogSettings tabSettings = pageSettings.getSection(Integer.toString(deviceIndex));
                if (tabSettings == null)
                {
                    tabSettings = pageSettings.addNewSection(Integer.toString(deviceIndex));
                }
                this.projectSettingsSelector.get(device).persistPageSettings(tabSettings);
            }
        }
    }

    /**
     * Builds the initializer argument map for one device from the target selector's connection and
     * that device's selector. The device must have a selector for the current target, or the
     * lookups below throw a NullPointerException.
     */
    public Map<String, Object> getUserData(final Device device)
    {
        final SetupItem connection = this.targetSelector.getSelectedConnection();
        final OutputTypeReference outputType = this.projectSettingsSelector.get(device).getSelectedOutputType();
        final Version codegenToolVersion = this.projectSettingsSelector.get(device).getSelectedCodegenVersion();
        final Set<String> enabledSlaveProjectDirectives = this.projectSettingsSelector.get(device).getEnabledSlaveProjectDirectives();

        // Two arguments of createArguments are passed as null; the connection and slave directives
        // are applied afterwards only when non-null.
        final Map<String, Object> args = CCSInitializerCommand.createArguments(
                outputType, device, null, codegenToolVersion, null);
        if (connection != null) {
            CCSInitializerCommand.setConnection(connection, args);
        }
        if (enabledSlaveProjectDirectives != null) {
            CCSInitializerCommand.setCreateSlaveProjects(enabledSlaveProjectDirectives, args);
        }

        // Endianness / output format (compile capabilities)
        if (this.viewer.showingCompileCapabilities()) {
            // Endianness and output format are applied only when the viewer shows compile
            // capabilities.
            CTIInitializerCommand.setEndianness(
                    this.projectSettingsSelector.get(device).getSelectedEndianness(), args);

            CTIInitializerCommand.setOutputFormat(
                    this.projectSettingsSelector.get(device).getSelectedOutputFormat(), args);
        }

        // Linker command file / runtime support library (link capabilities)
        if (this.viewer.showingLinkCapabilities()) {
            // The linker command file and runtime support library are applied only when the viewer
            // shows link capabilities.
            CCSInitializerCommand.setLinkerCommandFile(
                    this.projectSettingsSelector.get(device).getSelectedLinkerCommandFile(), args);

            CCSInitializerCommand.setRuntimeSupportLibrary(
                    this.projectSettingsSelector.get(device).getSelectedRuntimeSupportLibrary(), args);
        }

        return args;
    }

    /**
     * Writes the current choices of the target selector and of the device's selector into cmd, in
     * that order. The device must have a selector for the current target.
     */
    public void captureUserInput(final Device device, final CCSProjectCreationCommand cmd)
    {
        this.targetSelector.captureUserInput(device, cmd);
        this.projectSettingsSelector.get(device).captureUserInput(cmd);
    }

    //------------------------------------------------------------------------------------------
    // Internally Forwarded Events
    //------------------------------------------------------------------------------------------

    @Override
    public void onFinish_pre()
    {
        // Runs before finishing; from then on the target selector ignores focus events.
        this.targetSelector.setIgnoreFocusEvents(true);
    }

    @Override
    public void handleChange(final String propertyChanged)
    {
        // The target selector handles the change first, so getSelectedTarget below already
        // reflects it.
        this.targetSelector.handleChange(propertyChanged);

        final Target newTarget = this.targetSelector.getSelectedTarget();
        // Targets are compared by identity. A new target replaces every device selector and tab,
        // while an unchanged target only forwards the change to each existing selector.
        if (newTarget != currentTarget)
        {
            this.currentTarget = newTarget;
            // Selectors must be rebuilt before the tabs, because tab creation looks them up by
            // device.
            updateProjectSettingsSelector();

            contributeTargetSpecificControls();

            // The new selectors are not yet initialized. If the page's initializeControls has
            // already run, both passes are repeated here; otherwise that later call covers them.
            if (isInitialized)
            {
                for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
                {
                    pss.initializeControls();
                    pss.postInitializeControls();
                }
            }
            // Restructure the visible area.
            CommonUIUtil.repack(contributedArea);

            for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
            {
                pss.reExpandCurrentlyExpandedArea();
            }

            // Focus goes to the first tab's project name unless the user is filtering targets, so
            // typing in the filter is not interrupted.
            if (!this.targetSelector.isFiltering() && !this.projectSettingsSelector.isEmpty())
            {
                this.projectSettingsSelector.values().iterator().next().getProjectNameControl().setFocus();
            }
        }
        else
        {
            for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
            {
                pss.handleChange(propertyChanged);
                pss.reExpandCurrentlyExpandedArea();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Internal Methods
    //------------------------------------------------------------------------------------------

    private void updateProjectSettingsSelector()
    {
        // Rebuilds the device-to-selector map for currentTarget. Every old selector is disposed
        // first, so none outlives its target.
        for (ProjectCreationSettingsSelector pss : this.projectSettingsSelector.values())
        {
            pss.dispose();
        }
        this.projectSettingsSelector.clear();

        if (this.currentTarget != null)
        {
            int deviceIndex = 0;
            for (Device device : getDevicesToShow(this.currentTarget))
            {
                CCSProjectCreationCommand cmd = null;

                // Device indexes start at 1 and follow getDevicesToShow order. They name the
                // settings section and are passed to the new selector.
                ++deviceIndex;

                IDialogSettings tabSettings = this.pageSettings.getSection(Integer.toString(deviceIndex));
                if (tabSettings == null)
                {
                    tabSettings = this.pageSettings.addNewSection(Integer.toString(deviceIndex));
                }

                // Without a command, each selector is initialized with null.
                if (this.cmd != null)
                {
                    // If this command is a device-range, we're going to create an un-validated
                    // clone of this command each time and revalidate it.
                    if (this.cmd.deviceRange != null)
                    {
                        // A separate copy per device keeps each tab's device apart; without a
                        // range, every selector shares the single given command.
                        cmd = this.cmd.newUnvalidatedClone();
                        cmd.device = device;
                        cmd.validate(null);
                    }
                    else
                    {
                        cmd = this.cmd;
                    }
                }

                this.projectSettingsSelector.put(
                        device,
                        new ProjectCreationSettingsSelector(viewer, device, deviceIndex));

                // The selector is put into the map before its init call, so it is already
                // reachable by device when init runs.
                this.projectSettingsSelector.get(device).init(cmd, tabSettings);
            }
        }
    }

    //------------------------------------------------------------------------------------------

    public Target getSelectedTarget()
    {
        return this.targetSelector.getSelectedTarget();
    }

    public SetupItem getSelectedConnection()
    {
        return this.targetSelector.getSelectedConnection();
    }

    /**
     * Collects the devices of the selected target whose selectors are relevant, each preceded by
     * its relevant candidate slave devices. The LinkedHashSet keeps first insertion order, so with
     * master M and slave S both relevant the result is [S, M], and a slave listed again later
     * keeps its earlier place. Devices without a selector are skipped because isRelevant treats
     * null as irrelevant.
     */
    public Set<Device> getSelectedDevices()
    {
        final Set<Device> selectedDevices = new LinkedHashSet<Device>();
        final Target selectedTarget = getSelectedTarget();
        if (selectedTarget != null)
        {
            for (Device device : selectedTarget.getDevices())
            {
                if (!isRelevant(this.projectSettingsSelector.get(device))) { continue; }

                for (Device slaveDevice : this.projectSettingsSelector.get(device).getCandidateSlaveDevices())
                {
                    if (!isRelevant(this.projectSettingsSelector.get(slaveDevice))) { continue; }

                    selectedDevices.add(slaveDevice);
                }
                selectedDevices.add(device);
            }
        }
        return selectedDevices;
    }

    /**
     * This getter and the two after it read the device's selector, so they fail if the device has
     * no selector for the current target.
     */
    public String getSelectedProjectName(final Device device)
    {
        return this.projectSettingsSelector.get(device).getSelectedProjectName();
    }

    public IPath getSelectedProjectLocation(final Device device)
    {
        return this.projectSettingsSelector.get(device).getSelectedProjectLocation();
    }

    public OutputTypeReference getSelectedOutputType(final Device device)
    {
        return this.projectSettingsSelector.get(device).getSelectedOutputType();
    }

    /**
     * Returns null for a device that has no selector for the current target.
     */
    public ProjectCreationSettingsSelector getProjectSettingsSelector(final Device device)
    {
        return this.projectSettingsSelector.get(device);
    }

    /**
     * Returns the selector in the selected tab, or null when there is no tab folder or no tab is
     * selected.
     */
    private ProjectCreationSettingsSelector getVisibleProjectSettingsSelector()
    {
        if (this.tabFolder == null) { return null; }
        final int index = this.tabFolder.getSelectionIndex();
        if (index < 0) { return null; }
        return this.tabIndexesToProjectSettingsSelectors.get(index);
    }

    /**
     * A selector is relevant when it exists and is either in the visible tab or has a non-empty
     * project name. For example, an unnamed selector on a hidden tab is ignored by completeness
     * checks, messages, icons and getSelectedDevices.
     */
    private boolean isRelevant(final ProjectCreationSettingsSelector pss)
    {
        if (pss == null) { return false; }
        if (pss != getVisibleProjectSettingsSelector() && pss.getSelectedProjectName().isEmpty()) { return false; }
        return true;
    }

    /**
     * Keeps the target's own device order, which becomes both the tab order and the 1-based
     * section numbering. Without a command every device is kept.
     */
    private Set<Device> getDevicesToShow(final Target target)
    {
        final Set<Device> devicesToShow = new LinkedHashSet<Device>();

        for (Device device : target.getDevices())
        {
            // Here, if device editing is disallowed only the command's device is shown, and a
            // device range limits the devices shown.
            if (this.cmd != null)
            {
                // The device check uses identity, so when editing is disallowed any instance other
                // than the command's own device object is skipped.
                if ((this.cmd.device != device && this.flag_disallowDeviceEdit) ||
                        (this.cmd.deviceRange != null && !this.cmd.deviceRange.contains(device))) { continue; }
            }

            devicesToShow.add(device);
        }

        return devicesToShow;
    }
}
