/*
 * Builds and drives the tool chain section of a project settings page, which holds combos for
 * output type, output format, endianness, linker command file and runtime support library.
 * Preferred values come from a creation command or saved dialog settings, or from an existing
 * build configuration, and are kept in the initial* fields. After createControls,
 * initializeControls runs a first handleChange pass. Later changes also go through handleChange,
 * which refreshes the project attributes from the context provider and rebuilds, in a fixed order
 * starting with the output type, each combo whose inputs changed. Results leave through
 * persistPageSettings, captureUserInput and the getSelected* getters, while the two static last*
 * fields carry the most recent format and endianness text across every instance.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectCreationAttributesProvider;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectModificationAttributesProvider;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPageViewer;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.IProjectAttributesProvider;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPageViewer;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;
import com.ti.common.ui.util.CommonUIUtil.XCombo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Serves both configuration pages and the new project page; the constructor picks the attributes
 * provider from the viewer type, and a non-null displayedConfiguration marks the
 * configuration-page case throughout.
 */
public class ToolChainSettingsSelector extends AbstractModificationSettingsSelector implements ICreationSettingsSelector {
    /* ---------------------------------------------------------------- */
    /* Constants                                                        */
    /* ---------------------------------------------------------------- */
    public static final String SEF__SET_LINKER_COMMAND_FILE = "SET_LINKER_COMMAND_FILE"; //$NON-NLS-1$

    /**
     * Property names that the combo listeners pass to viewer.notifyChange and that handleChange
     * receives back, where they decide which combos are rebuilt; PROP__INITIALIZE_ME is used only
     * by initializeControls to force a full first pass.
     */
    private static final String PROP__OUTPUT_TYPE              = "OUTPUT_TYPE"; //$NON-NLS-1$
    private static final String PROP__DEVICE_ENDIANNESS        = "DEVICE_ENDIANNESS"; //$NON-NLS-1$
    private static final String PROP__OUTPUT_FORMAT            = "OUTPUT_FORMAT"; //$NON-NLS-1$
    private static final String PROP__LINKER_COMMAND_FILE      = "LINKER_COMMAND_FILE"; //$NON-NLS-1$
    private static final String PROP__RUNTIME_SUPPORT_LIB      = "RUNTIME_SUPPORT_LIB"; //$NON-NLS-1$
    private static final String PROP__INITIALIZE_ME            = "INIT_ToolChainSettingsSelector"; //$NON-NLS-1$

    /**
     * Dialog settings keys; persistPageSettings writes them and the command-less init reads them
     * back, so both sides must use the same names.
     */
    private static final String STG__OUTPUT_TYPE               = "CCS." + PROP__OUTPUT_TYPE; //$NON-NLS-1$
    private static final String STG__DEVICE_ENDIANNESS         = "CCS." + PROP__DEVICE_ENDIANNESS; //$NON-NLS-1$
    private static final String STG__OUTPUT_FORMAT             = "CCS." + PROP__OUTPUT_FORMAT; //$NON-NLS-1$
    private static final String STG__LINKER_COMMAND_FILE       = "CCS." + PROP__LINKER_COMMAND_FILE; //$NON-NLS-1$
    private static final String STG__RUNTIME_SUPPORT_LIB       = "CCS." + PROP__RUNTIME_SUPPORT_LIB; //$NON-NLS-1$

    /**
     * Key under which each file combo stores the directory its Browse dialog opens in; the stored
     * value is null when that directory does not exist.
     */
    private static final String DATA__LIB_DIR                  = "LIB_DIR"; //$NON-NLS-1$
    /**
     * Key for the tool chain that produced the combo's stored default, so a later rebuild can tell
     * whether the old default came from the same tool chain.
     */
    private static final String DATA__DEFAULT_VALUE__TOOLCHAIN = DATA__DEFAULT_VALUE + "__TOOLCHAIN"; //$NON-NLS-1$

    /**
     * These fields are static and so shared by every instance. The listeners record the last
     * displayed text, both init methods reset them to null, and the update methods use them as a
     * fallback selection only while a configuration is displayed.
     */
    private static String lastEndianness;
    private static String lastOutputFormat;

    /* ---------------------------------------------------------------- */
    /* Instance Variables                                               */
    /* ---------------------------------------------------------------- */
    private final Device               device;
    /**
     * Source of the ProjectAttributes that handleChange compares against the context field; null
     * when the viewer is neither a configuration page nor a project settings page.
     */
    private final IProjectAttributesProvider contextProvider;
    /**
     * Optional; when set before createControls, its controls are placed at the top of this
     * selector's group.
     */
    private       CoreSettingsSelector coreSettingsSelector;

    /**
     * Preferred selections applied whenever the combos are rebuilt, where null means no
     * preference. The forget methods clear them, and the format and endianness values are also
     * cleared after the user changes those combos.
     */
    private OutputTypeReference   initialOutputType;
    private Endianness            initialEndianness;
    private OutputFormat          initialOutputFormat;
    private IPath                 initialLinkerCommandFile;
    private IPath                 initialRuntimeSupportLibrary;

    private Group clientArea;

    private XCombo cboOutputType;
    private Label lblOutputFormat;
    private XCombo cboOutputFormat;
    private Label lblDeviceEndianness;
    private XCombo cboDeviceEndianness;
    private Label lblLinkerCommandFile;
    private XCombo cboLinkerCommandFile;
    private Button btnBrowseLinkerCommandFile;
    private Label lblRuntimeSupportLibrary;
    private XCombo cboRuntimeSupportLibrary;
    private Button btnBrowseRuntimeSupportLibrary;

    /**
     * Set from cmd.wizardFlags in init; when true, createControls disables the output type combo
     * after building it.
     */
    private boolean flag_disallowTypeEdit;

    /**
     * Last non-null project attributes seen by handleChange, null before the first such call; the
     * update methods and Browse listeners read its tool version and tool chain.
     */
    private ProjectAttributes context;

    /* ---------------------------------------------------------------- */
    /* Constructor                                                      */
    /* ---------------------------------------------------------------- */
    /**
     * Constructor
     * 
     * @param viewer The UI context that displays this selector
     * @param device The device whose tool chain settings are selected by this selector; may be {@code null}
     */
    public ToolChainSettingsSelector(BasePropertiesPageViewer viewer, Device device) {
        super(viewer);

        this.device = device;

        // The viewer type selects the provider: configuration pages take attributes from the
        // configuration being edited, and project settings pages build them for the given device.
        if (viewer instanceof ConfigurationPropertiesPageViewer) {
            this.contextProvider = new ProjectModificationAttributesProvider((ConfigurationPropertiesPageViewer) viewer);
        }
        else if (viewer instanceof ProjectSettingsPageViewer) {
            this.contextProvider = new ProjectCreationAttributesProvider((ProjectSettingsPageViewer) viewer, device);
        }
        else {
            contextProvider = null;
        }
     }

