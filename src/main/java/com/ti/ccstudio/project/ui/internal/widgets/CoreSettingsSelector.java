/*
 * Builds a read-only combo for choosing a code generation tool version for one device, plus a
 * button that opens the codegen tools preference page and then refills the combo. The starting
 * values come from a creation command, from saved dialog settings, or from an existing build
 * configuration. updateCodegenVersion rebuilds the list only for the PROP__INITIALIZE_ME
 * pseudo-property. It then picks the selection in this order: the initial version, the last
 * selection the user made, the highest supported version of a chosen tool chain, and finally the
 * first entry. Each combo item's display text is mapped to its Version through the combo's data.
 * The error, warning, completeness and capture methods all read the selection through that
 * mapping.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.build.ProjectValidator;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.preferences.CodegenToolsPreferencePage;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Tool-chain-specific composite that provides widgets to select core options.
 */
public class CoreSettingsSelector extends AbstractModificationSettingsSelector implements ICreationSettingsSelector
{

    /**
     * Property name passed to viewer.notifyChange whenever the selected Version really changes.
     */
    private static final String PROP__CODEGEN_TOOL_VERSION = "CODEGEN_TOOL_VERSION";
    /**
     * Pseudo-property that forces the combo to be refilled. handleChange lets it through even
     * before initialization, and updateCodegenVersion ignores every other property.
     */
    private static final String PROP__INITIALIZE_ME = "INIT_CoreSettingsSelector";

    /**
     * Dialog settings keys that persistPageSettings writes and init(cmd, pageSettings) reads back.
     */
    private static final String STG__TOOL_VERSION = "CCS.TOOL_VERSION";
    private static final String STG__TOOL_CHAIN = "CCS.TOOL_CHAIN";

    /**
     * Combo data key holding the display text of the entry that carries the decoration. The modify
     * listener compares the current text against it to show or hide the decoration.
     */
    private static final String DATA__DECORATED_ENTRY = "CCS.DECORATED_ENTRY";

    /**
     * Static, so it is shared by every instance. The modify listener sets it, both init(cmd,
     * pageSettings) and init(configuration) clear it, and updateCodegenVersion uses it to restore
     * a selection when the initial version selected nothing.
     */
    private static String lastCodegenVersion;

    /** {@link Device} */
    private final Device device;

    /** {@link ProjectCreator.CCSProjectCreationCommand} */
    private ProjectCreator.CCSProjectCreationCommand cmd;

    /** {@link Version} */
    private Version initialCodegenVersion;
    /** {@link ICommonTypes.ToolChain} */
    private ICommonTypes.ToolChain initialToolChain;

    /**
     * Parent given to createControls. Its shell is the parent of the preference dialog opened by
     * the More button.
     */
    private Composite clientArea;

    /**
     * Every item's display text is also a data key mapped to its Version, and
     * getSelectedCodegenVersion depends on this mapping.
     */
    private CommonUIUtil.XCombo cboCodegenVersion;
    /**
     * Created only when an initial version is not in the list and a configuration is displayed. It
     * is disposed and set to null each time the combo is refilled.
     */
    private ControlDecoration codegenVersionDecorator;

    /**
     * Constructor
     * 
     * @param viewer {@link BasePropertiesPageViewer}
     * @param device {@link Device}
     */
    public CoreSettingsSelector(final BasePropertiesPageViewer viewer, final Device device)
    {
        super(viewer);
        // With a null device, updateCodegenVersion leaves the combo empty.
        this.device = device;
    }

    @Override
    public Object init(final ProjectCreator.CCSProjectCreationCommand cmd, final IDialogSettings pageSettings)
    {
        // Kept so that getErrorMessage and getWarningMessage can compare the selected tool chain
        // with the tool chain the command asks for.
        this.cmd = cmd; // remember cmd for later

        // Reference comparison, so the command's cached values are reused only when the command
        // was built for this same Device object.
        if ((cmd != null) && (cmd.device == this.device)) {
            // get cached values
            this.initialCodegenVersion = cmd.toolVersion;
            this.initialToolChain = cmd.toolChain;
        }
        else {
            // get persisted values
            this.initialCodegenVersion = Version.parse(pageSettings.get(STG__TOOL_VERSION));
            // These are the values persistPageSettings saved, and it writes them only if the user
            // changed the combo.
            this.initialToolChain = ICommonTypes.ToolChain.fromString(pageSettings.get(STG__TOOL_CHAIN));
        }
        // Version.ZERO is treated as no version at all, so selection falls through to the later
        // defaults in updateCodegenVersion.
        if (this.initialCodegenVersion == Version.ZERO) {
            this.initialCodegenVersion = null;
        }

        // Cleared so that a selection left over from another use of this selector is not restored.
        lastCodegenVersion = null;
        return null;
    }