    /* ---------------------------------------------------------------- */
    /* Methods                                                          */
    /* ---------------------------------------------------------------- */
    @Override
    public Object init(CCSProjectCreationCommand cmd, IDialogSettings pageSettings) {
        // A command is accepted only when it refers to this exact Device instance (reference
        // comparison); a null command also falls through to the dialog settings branch.
        if (cmd == null || cmd.device != this.device) {
            // The command is for a different device so clear it to prevent values from being used
            // that are not valid for this selector's selected device
            cmd = null;
        }

        if (cmd != null) {
            this.initialOutputType = cmd.outputType;
            this.initialEndianness = cmd.endianness;
            this.initialOutputFormat = cmd.outputFormat;
            this.initialLinkerCommandFile = CTIProjectCoreUtils.asPath(cmd.getLinkerCommandFile());
            this.initialRuntimeSupportLibrary = CTIProjectCoreUtils.asPath(cmd.getRuntimeSupportLibrary());
            // When the bit with value 4 in wizardFlags is set, createControls later locks the
            // output type combo.
            this.flag_disallowTypeEdit = (cmd.wizardFlags & 4) != 0;
        }
        else {
            // With no usable command, the values saved by persistPageSettings are restored, and
            // toPath turns a missing key or the STR__NULL marker into null.
            this.initialOutputType             = OutputTypeReference.fromString(pageSettings.get(STG__OUTPUT_TYPE));
            this.initialEndianness             = Endianness.fromString(pageSettings.get(STG__DEVICE_ENDIANNESS));
            this.initialOutputFormat           = OutputFormat.fromString(pageSettings.get(STG__OUTPUT_FORMAT));
            this.initialLinkerCommandFile      = toPath(pageSettings.get(STG__LINKER_COMMAND_FILE));
            this.initialRuntimeSupportLibrary  = toPath(pageSettings.get(STG__RUNTIME_SUPPORT_LIB));
        }

        // Reset so that fallback texts recorded in an earlier use of the page do not select values
        // in this one.
        ToolChainSettingsSelector.lastEndianness  = null;
        ToolChainSettingsSelector.lastOutputFormat = null;

        return null;
    }

    @Override
    public Object init(IConfiguration configuration) {
        super.init(configuration);

        // Every preferred value is read from the configuration itself, replacing any command or
        // settings values.
        this.initialOutputType             = CTIProjectCoreUtils.getOutputType(configuration);
        this.initialEndianness             = CTIProjectCoreUtils.getEndianness(configuration);
        this.initialOutputFormat           = CTIProjectCoreUtils.getOutputFormat(configuration);
        this.initialLinkerCommandFile      = CTIProjectCoreUtils.getLinkerCommandFile(configuration);
        this.initialRuntimeSupportLibrary  = CTIProjectCoreUtils.getRuntimeSupportLibrary(configuration);

        // Hide parts of the UI if we are only dealing with configurations of library projects
        if (this.initialOutputType != null) {
            // createControls builds these rows only while the viewer reports them as shown, so
            // this hiding takes effect only when it happens before createControls.
            if (!this.initialOutputType.supportsCompileCapability()) {
                viewer.hideCompileCapabilities();
            }
            if (!this.initialOutputType.supportsLinkCapability()) {
                viewer.hideLinkCapabilities();
            }
        }

        // Same reset of the shared fallback texts as in the command-based init.
        ToolChainSettingsSelector.lastEndianness  = null;
        ToolChainSettingsSelector.lastOutputFormat = null;

        return null;
    }

    @Override
    public Object initWithDefaults(IConfiguration configuration) {
        super.initWithDefaults(configuration);

        // Only the output type is read here; the other preferred values keep what they held, and
        // the static last* fields are not reset.
        this.initialOutputType = CTIProjectCoreUtils.getOutputType(configuration);

        // Hide parts of the UI if we are only dealing with configurations of library projects
        if (this.initialOutputType != null) {
            if (!this.initialOutputType.supportsCompileCapability()) {
                viewer.hideCompileCapabilities();
            }
            if (!this.initialOutputType.supportsLinkCapability()) {
                viewer.hideLinkCapabilities();
            }
        }

        return null;
    }

    /**
     * Must be called before createControls for the core controls to be placed in this group.
     */
    public void setCoreSettingsSelector(CoreSettingsSelector coreSettingsSelector) {
        this.coreSettingsSelector = coreSettingsSelector;
    }

    @Override
    public void forgetInitialValues_deviceSpecific() {
        // Called when the device changes; endianness, format and command file depend on the
        // device, while output type and runtime support library are kept.
        this.initialEndianness = null;
        this.initialOutputFormat = null;
        this.initialLinkerCommandFile = null;
     }
    @Override
    public void forgetInitialValues_toolChainSpecific() {
        // Must run before handleChange stores the new attributes, because the field context serves
        // as the old tool chain here. Example: context holds ToolChain.TI and the provider now
        // reports ToolChain.TICLANG, so the command file is kept; a switch to ToolChain.GNU, or a
        // null context on either side, clears it.
        this.initialOutputFormat = null;
        this.initialRuntimeSupportLibrary = null;

        ProjectAttributes oldContext = context;
        ProjectAttributes newContext = contextProvider.getProjectAttributes();
        // The linker command file is kept when switching between the TI and TI Clang tool chains
        boolean isLinkerCompatible = false;
        if (oldContext != null && newContext != null) {
            ToolChain newToolChain = newContext.toolChain;
            ToolChain oldToolChain = oldContext.toolChain;
            isLinkerCompatible =
                (oldToolChain == ToolChain.TI      && newToolChain == ToolChain.TICLANG) ||
                (oldToolChain == ToolChain.TICLANG && newToolChain == ToolChain.TI);
        }
        if (!isLinkerCompatible) {
            this.initialLinkerCommandFile = null;
        }
    }

    @Override
    public void createControls(Composite parent) {
        // Two-column grid: labels go in the first column, and combos or combo-plus-button
        // composites go in the second.
        clientArea = new Group(parent, SWT.NONE);
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout glClientArea = new GridLayout(2, false);
        glClientArea.horizontalSpacing = 20;
        clientArea.setLayout(glClientArea);
        registerGridForColumnAlignment(clientArea);

        // The group title is shown only on configuration pages.
        if (displayedConfiguration != null) {
            clientArea.setText(ProjectUIMessages.configurationPropertiesPageContribution_toolChain);
        }

        // Core settings controls are created first so they share this grid and sit above the tool
        // chain rows.
        if (coreSettingsSelector != null) {
            coreSettingsSelector.createControls(clientArea);
        }

        // Output type
        {
            Label lbl = new Label(clientArea, SWT.NONE);
            lbl.setText(ProjectUIMessages.configurationPropertiesPageContribution_outputType);

            cboOutputType = CommonUIUtil.createCombo(clientArea, SWT.BORDER | SWT.READ_ONLY, true);
            cboOutputType.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // A selection here notifies PROP__OUTPUT_TYPE, which passes the guards of every update
            // method except updateOutputType, so all dependent combos rebuild.
            cboOutputType.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (isIgnoreEvents(cboOutputType)) {
                        return;
                    }

                    viewer.notifyChange(PROP__OUTPUT_TYPE);
                }
            });

            if (displayedConfiguration != null) {
                // The output type of a displayed configuration can't be changed
                cboOutputType.getControl().setEnabled(false);
            }
        }

        // Compile rows are created only while the viewer shows compile capabilities; otherwise
        // their fields stay null, which is why every method touching them checks the same
        // condition first.
        if (viewer.showingCompileCapabilities()) {
            // Output format
            lblOutputFormat = new Label(clientArea, SWT.NONE);
            lblOutputFormat.setText(ProjectUIMessages.configurationPropertiesPageContribution_outputFormat);

            cboOutputFormat = CommonUIUtil.createCombo(clientArea, SWT.BORDER | SWT.READ_ONLY, true);
            cboOutputFormat.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            cboOutputFormat.addModifyListener(new ModifyListener() {
                // Format this listener last reported; repeated modify events with the same value
                // are ignored, and since it starts as null the first real value always notifies.
                private OutputFormat outputFormat;

                @Override
                public void modifyText(ModifyEvent e) {
                    if (isIgnoreEvents(cboOutputFormat)) {
                        return;
                    }

                    OutputFormat newOutputFormat = getSelectedOutputFormat();
                    if (newOutputFormat != this.outputFormat) {
                        if (this.outputFormat != null && isInitialized) {
                            // Once the selection changes after initialization, stop preferring the initial output format
                            initialOutputFormat = null;
                        }

                        // Recording the text in the shared static field lets a later rebuild on a
                        // configuration page restore it when no preferred value applies.
                        this.outputFormat = newOutputFormat;
                        viewer.notifyChange(PROP__OUTPUT_FORMAT);

                        setIsDirty();
                        lastOutputFormat = cboOutputFormat.getText();
                    }
                }
            });
        }

        if (viewer.showingCompileCapabilities()) {
            // Device endianness
            lblDeviceEndianness = new Label(clientArea, SWT.NONE);
            lblDeviceEndianness.setText(ProjectUIMessages.configurationPropertiesPageContribution_endianness);

            cboDeviceEndianness = CommonUIUtil.createCombo(clientArea, SWT.BORDER | SWT.READ_ONLY, true);
            cboDeviceEndianness.getControl().setLayoutData(CommonUIUtil.createGridData(cboDeviceEndianness.getControl(), true, false));
            cboDeviceEndianness.addModifyListener(new ModifyListener() {
                // Same pattern as the output format listener: notify only on a real change, and
                // drop the preferred endianness once a change after initialization replaces a
                // non-null value.
                private Endianness endianness;

                @Override
                public void modifyText(ModifyEvent e) {
                    if (isIgnoreEvents(cboDeviceEndianness)) {
                        return;
                    }

                    Endianness newEndianness = getSelectedEndianness();
                    if (newEndianness != this.endianness) {
                        if (this.endianness != null && isInitialized) {
                            // Once the selection changes after initialization, stop preferring the initial endianness
                            initialEndianness = null;
                        }

                        this.endianness = newEndianness;
                        viewer.notifyChange(PROP__DEVICE_ENDIANNESS);

                        setIsDirty();
                        lastEndianness = cboDeviceEndianness.getText();
                    }
                }
            });
        }

        // Link rows exist only while link capabilities are shown; each pairs an editable combo
        // with a Browse button in a nested two-column composite without margins, so it lines up
        // with the other rows.
        if (viewer.showingLinkCapabilities()) {
            // Linker command file
            lblLinkerCommandFile = new Label(clientArea, SWT.NONE);
            lblLinkerCommandFile.setText(ProjectUIMessages.configurationPropertiesPageContribution_cmd);

            Composite cmp = new Composite(clientArea, SWT.NONE);
            cmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            GridLayout glCmp = new GridLayout(2, false);
            glCmp.marginWidth = 0;
            glCmp.marginHeight = 0;
            cmp.setLayout(glCmp);

            // Unlike the compile combos this one is not read-only, so the user may type any path.
            cboLinkerCommandFile = CommonUIUtil.createCombo(cmp, SWT.BORDER);
            cboLinkerCommandFile.getControl().setLayoutData(CommonUIUtil.createGridData(cboLinkerCommandFile.getControl(), true, false));
            cboLinkerCommandFile.addModifyListener(new ModifyListener() {
                // Text last reported; it starts as null, so the first modify event that is not
                // ignored always notifies.
                private String text;

                @Override
                public void modifyText(ModifyEvent e) {
                    if (isIgnoreEvents(cboLinkerCommandFile)) {
                        return;
                    }

                    if (!cboLinkerCommandFile.getText().equals(text)) {
                        this.text = cboLinkerCommandFile.getText();
                        viewer.notifyChange(PROP__LINKER_COMMAND_FILE);

                        setIsDirty();
                    }
                }
            });

            btnBrowseLinkerCommandFile= new Button(cmp, SWT.NONE);
            btnBrowseLinkerCommandFile.setText(CommonUIMessages.btnBrowse_label);
            btnBrowseLinkerCommandFile.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnBrowseLinkerCommandFile), SWT.DEFAULT));
            btnBrowseLinkerCommandFile.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The filter comes from the tool found for the device's ISA family and the
                    // supported tool version; when no tool is found, no dialog opens.
                    Version codegenVersion = context.toolVersion;
        
                    codegenVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, codegenVersion);
        
                    CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(device.getISAFamily(), codegenVersion);
                    if (tool == null) {
                        return;
                    }
        
                    // Compose the list of extensions in the required format
                    StringBuilder extensionsFilter = new StringBuilder();
                    // Example: extensions "a" and "b" give the filter "*.a;*.b;", offered beside
                    // the catch-all "*.*".
                    for (String ext : tool.getDefinition().getType().getDefaultLinkerCommandFileExtensions()) {
                        extensionsFilter.append("*." + ext + ';'); //$NON-NLS-1$
                    }
        
                    FileDialog dlg = new FileDialog(clientArea.getShell());
                    dlg.setText(ProjectUIMessages.configurationPropertiesPageContribution_dlgTitle_selectCmd);
                    dlg.setFilterExtensions(new String[] { extensionsFilter.toString(), "*.*" }); //$NON-NLS-1$
        
                    // Starts in the directory recorded by updateLinkerCommandFile, when one
                    // existed.
                    File libDir = (File) cboLinkerCommandFile.getData(DATA__LIB_DIR);
                    if (libDir != null) {
                        dlg.setFilterPath(libDir.getAbsolutePath());
                    }
        
                    // FileDialog.open returns null when the dialog is cancelled, which leaves the
                    // combo unchanged.
                    String linkerCmdFile = dlg.open();
                    if (linkerCmdFile != null) {
                        // Setting the text triggers modifyText()
                        cboLinkerCommandFile.setText(linkerCmdFile);
                    }
                }
            });
        }

        if (viewer.showingLinkCapabilities()) {
            // Runtime support library
            lblRuntimeSupportLibrary = new Label(clientArea, SWT.NONE);
            lblRuntimeSupportLibrary.setText(ProjectUIMessages.configurationPropertiesPageContribution_rts);

            Composite cmp = new Composite(clientArea, SWT.NONE);
            cmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            GridLayout glCmp = new GridLayout(2, false);
            glCmp.marginWidth = 0;
            glCmp.marginHeight = 0;
            cmp.setLayout(glCmp);

            cboRuntimeSupportLibrary = CommonUIUtil.createCombo(cmp, SWT.BORDER);
            cboRuntimeSupportLibrary.getControl().setLayoutData(CommonUIUtil.createGridData(cboRuntimeSupportLibrary.getControl(), true, false));
            cboRuntimeSupportLibrary.addModifyListener(new ModifyListener() {
                private String text;

                @Override
                public void modifyText(ModifyEvent e) {
                    if (isIgnoreEvents(cboRuntimeSupportLibrary)) {
                        return;
                    }

                    if (!cboRuntimeSupportLibrary.getText().equals(text)) {
                        this.text = cboRuntimeSupportLibrary.getText();
                        viewer.notifyChange(PROP__RUNTIME_SUPPORT_LIB);

                        setIsDirty();
                    }
                }
            });

            btnBrowseRuntimeSupportLibrary = new Button(cmp, SWT.NONE);
            btnBrowseRuntimeSupportLibrary.setText(CommonUIMessages.btnBrowse_label);
            btnBrowseRuntimeSupportLibrary.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnBrowseRuntimeSupportLibrary), SWT.DEFAULT));
            btnBrowseRuntimeSupportLibrary.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Same tool lookup as the linker Browse button; this filter offers only the
                    // tool's static library extension besides "*.*".
                    Version codegenVersion = context.toolVersion;
        
                    codegenVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, codegenVersion);
        
                    CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(device.getISAFamily(), codegenVersion);
                    if (tool == null) {
                        return;
                    }
        
                    FileDialog dlg = new FileDialog(clientArea.getShell());
                    dlg.setText(ProjectUIMessages.configurationPropertiesPageContribution_dlgTitle_selectRts);
                    dlg.setFilterExtensions(new String[] { "*." + tool.getDefinition().getType().getDefaultStaticLibraryExtension(), "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        
                    // Starts in the tool's library directory recorded by
                    // updateRuntimeSupportLibrary, when it existed.
                    File libDir = ((File) cboRuntimeSupportLibrary.getData(DATA__LIB_DIR));
                    if (libDir != null) {
                        dlg.setFilterPath(libDir.getAbsolutePath());
                    }
        
                    String runtimeSupportLibrary = dlg.open();
                    if (runtimeSupportLibrary != null) {
                        // Setting the text triggers modifyText()
                        cboRuntimeSupportLibrary.setText(runtimeSupportLibrary);
                    }
                }
            });
        }

        // Applied last so it overrides any enabled state set above.
        if (this.flag_disallowTypeEdit) {
            this.cboOutputType.getControl().setEnabled(false);
        }
    }

    @Override
    public void initializeControls() {
        // Runs before the superclass step; handleChange accepts PROP__INITIALIZE_ME even while
        // isInitialized is false, so this pass fills every combo that was created.
        handleChange(PROP__INITIALIZE_ME);
        super.initializeControls();
    }

    @Override
    public void handleChange(String property) {
        // The context is replaced only by a non-null value that differs from it, so a provider
        // returning null keeps the previous attributes and contextChanged stays false.
        boolean contextChanged = false;
        {
            ProjectAttributes context = contextProvider.getProjectAttributes();
            if (context != null && !context.equals(this.context)) {
                this.context = context;
                contextChanged = true;
            }
        }

        // Before initialization, only the forced first pass does any work.
        boolean isRelevant = isInitialized || property.equals(PROP__INITIALIZE_ME);
        if (isRelevant) {
            // Order matters: the output type goes first because the other updates read
            // getSelectedOutputType, and the file combos follow format and endianness because they
            // also rebuild on PROP__OUTPUT_FORMAT and PROP__DEVICE_ENDIANNESS.
            updateOutputType(property);
            updateOutputFormat(property, contextChanged);
            updateDeviceEndianness(property, contextChanged);
            updateLinkerCommandFile(property, contextChanged);
            updateRuntimeSupportLibrary(property, contextChanged);
        }

        super.handleChange(property);
    }

    @Override
    public void handleSideEffect(String sideEffect, Object... args) {
        // Lets another part of the page push a command file into this combo; the first argument
        // must be a String, and a disabled combo ignores it.
        if (SEF__SET_LINKER_COMMAND_FILE.equals(sideEffect)) {
            if (cboLinkerCommandFile.getControl().isEnabled()) {
                cboLinkerCommandFile.setText((String) args[0]);
            }
        }
    }

    private void updateOutputType(String property) {
        // Filled only during the forced first pass; later property changes never rebuild this
        // list.
        if (!property.equals(PROP__INITIALIZE_ME)) {
            return;
        }

        startUpdate(cboOutputType);
        try {
            cboOutputType.removeAll();
            if (displayedConfiguration == null) {
                // Each OutputType except DEFAULT and template-driven ones is listed by name, and
                // the display string doubles as the data key, so getSelectedOutputType maps the
                // visible text back to a reference.
                for (OutputType outputType : OutputType.values()) {
                    if (outputType == OutputType.DEFAULT || outputType.isTemplateDriven()) {
                        // The default and template-driven output types are not listed individually
                        continue;
                    }

                    String displayString = outputType.getName();
                    cboOutputType.add(displayString);
                    cboOutputType.setData(displayString, outputType.createReference());
                }
                // Catch-all entry mapped to the default output type
                cboOutputType.add(CommonUIMessages.label_other);
                cboOutputType.setData(CommonUIMessages.label_other, OutputType.DEFAULT.createReference());
            }
            else {
                // A displayed configuration only offers its own output type
                String displayString = initialOutputType.getName();
                cboOutputType.add(displayString);
                cboOutputType.setData(displayString, initialOutputType);
            }

            // An empty text after setText means the preferred name was not among the items, and
            // the first entry is selected instead.
            if (initialOutputType != null) {
                cboOutputType.setText(initialOutputType.getReference().getName());
                if (cboOutputType.getText().length() == 0) {
                    cboOutputType.select(0);
                }
            }
            else {
                cboOutputType.select(0);
            }

            // The popup height is sized from the item count.
            cboOutputType.setVisibleItemCount(CommonUIUtil.computeListHeight(cboOutputType.getItemCount()));
        }
        finally {
            endUpdate(cboOutputType);
        }
    }

    private void updateDeviceEndianness(String property, boolean contextChanged) {
        // The combo does not exist without compile capabilities.
        if (!viewer.showingCompileCapabilities()) {
            return;
        }
        // Rebuilt only for the first pass, an output type change or new project attributes. The
        // second guard keeps its own change and a format change from rebuilding it even when
        // contextChanged is true, so the user's pick is not discarded.
        if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__OUTPUT_TYPE) && !contextChanged) {
            return;
        }
        if (property.equals(PROP__DEVICE_ENDIANNESS) || property.equals(PROP__OUTPUT_FORMAT)) {
            return;
        }

        startUpdate(cboDeviceEndianness);
        try {
            // Items, text and data are rebuilt from scratch each time.
            cboDeviceEndianness.removeAll();
            cboDeviceEndianness.setText(""); //$NON-NLS-1$

            // Endianness applies only to executables and static libraries, including their
            // subtypes; any other output type disables the row.
            if (getSelectedOutputType().isSubTypeOf(OutputType.EXECUTABLE) ||
                        getSelectedOutputType().isSubTypeOf(OutputType.STATIC_LIBRARY)) {
                enableDeviceEndiannessControls();
            }
            else {
                disableDeviceEndiannessControls();
            }

            Version toolVersion = context.toolVersion;
            // Without a device, without a tool version, or while disabled, the combo stays empty.
            if (device != null && toolVersion != null && cboDeviceEndianness.getControl().isEnabled()) {

                ISAFamily isaFamily = device.getISAFamily();
        
                // Lists only the endianness types that the device supports and that
                // ProjectCoreUtils.supportsEndianness accepts for this ISA family and tool
                // version; each display string is also its data key.
                Set<Endianness> endiannessTypes = device.getSupportedEndiannessTypes();
                if (!endiannessTypes.isEmpty()) {
                    for (Endianness endianness : endiannessTypes) {
                        if (!ProjectCoreUtils.supportsEndianness(isaFamily, toolVersion, endianness)) {
                            continue;
                        }
                        String displayString = endianness.toString();
                        cboDeviceEndianness.add(displayString);
                        cboDeviceEndianness.setData(displayString, endianness);
                    }
        
                    // Add the default endianness for the device in a data field to make it easily detectable
                    Endianness defaultValue = device.getDefaultEndianness();
                    cboDeviceEndianness.setData(DATA__DEFAULT_VALUE, defaultValue);
        
                    // Try the preselected endianness
                    boolean hasSelectionBeenMade = false;
                    // Selection order is the preferred value, then the shared last text on
                    // configuration pages, then the device default, then the first item. An empty
                    // text after setText means the value was not listed, so the next step is
                    // tried.
                    if (initialEndianness != null) {
                        cboDeviceEndianness.setText(initialEndianness.toString());
                        hasSelectionBeenMade = cboDeviceEndianness.getText().length() != 0;
                    }
                    if (!hasSelectionBeenMade && displayedConfiguration != null && ToolChainSettingsSelector.lastEndianness != null) {
                        // Handle the endianness selection while a configuration is displayed.
                        cboDeviceEndianness.setText(ToolChainSettingsSelector.lastEndianness);
                        hasSelectionBeenMade = cboDeviceEndianness.getText().length() != 0;
                    }
                    if (!hasSelectionBeenMade && defaultValue != null) {
                        // Fall back to the default endianness
                        cboDeviceEndianness.setText(defaultValue.toString());
                        hasSelectionBeenMade = cboDeviceEndianness.getText().length() != 0;
                    }
                    if (!hasSelectionBeenMade) {
                        // Fall back to the first endianness in the list
                        cboDeviceEndianness.select(0);
                    }
                }
                else {
                    // Add the default endianness for the device if available
                    Endianness defaultValue = device.getDefaultEndianness();
                    // A device that lists no endianness types offers only its default, if it has
                    // one.
                    cboDeviceEndianness.setData(DATA__DEFAULT_VALUE, defaultValue);
                    if (defaultValue != null) {
                        String displayString = defaultValue.toString();
                        cboDeviceEndianness.add(displayString);
                        cboDeviceEndianness.setData(displayString, defaultValue);
                        cboDeviceEndianness.setText(defaultValue.toString());
                    }
                }

                // A single choice is shown but locked; with two or more the user may pick.
                cboDeviceEndianness.getControl().setEnabled(cboDeviceEndianness.getItemCount() > 1);
            }
        }
        finally {
            endUpdate(cboDeviceEndianness);
        }
    }

    private void updateOutputFormat(String property, boolean contextChanged) {
        if (!viewer.showingCompileCapabilities()) {
            return;
        }
        // Same guards as for endianness: the first pass, an output type change or new attributes,
        // and never its own or the endianness property.
        if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__OUTPUT_TYPE) && !contextChanged) {
            return;
        }
        if (property.equals(PROP__DEVICE_ENDIANNESS) || property.equals(PROP__OUTPUT_FORMAT)) {
            return;
        }

        // Set when the device default is chosen, so the finally block can keep that choice out of
        // lastOutputFormat.
        boolean isSelectionTransient = false;
        startUpdate(cboOutputFormat);
        try {
            cboOutputFormat.removeAll();
            cboOutputFormat.setText(""); //$NON-NLS-1$

            // Same output type rule as for endianness.
            if (getSelectedOutputType().isSubTypeOf(OutputType.EXECUTABLE) ||
                        getSelectedOutputType().isSubTypeOf(OutputType.STATIC_LIBRARY)) {
                enableOutputFormatControls();
            }
            else {
                disableOutputFormatControls();
            }

            Version codegenVersion = context.toolVersion;
            if (device != null && codegenVersion != null && cboOutputFormat.getControl().isEnabled()) {
        
                String coffDisplayString = ProjectUIMessages.configurationPropertiesPageContribution_outputFormat_coff;
                String  elfDisplayString = ProjectUIMessages.configurationPropertiesPageContribution_outputFormat_elf;
        
                // COFF is listed for ToolChain.TI when the ISA family lists it, and also whenever
                // the preferred value is COFF, so an existing COFF setting stays visible.
                if ((codegenVersion.toolChain == ToolChain.TI && (device.getISAFamily().getSupportedOutputFormats().containsKey(OutputFormat.COFF)) ||
                            initialOutputFormat == OutputFormat.COFF)) {
                    cboOutputFormat.add(coffDisplayString);
                    cboOutputFormat.setData(coffDisplayString, OutputFormat.COFF);
                }
                // ELF is listed when the family lists it, when the tool version supports it, or
                // when it is the preferred value.
                if (device.getISAFamily().getSupportedOutputFormats().containsKey(OutputFormat.ELF) ||
                            ProjectCoreUtils.supportsOutputFormat(device.getISAFamily(), codegenVersion, OutputFormat.ELF) ||
                            initialOutputFormat == OutputFormat.ELF) {
                    cboOutputFormat.add(elfDisplayString);
                    cboOutputFormat.setData(elfDisplayString, OutputFormat.ELF);
                }
        
                // Add the default output format for the device in a data field to make it easily detectable
                OutputFormat defaultValue = device.getDefaultOutputFormat();
                // Example: the device default is COFF but this tool version does not support COFF,
                // so ELF becomes the stored default.
                if (defaultValue == OutputFormat.COFF && !ProjectCoreUtils.supportsOutputFormat(device.getISAFamily(), codegenVersion, OutputFormat.COFF)) {
                    defaultValue = OutputFormat.ELF;
                }
                cboOutputFormat.setData(DATA__DEFAULT_VALUE, defaultValue);
        
                // Try the preselected output format
                boolean hasSelectionBeenMade = false;
                // The preferred value is mapped to its display string; any other format leaves the
                // text empty and falls through to the next step.
                if (initialOutputFormat != null) {
                    if (initialOutputFormat == OutputFormat.COFF) {
                        cboOutputFormat.setText(coffDisplayString);
                    }
                    else if (initialOutputFormat == OutputFormat.ELF) {
                        cboOutputFormat.setText(elfDisplayString);
                    }
                    hasSelectionBeenMade = cboOutputFormat.getText().length() != 0;
                }
                if (!hasSelectionBeenMade && displayedConfiguration != null && ToolChainSettingsSelector.lastOutputFormat != null) {
                    // Handle the output format selection while a configuration is displayed.
                    cboOutputFormat.setText(ToolChainSettingsSelector.lastOutputFormat);
                    hasSelectionBeenMade = cboOutputFormat.getText().length() != 0;
                }
                if (!hasSelectionBeenMade) {
                    // Select the device's default output format; this selection is not remembered as the
                    // last selected output format
                    if (defaultValue == OutputFormat.COFF) {
                        cboOutputFormat.setText(coffDisplayString);
                    }
                    else if (defaultValue == OutputFormat.ELF) {
                        cboOutputFormat.setText(elfDisplayString);
                    }
                    hasSelectionBeenMade = cboOutputFormat.getText().length() != 0;
                    isSelectionTransient = true;
                }
                if (!hasSelectionBeenMade) {
                    // Fall back to the first output format in the list
                    cboOutputFormat.select(0);
                }
        
                // When the attributes carry no output format, each pass tests the current
                // selection and, while that selection is unsupported, selects item i. Example:
                // with items COFF and ELF, COFF selected and unsupported, i=0 reselects COFF, i=1
                // selects ELF, and the loop ends on ELF. The item selected on the last pass is not
                // tested again.
                if (context.outputFormat == null) {
                    // Try to find a working output format if the selected one is not valid
                    for (int i = 0; i < cboOutputFormat.getItemCount(); i++) {
                        if (ProjectCoreUtils.supportsOutputFormat(device.getISAFamily(), codegenVersion, getSelectedOutputFormat())) {
                            break;
                        }
                        cboOutputFormat.select(i);
                    }
                }
        
                // As with endianness, the combo is enabled only when there are at least two
                // choices.
                cboOutputFormat.getControl().setEnabled(cboOutputFormat.getItemCount() > 1);
            }
        }
        finally {
            // lastOutputFormat is read before endUpdate and written back after it when the
            // selection was only the device default, so such a selection does not replace the
            // remembered text.
            String previousLastOutputFormat = ToolChainSettingsSelector.lastOutputFormat;
            endUpdate(cboOutputFormat);
            if (isSelectionTransient) {
                ToolChainSettingsSelector.lastOutputFormat = previousLastOutputFormat;
            }
        }
    }

    private void updateLinkerCommandFile(String property, boolean contextChanged) {
        if (!viewer.showingLinkCapabilities()) {
            return;
        }
        // The file combos also rebuild after endianness and format changes, but never on their own
        // property, which would overwrite what the user typed.
        if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__OUTPUT_TYPE) && !property.equals(PROP__DEVICE_ENDIANNESS) && !property.equals(PROP__OUTPUT_FORMAT) && !contextChanged) {
            return;
        }
        if (property.equals(PROP__LINKER_COMMAND_FILE)) {
            return;
        }

        startUpdate(cboLinkerCommandFile);
        try {
            Version codegenVersion = context.toolVersion;
    
            String currentValue = null;
            // Only executables and their subtypes use a command file.
            if (getSelectedOutputType().isSubTypeOf(OutputType.EXECUTABLE)) {
                enableLinkerCommandFileControls();
            }
            else {
                disableLinkerCommandFileControls();
            }
            if (displayedConfiguration != null) {
                // Keep the current value if it differs from the previous default value of the same tool chain
                IPath oldDefaultValue = (IPath) cboLinkerCommandFile.getData(DATA__DEFAULT_VALUE);
                ToolChain  oldDefaultValueToolchain = (ToolChain) cboLinkerCommandFile.getData(DATA__DEFAULT_VALUE__TOOLCHAIN);
                // Only last segments are compared. Example: an old default x/a and a selection y/a
                // count as equal, so the text is dropped. "None" gives Path.EMPTY, whose last
                // segment is null, so it counts as different and is kept.
                if (oldDefaultValue != null && !oldDefaultValue.lastSegment().equals(getSelectedLinkerCommandFile().lastSegment()) &&
                            oldDefaultValueToolchain == codegenVersion.toolChain) {
                    currentValue = cboLinkerCommandFile.getText();
                }
            }
            // currentValue must be captured before this clearing.
            cboLinkerCommandFile.removeAll();
            cboLinkerCommandFile.setText(""); //$NON-NLS-1$
            // Browsing needs a device and a tool version; the block below enables it with both.
            btnBrowseLinkerCommandFile.setEnabled(false);
    
            if (device != null && codegenVersion != null) {
    
                // Replaced by the version the discovery manager finds supported for the device; it
                // may be null, in which case browsing stays off.
                codegenVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, codegenVersion);
    
                btnBrowseLinkerCommandFile.setEnabled(cboLinkerCommandFile.getControl().isEnabled() && codegenVersion != null);
    
                boolean supportsAutoCmd = false;
                IPath defaultValue = null;
                CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(device.getISAFamily(), codegenVersion);
                if (tool != null) {
        
                    // Recorded for the Browse dialog; null when the directory is missing.
                    File libDir = getLinkerCommandFileDirectory(context, device, tool);
                    cboLinkerCommandFile.setData(DATA__LIB_DIR, libDir);
        
                    // The device default is kept only when it names an existing file in the
                    // command file directory.
                    defaultValue = device.getDefaultLinkerCommandFile(context);
                    if (defaultValue != null && !new File(getLinkerCommandFileDirectory(context, device, tool), defaultValue.toString()).isFile()) {
                        defaultValue = null;
                    }
                    cboLinkerCommandFile.setData(DATA__DEFAULT_VALUE, defaultValue);
                    cboLinkerCommandFile.setData(DATA__DEFAULT_VALUE__TOOLCHAIN, codegenVersion.toolChain);
        
                    // Automatic, which getSelectedLinkerCommandFile resolves back to this default,
                    // is offered only for new projects with a valid default, while the none entry
                    // is offered whenever a tool exists.
                    if (defaultValue != null && displayedConfiguration == null)  { // No automatic entry for a displayed configuration
                        cboLinkerCommandFile.add(ProjectUIMessages.entry_automatic);
                        supportsAutoCmd = true;
                    }
                    cboLinkerCommandFile.add(ProjectUIMessages.entry_none);
        
                    // Bare file names from the command file directory; null when the directory is
                    // missing or cannot be listed.
                    String[] cmds = getAvailableLinkerCommandFileNames(context, device, tool);
                    for (int i = 0; cmds != null && i < cmds.length; i++) {
                        cboLinkerCommandFile.add(cmds[i]);
                    }
                }
        
                // Selection order is the preferred file with macros resolved, then the kept
                // current text, then Automatic, then the default or empty text. On configuration
                // pages the preferred file is shown project-relative, and only when it resolves to
                // a built file in the project; otherwise the text stays empty.
                if (cboLinkerCommandFile.getControl().isEnabled()) {
                    if (initialLinkerCommandFile != null) {
                        IPath expandedLinkerCommandFile = context.resolveMacros(initialLinkerCommandFile);
                        if (displayedConfiguration != null) {
                            IFile resolvedFile = resolveLinkerCommandFile(expandedLinkerCommandFile, displayedConfiguration);
                            if (resolvedFile != null) {
                                cboLinkerCommandFile.setText(resolvedFile.getProjectRelativePath().toString());
                            }
                        }
                        else {
                            cboLinkerCommandFile.setText(expandedLinkerCommandFile.toString());
                        }
                    }
                    else if (currentValue != null) {
                        cboLinkerCommandFile.setText(currentValue);
                    }
                    else if (supportsAutoCmd) {
                        cboLinkerCommandFile.setText(ProjectUIMessages.entry_automatic);
                    }
                    else {
                        cboLinkerCommandFile.setText(defaultValue != null ? defaultValue.toString() : ""); //$NON-NLS-1$
                    }
                }
        
                cboLinkerCommandFile.setVisibleItemCount(CommonUIUtil.computeListHeight(cboLinkerCommandFile.getItemCount()));
            }
        }
        finally {
            endUpdate(cboLinkerCommandFile);
        }
    }

    private void updateRuntimeSupportLibrary(String property, boolean contextChanged) {
        if (!viewer.showingLinkCapabilities()) {
            return;
        }
        if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__OUTPUT_TYPE) && !property.equals(PROP__DEVICE_ENDIANNESS) && !property.equals(PROP__OUTPUT_FORMAT) && !contextChanged) {
            return;
        }
        if (property.equals(PROP__RUNTIME_SUPPORT_LIB)) {
            return;
        }

        startUpdate(cboRuntimeSupportLibrary);
        try {
            Version codegenVersion = context.toolVersion;
    
            String currentValue = null;
            // Same output type rule as for the command file; the ToolChain.TICLANG check after it
            // disables the row whatever the output type.
            if (getSelectedOutputType().isSubTypeOf(OutputType.EXECUTABLE)) {
                enableRuntimeSupportLibraryControls();
            }
            else {
                disableRuntimeSupportLibraryControls();
            }
            if (context.toolChain == ToolChain.TICLANG) {
                disableRuntimeSupportLibraryControls();
            }
            if (displayedConfiguration != null) {
                // Keep the current value if it differs from the previous default value of the same tool chain
                IPath oldDefaultValue = (IPath) cboRuntimeSupportLibrary.getData(DATA__DEFAULT_VALUE);
                ToolChain oldDefaultValueToolchain = (ToolChain) cboRuntimeSupportLibrary.getData(DATA__DEFAULT_VALUE__TOOLCHAIN);
                // Unlike the command file, the whole path is compared, so the same name in another
                // directory counts as different and the text is kept.
                if (oldDefaultValue != null && !oldDefaultValue.equals(getSelectedRuntimeSupportLibrary()) &&
                            oldDefaultValueToolchain == codegenVersion.toolChain) {
                    currentValue = cboRuntimeSupportLibrary.getText();
                }
            }
            cboRuntimeSupportLibrary.removeAll();
            cboRuntimeSupportLibrary.setText(""); //$NON-NLS-1$
            // Browsing needs a device and a tool version; the block below enables it with both.
            btnBrowseRuntimeSupportLibrary.setEnabled(false);
    
            if (device != null && codegenVersion != null) {
    
                // Same supported-version lookup as for the command file; a null result leaves
                // Browse disabled.
                codegenVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, codegenVersion);
    
                btnBrowseRuntimeSupportLibrary.setEnabled(cboRuntimeSupportLibrary.getControl().isEnabled() && codegenVersion != null);
    
                boolean supportsAutoRts = false;
                IPath defaultValue = null;
                CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(device.getISAFamily(), codegenVersion);
                if (tool != null) {
        
                    // Libraries come from the tool's own library directory, not from a
                    // device-specific location.
                    File libDir = getRuntimeSupportLibraryDirectory(device, tool);
                    cboRuntimeSupportLibrary.setData(DATA__LIB_DIR, libDir);
        
                    // Automatic is listed only when the ISA family and tool version support it,
                    // and the device default is then requested with that flag.
                    if (ProjectCoreUtils.supportsAutoRts(device.getISAFamily(), codegenVersion)) {
                        cboRuntimeSupportLibrary.add(ProjectUIMessages.entry_automatic);
                        supportsAutoRts = true;
                    }
        
                    cboRuntimeSupportLibrary.add(ProjectUIMessages.entry_none);
        
                    defaultValue = device.getDefaultRuntimeSupportLibrary(context, supportsAutoRts);
                    cboRuntimeSupportLibrary.setData(DATA__DEFAULT_VALUE, defaultValue);
                    cboRuntimeSupportLibrary.setData(DATA__DEFAULT_VALUE__TOOLCHAIN, codegenVersion.toolChain);
        
                    String[] libs = getAvailableRuntimeSupportLibraryNames(device, tool);
                    for (int i = 0; libs != null && i < libs.length; i++) {
                        cboRuntimeSupportLibrary.add(libs[i]);
                    }
                }
        
                if (cboRuntimeSupportLibrary.getControl().isEnabled()) {
                    // Device.LIB_C is what getSelectedRuntimeSupportLibrary returns for Automatic,
                    // so it is shown as Automatic when that is supported and as its path text
                    // otherwise. For ToolChain.GNU with no preference, Automatic is requested even
                    // if that entry was not added.
                    if (context.toolChain == ToolChain.TI && Device.LIB_C.equals(initialRuntimeSupportLibrary)) {
                        cboRuntimeSupportLibrary.setText(supportsAutoRts ? ProjectUIMessages.entry_automatic : initialRuntimeSupportLibrary.toString());
                    }
                    else if (context.toolChain == ToolChain.GNU && initialRuntimeSupportLibrary == null) {
                        cboRuntimeSupportLibrary.setText(ProjectUIMessages.entry_automatic);
                    }
                    else if (initialRuntimeSupportLibrary != null) {
                        IPath expandedRuntimeSupportLibrary = context.resolveMacros(initialRuntimeSupportLibrary);
                        cboRuntimeSupportLibrary.setText(expandedRuntimeSupportLibrary.toString());
                    }
                    else if (currentValue != null) {
                        cboRuntimeSupportLibrary.setText(currentValue);
                    }
                    else {
                        // With no preference and no kept text, the default goes through the same
                        // LIB_C and GNU rules, and otherwise shows its path text, or empty text
                        // when there is none.
                        if (context.toolChain == ToolChain.TI && Device.LIB_C.equals(defaultValue)) {
                            cboRuntimeSupportLibrary.setText(supportsAutoRts ? ProjectUIMessages.entry_automatic : defaultValue.toString());
                        }
                        else if (context.toolChain == ToolChain.GNU && defaultValue == null) {
                            cboRuntimeSupportLibrary.setText(ProjectUIMessages.entry_automatic);
                        }
                        else {
                            cboRuntimeSupportLibrary.setText(defaultValue != null ? defaultValue.toString() : ""); //$NON-NLS-1$
                        }
                    }
                }
        
                cboRuntimeSupportLibrary.setVisibleItemCount(CommonUIUtil.computeListHeight(cboRuntimeSupportLibrary.getItemCount()));
            }
        }
        finally {
            endUpdate(cboRuntimeSupportLibrary);
        }
    }

    @Override
    public void persistPageSettings(IDialogSettings pageSettings) {
        // The output type is always saved; the other values are saved only when the user changed
        // them, otherwise null for format and endianness and STR__NULL for the files, so the next
        // command-less init falls back to computed defaults.
        pageSettings.put(STG__OUTPUT_TYPE, getSelectedOutputType().getReference().toString());

        String endianness = null;
        if (viewer.showingCompileCapabilities()) {
            Endianness val = getSelectedEndianness();
            if (isUserModified(cboDeviceEndianness) && val != null) {
                endianness = val.toString();
            }
        }
        pageSettings.put(STG__DEVICE_ENDIANNESS, endianness);

        String outputFormat = null;
        if (viewer.showingCompileCapabilities()) {
            OutputFormat val = getSelectedOutputFormat();
            if (isUserModified(cboOutputFormat) && val != null) {
                outputFormat = val.toString();
            }
        }
        pageSettings.put(STG__OUTPUT_FORMAT, outputFormat);

        // STR__NULL rather than null, which toPath reads back as null.
        String linkerCmdFile = STR__NULL;
        if (viewer.showingLinkCapabilities()) {
            if (isUserModified(cboLinkerCommandFile)) {
                linkerCmdFile = cboLinkerCommandFile.getText();
            }
        }
        pageSettings.put(STG__LINKER_COMMAND_FILE, linkerCmdFile);

        String rts = STR__NULL;
        if (viewer.showingLinkCapabilities()) {
            if (isUserModified(cboRuntimeSupportLibrary)) {
                rts = cboRuntimeSupportLibrary.getText();
            }
        }
        pageSettings.put(STG__RUNTIME_SUPPORT_LIB, rts);
    }

    @Override
    public void captureUserInput(CCSProjectCreationCommand cmd) {
        // Only values of rows that exist are copied; the file setters also receive whether the
        // user changed each combo.
        if (viewer.showingCompileCapabilities()) {
            cmd.endianness = getSelectedEndianness();
            cmd.outputFormat = getSelectedOutputFormat();
        }

        if (viewer.showingLinkCapabilities()) {
            cmd.setLinkerCommandFile(getSelectedLinkerCommandFile(), isUserModified(cboLinkerCommandFile));
            cmd.setRuntimeSupportLibrary(getSelectedRuntimeSupportLibrary(), isUserModified(cboRuntimeSupportLibrary));
        }
    }

    public OutputTypeReference getSelectedOutputType() {
        // The visible text is the data key, so an unlisted or empty text yields null.
        return (OutputTypeReference) cboOutputType.getData(cboOutputType.getText());
    }

    public Endianness getSelectedEndianness() {
        return (Endianness) cboDeviceEndianness.getData(cboDeviceEndianness.getText());
    }

    public OutputFormat getSelectedOutputFormat() {
        return (OutputFormat) cboOutputFormat.getData(cboOutputFormat.getText());
    }

    public IPath getSelectedLinkerCommandFile() {
        String stringValue = cboLinkerCommandFile.getText();
        // "None" gives Path.EMPTY, Automatic gives the default stored by updateLinkerCommandFile,
        // and any other text is parsed as an OS path.
        if (ProjectUIMessages.entry_none.equals(stringValue)) {
            return Path.EMPTY;
        }
        if (ProjectUIMessages.entry_automatic.equals(stringValue)) {
            return (IPath) cboLinkerCommandFile.getData(DATA__DEFAULT_VALUE);
        }
        return Path.fromOSString(stringValue);
    }

    public IPath getSelectedRuntimeSupportLibrary() {
        String stringValue = cboRuntimeSupportLibrary.getText();
        // Automatic maps to Device.LIB_C rather than to a stored default.
        if (ProjectUIMessages.entry_none.equals(stringValue)) {
            return Path.EMPTY;
        }
        if (ProjectUIMessages.entry_automatic.equals(stringValue)) {
            return Device.LIB_C;
        }
        return Path.fromOSString(stringValue);
    }

    @Override
    public String getErrorMessage() {

        // Only the output format is checked here, and only once a device, attributes and a tool
        // version are known; all other messages come from the superclass.
        if (device == null || context == null)
        {
            return super.getErrorMessage();
        }

        Version codegenVersion = context.toolVersion;
        if (codegenVersion == null) {
            return super.getErrorMessage();
        }

        if (viewer.showingCompileCapabilities()) {
            OutputFormat outputFormat = getSelectedOutputFormat();
            if (outputFormat != null) {
                // A non-OK status message takes precedence over the superclass message.
                IStatus status = ProjectCoreUtils.validateOutputFormat(device.getISAFamily(), codegenVersion, outputFormat);
                if (!status.isOK()) {
                    return status.getMessage();
                }
            }
        }

        return super.getErrorMessage();
    }

    /* ---------------------------------------------------------------- */
    /* Helper methods                                                   */
    /* ---------------------------------------------------------------- */
    private void disableOutputFormatControls() {
        // Each enable/disable pair covers a row's combo and label, and for file rows also its
        // Browse button.
        disable(cboOutputFormat, lblOutputFormat);
    }

    private void enableOutputFormatControls() {
        enable(cboOutputFormat, lblOutputFormat);
    }

    private void disableDeviceEndiannessControls() {
        disable(cboDeviceEndianness, lblDeviceEndianness);
    }

    private void enableDeviceEndiannessControls() {
        enable(cboDeviceEndianness, lblDeviceEndianness);
    }

    private void disableLinkerCommandFileControls() {
        disable(cboLinkerCommandFile, lblLinkerCommandFile, btnBrowseLinkerCommandFile);
    }

    private void enableLinkerCommandFileControls() {
        enable(cboLinkerCommandFile, lblLinkerCommandFile, btnBrowseLinkerCommandFile);
    }

    private void disableRuntimeSupportLibraryControls() {
        disable(cboRuntimeSupportLibrary, lblRuntimeSupportLibrary, btnBrowseRuntimeSupportLibrary);
    }

    private void enableRuntimeSupportLibraryControls() {
        enable(cboRuntimeSupportLibrary, lblRuntimeSupportLibrary, btnBrowseRuntimeSupportLibrary);
    }

    /**
     * Gets the names of the runtime support library (RTS) files that are available for the given
     * device and code generation tool.
     * <p>
     * Returns the names of all files with the tool's static library extension in the tool's library
     * directory, or {@code null} if that directory does not exist.
     */
    private static String[] getAvailableRuntimeSupportLibraryNames(Device device, CodegenToolDescriptor tool) {
        // Uses the tool's library directory, the same one the Browse dialog opens in.
        File libDir = getRuntimeSupportLibraryDirectory(device, tool);
        if (libDir == null) {
            return null;
        }
        // Example: extension "x" gives ".x", so names ending in ".x" pass; only names, not paths,
        // are returned, and File.list gives null if the directory cannot be read.
        final String runtimeSupportLibraryExtension = '.' + tool.getDefinition().getType().getDefaultStaticLibraryExtension();
        return libDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(runtimeSupportLibraryExtension);
            }
        });
    }

    private static String[] getAvailableLinkerCommandFileNames(ProjectAttributes context, Device device, CodegenToolDescriptor tool) {
        File libDir = getLinkerCommandFileDirectory(context, device, tool);
        if (libDir == null) {
            return null;
        }
        // A name passes when it ends with a dot plus any one of the tool's command file
        // extensions.
        final String[] linkerCommandFileExtensions = tool.getDefinition().getType().getDefaultLinkerCommandFileExtensions();
        return libDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (String ext : linkerCommandFileExtensions) {
                    if (name.endsWith('.' + ext)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static File getRuntimeSupportLibraryDirectory(Device device, CodegenToolDescriptor tool) {
        // Null when the path is not an existing directory, which callers treat as no listing and
        // no dialog start folder.
        File libDir = tool.getLibDirectory().toFile();
        if (!libDir.isDirectory()) {
            return null;
        }
        return libDir;
    }

    private static File getLinkerCommandFileDirectory(ProjectAttributes context, Device device, CodegenToolDescriptor tool) {
        // The location depends on the device, the project attributes and the tool.
        File libDir = device.getLinkerCommandFileLocation(context, tool).toFile();
        if (!libDir.isDirectory()) {
            return null;
        }
        return libDir;
    }

    /**
     * Resolves the path of the given linker command file within the project of the given configuration.
     * 
     * @return Either a {@link IFile file handle} to the linker command file or {@code null} if neither
     *         {@code cmdFilePath} nor any linker command file in the project root is a file that is
     *         included in the build of the configuration
     */
    private static IFile resolveLinkerCommandFile(IPath cmdFilePath, IConfiguration configuration) {
        IProject project = configuration.getOwner().getProject();

        // Exact path match
        IResource cmdFile = project.findMember(cmdFilePath);
        // An exact match counts only when it is a file that is not excluded from this
        // configuration's build.
        if (cmdFile == null ||
            cmdFile.getType() != IResource.FILE ||
            CTIProjectCoreUtils.isExcludedFromBuild(cmdFile, configuration)) {
            cmdFile = null;
        }

        // Fall back to the first linker command file in the project root
        if (cmdFile == null) {
            // A CoreException while listing members ends the search and leaves no match.
            try {
                // Only direct members of the project root are scanned, in the order members
                // returns them, and files are matched by content type id rather than by extension.
                for (IResource c : project.members()) {
                    if (c.getType() == IResource.FILE &&
                        CommonCorePlugin.isFileOfContentType(c.getName(), "com.ti.common.core.linkerCommandFile") && //$NON-NLS-1$
                        !CTIProjectCoreUtils.isExcludedFromBuild(c, configuration)) {
                        cmdFile = c;
                        break;
                    }
                }
            }
            catch (CoreException e) {
            }
        }

        // Rechecks the chosen resource with the same rules before the cast to IFile.
        if (cmdFile == null || cmdFile.getType() != IResource.FILE ||
            CTIProjectCoreUtils.isExcludedFromBuild(cmdFile, configuration)) {
            cmdFile = null;
        }

        return (cmdFile == null) ? null : (IFile) cmdFile;
    }

    private static IPath toPath(String pathString) {
        // Both a missing settings key and the STR__NULL marker written by persistPageSettings
        // become null.
        if (pathString == null) {
            return null;
        }
        if (STR__NULL.equals(pathString)) {
            return null;
        }
        return Path.fromOSString(pathString);
    }
}