    @Override
    public Object init(final IConfiguration configuration)
    {
        // call super to set non-tool-chain-specific properties
        super.init(configuration);

        // set tool-chain-specific properties
        this.initialCodegenVersion = ProjectCoreUtils.getCodegenVersion(configuration, false);
        // Both initial values are taken from the configuration, so the project's own version is
        // selected first when the combo is filled.
        this.initialToolChain = CTIProjectCoreUtils.getToolChain(configuration);

        // Cleared for the same reason as in the creation init.
        lastCodegenVersion = null;
        return null;
    }

    @Override
    public Object initWithDefaults(final IConfiguration configuration)
    {
        // call super to set non-tool-chain-specific properties
        super.initWithDefaults(configuration);

        // set tool-chain-specific properties
        // NOTE: tool version is not set for defaults
        this.initialToolChain = CTIProjectCoreUtils.getToolChain(configuration);

        // initialCodegenVersion and lastCodegenVersion keep whatever values they already had.
        return null;
    }

    @Override
    public void forgetInitialValues_toolChainSpecific()
    {
        // With both values cleared, updateCodegenVersion falls back to the last selection or to
        // the device's default tool chain.
        this.initialCodegenVersion = null;
        this.initialToolChain = null;
    }

    @Override
    public void createControls(final Composite parent)
    {
        this.clientArea = parent;

        // Label: Codegen Tools Version
        {
            final Label lbl = new Label(this.clientArea, SWT.NONE);
            lbl.setText(ProjectUIMessages.configurationPropertiesPageContribution_codegenToolsVersion);
        }

        // Two-column inner composite with zero margins, holding the combo and the More button so
        // the row lines up with the label column.
        final Composite cmp = new Composite(this.clientArea, SWT.NONE);
        cmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        final GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        cmp.setLayout(gl);

        this.cboCodegenVersion = CommonUIUtil.createCombo(cmp, SWT.READ_ONLY | SWT.BORDER, true);
        this.cboCodegenVersion.getControl().setLayoutData(CommonUIUtil.createGridData(this.cboCodegenVersion.getControl(), true, false));
        // The anonymous listener keeps the last Version it saw in its own field, so that only real
        // changes are reported.
        this.cboCodegenVersion.addModifyListener(new ModifyListener()
        {
            private Version version;

            @Override
            public void modifyText(final ModifyEvent e)
            {
                // updateCodegenVersion brackets its programmatic changes with
                // startUpdate/endUpdate, so refilling the list does not count as a user choice.
                if (isIgnoreEvents(CoreSettingsSelector.this.cboCodegenVersion)) {
                    return; // ignore while updating
                }

                final Version newVersion = getSelectedCodegenVersion();
                // Reference comparison works because each Version comes from the combo's data map,
                // which holds the same objects that were stored when the list was filled.
                if (newVersion != this.version) {

                    // The first non-null selection (version still null) keeps the initial values,
                    // and only later changes after initialization discard them.
                    if ((this.version != null) && CoreSettingsSelector.this.isInitialized) {
                        // the user changed the selection, so initial project values no longer apply
                        CoreSettingsSelector.this.initialCodegenVersion = null;
                        CoreSettingsSelector.this.initialToolChain = null;
                    }

                    boolean toolChainChanged = false;
                    // True only when both versions are known and their tool chains differ, for
                    // example when switching from a version of one tool chain to a version of
                    // another. The flag is passed on to notifyChange.
                    if ((this.version != null) && (newVersion != null) && (this.version.toolChain != newVersion.toolChain)
                            && CoreSettingsSelector.this.isInitialized) {
                        toolChainChanged = true;
                    }

                    this.version = newVersion;
                    CoreSettingsSelector.this.viewer.notifyChange(PROP__CODEGEN_TOOL_VERSION, false, toolChainChanged);
                    setIsDirty();

                    // Stores the display text rather than the Version, so that restoring it with
                    // setText matches an item by its text.
                    lastCodegenVersion = CoreSettingsSelector.this.cboCodegenVersion.getText();
                    if (CoreSettingsSelector.this.codegenVersionDecorator != null) {
                        // The decoration is visible only while the decorated, non-listed entry is
                        // selected.
                        if (lastCodegenVersion.equals(CoreSettingsSelector.this.cboCodegenVersion.getData(DATA__DECORATED_ENTRY))) {
                            CoreSettingsSelector.this.codegenVersionDecorator.show();
                        }
                        else {
                            CoreSettingsSelector.this.codegenVersionDecorator.hide();
                        }
                    }
                }
            }
        });

        final Button btnMore = new Button(cmp, SWT.NONE);
        btnMore.setText(CommonUIMessages.btnMore_label);
        btnMore.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnMore), SWT.DEFAULT));
        btnMore.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetDefaultSelected(final SelectionEvent e)
            {
                // Pressing the default key behaves like a click.
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                // open() blocks until the dialog closes. The combo is then rebuilt, because the
                // set of installed tools may have changed.
                PreferencesUtil.createPreferenceDialogOn(CoreSettingsSelector.this.clientArea.getShell(),
                    CodegenToolsPreferencePage.PAGE_ID,
                    null, null).open();
                updateCodegenVersion(PROP__INITIALIZE_ME);
            }
        });
    }

    @Override
    public void initializeControls()
    {
        // Fills the combo before the superclass initializes its own controls.
        handleChange(PROP__INITIALIZE_ME);

        // Call super to initialize controls from super.
        super.initializeControls();
    }

    @Override
    public void handleChange(final String property)
    {
        // Before initialization, only the initialize pseudo-property gets through, so early change
        // notifications cannot touch the combo.
        final boolean isRelevant = this.isInitialized || property.equals(PROP__INITIALIZE_ME);
        if (!isRelevant) {
            return;
        }

        updateCodegenVersion(property);

        // Call super to handle changes from super.
        super.handleChange(property);
    }

    private void updateCodegenVersion(final String property)
    {
        // Other properties do not affect the version list, so the combo is left as it is.
        if (!property.equals(PROP__INITIALIZE_ME)) {
            return;
        }

        // Paired with endUpdate in the finally block, so the modify listener stays quiet even when
        // the method returns early.
        startUpdate(this.cboCodegenVersion);
        try {
            this.cboCodegenVersion.removeAll();
            this.cboCodegenVersion.setText("");
            if (this.codegenVersionDecorator != null) {
                this.codegenVersionDecorator.hide();
                this.codegenVersionDecorator.dispose();
                this.codegenVersionDecorator = null;
            }

            // The early return still runs the finally block, leaving an empty, unselected combo.
            if (this.device == null) {
                return; // nothing to populate without a device
            }

            // populate code generation tools combo
            final List<Version> codegenVersions = CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions(this.device.getISAFamily());
            for (final Version codegenVersion : codegenVersions) {
                final String codegenVersionString = codegenVersion.toDisplayString(true);
                this.cboCodegenVersion.add(codegenVersionString);
                // Maps the display text to its Version. getSelectedCodegenVersion and the
                // insertion search both rely on this.
                this.cboCodegenVersion.setData(codegenVersionString, codegenVersion);
            }

            // Use highest supported version of the device's default tool-chain as default value
            Version defaultValue = null;
            final ICommonTypes.ToolChain defaultToolChain = this.device.getDefaultToolChain();
            if (defaultToolChain != null) {
                defaultValue = CodegenToolDiscoveryManager.INSTANCE.getHighestSupportedToolVersion(this.device, defaultToolChain);
                // ZERO means no supported version, so it is stored as null.
                if (defaultValue == Version.ZERO) {
                    defaultValue = null;
                }
            }
            // Stays null when the device has no default tool chain or when no tool of that chain
            // supports it.
            this.cboCodegenVersion.setData(DATA__DEFAULT_VALUE, defaultValue);

            boolean hasSelectionBeenMade = false;

            // attempt to select value from initial configuration (e.g. project's value)
            if (this.initialCodegenVersion != null) {
                String codegenVersionString = this.initialCodegenVersion.toDisplayString(true);
                Version codegenVersionValue = this.initialCodegenVersion;

                // If the text is still empty after this call, the next step treats the initial
                // version as not listed.
                this.cboCodegenVersion.setText(codegenVersionString);

                // Without a displayed configuration (the creation case), an unlisted initial
                // version is not added. hasSelectionBeenMade then reflects whether the text
                // matched an item.
                if (this.displayedConfiguration != null) {
                    if (this.cboCodegenVersion.getText().length() == 0) {
                        final String decorationImagePath;
                        String decorationDescription = null;

                        // The compiler version that the configuration will actually build with,
                        // which can differ from the version the configuration asks for.
                        final Version effectiveCodegenVersion = ProjectCoreUtils.getCodegenVersion(this.displayedConfiguration, true, true);

                        final ProjectValidator.RuleBasedValidationPolicy policy = ProjectValidator.getCompilerVersionValidationPolicy(this.displayedConfiguration.getOwner().getProject());

                        // No effective compiler at all, so this is an error.
                        if (effectiveCodegenVersion == null) {
                            decorationImagePath = ProjectUIImages.OVR__ERROR;
                            decorationDescription = NLS.bind(
                                ProjectUIMessages.coreSettingsSelector_msg_compilerNotInstalled,
                                codegenVersionValue.toDisplayString(true));
                        }
                        else if (!effectiveCodegenVersion.equals(codegenVersionValue)
                            && (policy == ProjectValidator.RuleBasedValidationPolicy.STRICT)) {
                            // Under the strict policy, any difference from the requested version
                            // counts as an error.
                            decorationImagePath = ProjectUIImages.OVR__ERROR;
                            decorationDescription = NLS.bind(
                                ProjectUIMessages.coreSettingsSelector_msg_compilerNotInstalled,
                                codegenVersionValue.toDisplayString(true));
                        }
                        else if (!effectiveCodegenVersion.isEquivalentTo(codegenVersionValue)) {
                            // effective compiler is not equivalent: it is an error if it cannot handle the
                            // configuration's build settings, otherwise only a warning
                            if (!ProjectCoreUtils.supportsBuildSettings(this.device.getISAFamily(),
                                effectiveCodegenVersion, this.displayedConfiguration)) {
                                // The effective compiler cannot handle this configuration's build
                                // settings.
                                decorationImagePath = ProjectUIImages.OVR__ERROR;
                                decorationDescription = NLS.bind(
                                    ProjectUIMessages.coreSettingsSelector_msg_compilerNotInstalled,
                                    codegenVersionValue.toDisplayString(true));
                            }
                            else {
                                // The effective compiler differs but can handle the build
                                // settings, so this is only a warning.
                                decorationImagePath = ProjectUIImages.OVR__WARNING;
                                decorationDescription = NLS.bind(
                                    ProjectUIMessages.coreSettingsSelector_msg_effectiveCompilerCompatible,
                                    codegenVersionValue.toDisplayString(true),
                                    effectiveCodegenVersion.toDisplayString(true));
                            }
                        }
                        else if (!effectiveCodegenVersion.equals(codegenVersionValue)) {
                            // Equivalent but not identical, so this is only an informational note.
                            decorationImagePath = ProjectUIImages.OVR__INFO;
                            decorationDescription = NLS.bind(
                                ProjectUIMessages.coreSettingsSelector_msg_effectiveCompilerEquivalent,
                                codegenVersionValue.toDisplayString(true),
                                effectiveCodegenVersion.toDisplayString(true));
                        }
                        else {
                            // The effective version equals the requested one. No decoration is
                            // added, but the entry is still inserted below.
                            decorationImagePath = null;
                        }

                        if (decorationImagePath != null) {
                            // Only non-error cases have an effective version to show, so the entry
                            // text becomes the requested version followed by two spaces and the
                            // effective version in brackets.
                            if (decorationImagePath != ProjectUIImages.OVR__ERROR) {
                                codegenVersionString = codegenVersionString
                                    + MessageFormat.format("  [{0}]", effectiveCodegenVersion.toDisplayString(true));
                            }
                            this.codegenVersionDecorator = new ControlDecoration(this.cboCodegenVersion.getControl(), SWT.LEFT);
                            this.codegenVersionDecorator.setImage(ProjectUIImages.getImage(decorationImagePath));
                            this.codegenVersionDecorator.setDescriptionText(decorationDescription);
                            this.codegenVersionDecorator.setMarginWidth(3);
                            // Recorded so the modify listener can show or hide the decoration as
                            // this entry is selected or left.
                            this.cboCodegenVersion.setData(DATA__DECORATED_ENTRY, codegenVersionString);
                        }

                        // find a place where we can insert the non-listed version, to ensure ordering in combo
                        int index;
                        // Example: with items for versions 5, 4 and 2, inserting 3 stops at index
                        // 2 and places it between 4 and 2. If every item is greater, it is
                        // appended at the end.
                        for (index = 0; index < this.cboCodegenVersion.getItemCount(); index++) {
                            // The cast holds because every item added in this method gets a
                            // Version as its data.
                            final Version comboItem = (Version) this.cboCodegenVersion.getData(this.cboCodegenVersion.getItem(index));
                            if (comboItem.compareTo(codegenVersionValue) <= 0) {
                                break;
                            }
                        }
                        this.cboCodegenVersion.add(codegenVersionString, index);
                        this.cboCodegenVersion.setData(codegenVersionString, codegenVersionValue);
                        // Selects the entry just inserted, whose text may include the bracketed
                        // effective version.
                        this.cboCodegenVersion.setText(codegenVersionString);
                    }
                    // With a displayed configuration, the initial version always ends up selected,
                    // whether or not it had to be inserted.
                    hasSelectionBeenMade = true;
                }
                else {
                    hasSelectionBeenMade = (this.cboCodegenVersion.getText().length() != 0);
                }
            }

            // restore the last selection for the displayed configuration
            if (!hasSelectionBeenMade && (this.displayedConfiguration != null)) {
                // Restores the text the user last picked. It is kept only if that text is still
                // one of the items.
                if (lastCodegenVersion != null) {
                    this.cboCodegenVersion.setText(lastCodegenVersion);
                    hasSelectionBeenMade = (this.cboCodegenVersion.getText().length() != 0);
                }
            }

            if (!hasSelectionBeenMade) {
                // attempt to select highest tool-chain version supported by device
                ICommonTypes.ToolChain toolChain = null;
                // The tool chain of the initial version comes before initialToolChain, so the
                // current tool chain is kept.
                if (this.initialCodegenVersion != null) {
                    // make sure current tool-chain remains intact
                    toolChain = this.initialCodegenVersion.toolChain;
                }
                else if (this.initialToolChain != null) {
                    // respect project's preferred tool-chain
                    toolChain = this.initialToolChain;
                }
                if (toolChain == null) {
                    // This can still be null if the device has no default tool chain.
                    toolChain = defaultToolChain;
                }

                final Version highestVersion = CodegenToolDiscoveryManager.INSTANCE.getHighestSupportedToolVersion(this.device, toolChain);

                final String codegenVersionString = highestVersion.toDisplayString(true);
                // If the highest version is not among the items, the text stays empty and the last
                // fallback runs.
                this.cboCodegenVersion.setText(codegenVersionString);

                hasSelectionBeenMade = (this.cboCodegenVersion.getText().length() != 0);
            }

            if (!hasSelectionBeenMade) {
                // fall back to selecting the first entry
                this.cboCodegenVersion.select(0);
            }
        }
        finally {
            // Always re-enables the modify listener, including on early return or an exception.
            endUpdate(this.cboCodegenVersion);
        }
    }

    @Override
    public void persistPageSettings(final IDialogSettings pageSettings)
    {
        String stgToolVersion = null;
        String stgToolChain = null;

        final Version codegenVersion = getSelectedCodegenVersion();

        // Values are persisted only when the user changed the selection. Otherwise null is
        // written, so later creations fall back to defaults.
        if (isUserModified(this.cboCodegenVersion) && (codegenVersion != null)) {
            stgToolVersion = codegenVersion.toString();
            // The tool chain is saved by enum name, which is the form ToolChain.fromString reads
            // back in init.
            stgToolChain = codegenVersion.toolChain.name();
        }

        pageSettings.put(STG__TOOL_VERSION, stgToolVersion);
        pageSettings.put(STG__TOOL_CHAIN, stgToolChain);
    }

    @Override
    public String getErrorMessage()
    {
        // 1. Error: NO TOOL-CHAINS AVAILABLE
        if (this.cboCodegenVersion.getItemCount() == 0) {
            // An empty combo means no code generation tools exist for the device's ISA family.
            return ProjectUIMessages.configurationPropertiesPageContribution_error_noCodegenTools;
        }

        // 2. Error: INCOMPATIBLE TOOL-CHAIN SELECTED
        final Version toolVersion = getSelectedCodegenVersion();
        if (!this.device.isSupportedBy(toolVersion)) {
            // => tool version doesn't fall within [min, end)

            final Version minToolVersion = this.device.getMinCodegenToolVersion(toolVersion.toolChain);
            final Version endToolVersion = this.device.getEndCodegenToolVersion(toolVersion.toolChain);

            if (minToolVersion != null) {
                if (endToolVersion != null) {
                    return NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_error_incompatibleCodegenTool__both,
                        minToolVersion, endToolVersion);
                }
                else {
                    return NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_error_incompatibleCodegenTool__min,
                        minToolVersion);
                }
            }
            else if (endToolVersion != null) {
                return NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_error_incompatibleCodegenTool__end,
                    endToolVersion);
            }
            else {
                return NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_error_incompatibleCodegenTool,
                    toolVersion);
            }
        }
        else if ((this.cmd != null) && (this.cmd.toolChain != null) && (this.cmd.toolChain != toolVersion.toolChain)) {
            // The selected version is supported, but its tool chain differs from the one the
            // creation command requested.
            return NLS.bind(ProjectUIMessages.coreSettingsSelector_msg_incompatibleToolChain, this.cmd.toolChain);
        }

        // 3. Error: Project UI Super
        return super.getErrorMessage();
    }

    @Override
    public String getWarningMessage()
    {
        // 1. Warning: DEFAULT TOOL-CHAIN NOT AVAILABLE
        {
            // The highest available version with a null tool chain is compared against the highest
            // for the device's default tool chain. Some tools available but none of the default
            // chain gives this warning.
            final Version highestAvailableToolVersion = CodegenToolDiscoveryManager.INSTANCE.getHighestAvailableToolVersion(this.device.getISAFamily(),
                null);
            final Version highestRecommendedToolVersion = CodegenToolDiscoveryManager.INSTANCE.getHighestAvailableToolVersion(this.device.getISAFamily(),
                this.device.getDefaultToolChain());
            if ((highestAvailableToolVersion != Version.ZERO) && (highestRecommendedToolVersion == Version.ZERO)) {
                return NLS.bind(
                    ProjectUIMessages.configurationPropertiesPageContribution_msg_defaultToolChainNotAvailable,
                    this.device.getDefaultToolChain());
            }
        }

        // 2. Warning: UNSUPPORTED TOOL-CHAIN SELECTED
        final Version selectedToolVersion = getSelectedCodegenVersion();
        // The selected Version is dereferenced without a null check.
        final ICommonTypes.ToolChain selectedToolChain = selectedToolVersion.toolChain;
        if (!this.device.hasSupportFor(selectedToolChain)) {
            boolean ignoreUnsupportedToolChain = false;

            // NOTE: a tool-chain requested by the creation command is accepted even if unsupported
            if (this.cmd != null) {
                // Accepted when the creation command explicitly asked for this tool chain.
                if (this.cmd.toolChain == selectedToolChain) {
                    ignoreUnsupportedToolChain = true;
                }
            }

            if (!ignoreUnsupportedToolChain) {
                return NLS.bind(
                    ProjectUIMessages.coreSettingsSelector_msg_unsupportedToolChain,
                    selectedToolChain);
            }
        }

        // 3. Warning: TOOL-CHAIN NOT AVAILABLE
        if (this.displayedConfiguration != null) {
            // check the tool-chain of the displayed configuration
            final ICommonTypes.ToolChain currentToolChain = CTIProjectCoreUtils.getToolChain(this.displayedConfiguration);
            // ZERO means no tool of the configuration's current tool chain is installed for the
            // device's ISA family.
            final Version availableToolVersion = CodegenToolDiscoveryManager.INSTANCE.getHighestAvailableToolVersion(
                this.device.getISAFamily(), currentToolChain);
            if (availableToolVersion == Version.ZERO) {
                return NLS.bind(
                    ProjectUIMessages.coreSettingsSelector_msg_toolChainNotAvailable,
                    currentToolChain, selectedToolChain);
            }
        }

        // 4. Warning: Project UI Super
        return super.getWarningMessage();
    }

    @Override
    public boolean isComplete()
    {
        // Incomplete when the combo text has no mapped Version, for example when it is empty.
        if (getSelectedCodegenVersion() == null) {
            return false;
        }

        return super.isComplete();
    }

    @Override
    public void captureUserInput(final ProjectCreator.CCSProjectCreationCommand cmd)
    {
        // Writes the selection into the command. The value may be null when nothing is selected.
        cmd.toolVersion = getSelectedCodegenVersion();
    }

    /**
     * @return {@link Version}, or null if none are selected
     */
    public Version getSelectedCodegenVersion()
    {
        // Looks up the Version stored under the current display text. The result is null when that
        // text is not a data key, such as an empty text.
        return (Version) this.cboCodegenVersion.getData(this.cboCodegenVersion.getText());
    }

}
