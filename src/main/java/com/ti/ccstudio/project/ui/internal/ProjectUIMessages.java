/*
 * Loads localized UI text into plain static strings. A static initializer passes this class to
 * Eclipse's NLS, which reads the properties bundle named by BUNDLE_NAME for the locale in effect.
 * NLS then gives each public static String field the bundle entry whose key equals the field's
 * name. Class initialization triggers the load, so no explicit init call is needed before a field
 * is read. Callers read the fields directly; there are no accessor methods.
 */
package com.ti.ccstudio.project.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * An accessor class for localized messages.
 */
public class ProjectUIMessages extends NLS
{
  /**
   * Base name of the bundle, resolved like a ResourceBundle name: the dots become folders, so the
   * default text comes from messages.properties in this package, and a locale-specific file beside
   * it, for example messages_fr.properties, is preferred when present. The //$NON-NLS-1$ marker
   * tells Eclipse's string externalization check that this literal is not user-visible text.
   */
  private static final String BUNDLE_NAME = "com.ti.ccstudio.project.ui.internal.messages"; //$NON-NLS-1$

  /**
   * Each field name is its own lookup key, matched case-sensitively against the bundle, so
   * renaming a field without renaming its properties entry leaves that field unresolved. Fields
   * must stay public, static and non-final, because NLS assigns them by reflection while the class
   * initializes.
   */
  public static String entry_none;
  public static String entry_automatic;

  /**
   * Keys sharing the MessageBox_ prefix sit together only by naming; NLS ignores grouping and
   * binds every field independently by its exact name.
   */
  public static String MessageBox_errorTitle;
  public static String MessageBox_warningTitle;
  public static String MessageBox_infoTitle;
  public static String MessageBox_questionTitle;
  public static String MessageBox_doNotShowAgain;

  /**
   * There is no prefix or wildcard lookup, so every string a caller reads needs its own field here
   * and its own line in the bundle, even when a similar key such as
   * projectImportPage_createProjectsTask already exists elsewhere.
   */
  public static String task_revalidatingProjects;
  public static String task_extractingCrcValue;
  public static String task_collectingDecorations;
  public static String task_collectingSystemProjectDependencies;

  /**
   * A one-field group is still a full key: a new string needs a declaration here and an entry in
   * the default bundle. A locale file that lacks the entry falls back to the more general bundle
   * for that key.
   */
  public static String newCCSProjectWizard_title;

  public static String projectSettingsPage_title;
  public static String projectSettingsPage_description;
  public static String projectSettingsPage_projectName;
  public static String projectSettingsPage_useDefaultLocation;
  public static String projectSettingsPage_location;
  public static String projectSettingsPage_dlgTitle_selectLocation;
  public static String projectSettingsPage_projectTemplates;
  /**
   * Initialization copies the bundle text as it stands, and any placeholder such as {0} in these
   * values stays in place. Substitution only happens when a caller formats the string, for example
   * with NLS.bind.
   */
  public static String projectSettingsPage_error_noProjectName;
  public static String projectSettingsPage_error_invalidProjectName;
  public static String projectSettingsPage_error_projectExists;
  public static String projectSettingsPage_error_noLocation;
  public static String projectSettingsPage_error_invalidLocation;
  public static String projectSettingsPage_error_fileExists;
  public static String projectSettingsPage_openResourceExplorer;
  public static String projectSettingsPage_openImportWizard;

  /**
   * The same key cannot be declared twice, because Java rejects duplicate field names. Each bundle
   * key is therefore bound to at most one field.
   */
  public static String importCCSProjectWizard_title;

  /**
   * projectImportPage_description and projectImportPage_description_forDevice are two separate
   * keys. The longer name is not a variant chosen automatically; a caller has to pick one of them
   * explicitly.
   */
  public static String projectImportPage_title;
  public static String projectImportPage_description;
  public static String projectImportPage_description_forDevice;
  public static String projectImportPage_selectSearchDirectory;
  public static String projectImportPage_selectArchiveFile;
  public static String projectImportPage_selectDirectoryDialog_title;
  public static String projectImportPage_selectArchiveDialog_title;
  public static String projectImportPage_projectsListTitle;
  public static String projectImportPage_processingMessage;
  public static String projectImportPage_searchingMessage;
  public static String projectImportPage_checkingMessage;
  public static String projectImportPage_createProjectsTask;
  public static String projectImportPage_copyProjectsIntoWorkspace;
  public static String projectImportPage_importReferencedProjects;
  public static String projectImportPage_projectsInWorkspaceDetailedMsg;
  public static String projectImportPage_projectsInWorkspaceFolderDetailedMsg;
  public static String projectImportPage_projectsInReferencesDetailedMsg;
  public static String projectImportPage_existsQuestion;
  public static String projectImportPage_overwriteNameAndPathQuestion;
  public static String projectImportPage_readFileError;
  public static String projectImportPage_closeFileError;
  public static String projectImportPage_invalidZipFile;
  public static String projectImportPage_invalidTarFile;

  /**
   * Reading a field such as importLegacyProjectWizard_title from another class first runs this
   * class's static initialization, so the bundle is already loaded when the value is returned.
   */
  public static String importLegacyProjectWizard_title;
  public static String importLegacyProjectWizard_error;
  public static String importLegacyProjectWizard_exception;

  public static String legacyProjectSelectionPage_title;
  public static String legacyProjectSelectionPage_message;
  public static String legacyProjectSelectionPage_selectFile;
  public static String legacyProjectSelectionPage_selectSearchDir;
  public static String legacyProjectSelectionPage_discoveredProjects;
  public static String legacyProjectSelectionPage_copyIntoWorkspace;
  public static String legacyProjectSelectionPage_keepLocation;
  public static String legacyProjectSelectionPage_createSubfolder;
  /**
   * NLS treats msg_badFile and msg_badFilePath, like msg_badDir and msg_badDirPath below, as four
   * unrelated keys. The shared stem plays no part in the lookup, and one missing entry is never
   * filled from a related one.
   */
  public static String legacyProjectSelectionPage_msg_badFile;
  public static String legacyProjectSelectionPage_msg_badFilePath;
  public static String legacyProjectSelectionPage_msg_badDir;
  public static String legacyProjectSelectionPage_msg_badDirPath;
  public static String legacyProjectSelectionPage_msg_locationCollision;
  public static String legacyProjectSelectionPage_task_searching;
  public static String legacyProjectSelectionPage_task_checking;

  /**
   * Fields are assigned only once, during class initialization. Changing the locale after that
   * does not reload them, so the text stays in the language that was in effect when the class was
   * first loaded.
   */
  public static String codegenToolsSelectionPage_title;
  public static String codegenToolsSelectionPage_message;
  public static String codegenToolsSelectionPage_col_project;
  public static String codegenToolsSelectionPage_col_deviceFamily;
  public static String codegenToolsSelectionPage_col_toolVersion;
  public static String codegenToolsSelectionPage_applyToAll;

  /**
   * The commonRoot_ entries add a second naming level, but each is still one flat key. The bundle
   * has no sections, so the whole underscore-separated name must appear verbatim.
   */
  public static String advancedOptionsPage_title;
  public static String advancedOptionsPage_message;
  public static String advancedOptionsPage_commonRoot;
  public static String advancedOptionsPage_commonRoot_note;
  public static String advancedOptionsPage_commonRoot_use;
  public static String advancedOptionsPage_commonRoot_variableName;
  public static String advancedOptionsPage_commonRoot_path;
  public static String advancedOptionsPage_commonRoot_browseDlgTitle;
  public static String advancedOptionsPage_msg_badCommonRoot;

  /**
   * The paired import and export keys let each direction carry its own wording in every locale.
   * NLS resolves them independently, so the bundle needs an entry for both.
   */
  public static String importMacrosWizard_title;
  public static String exportMacrosWizard_title;
  public static String macrosFileSelectionPage_title;
  public static String macrosFileSelectionPage_msg_import;
  public static String macrosFileSelectionPage_msg_export;
  public static String macrosFileSelectionPage_scope;
  public static String macrosFileSelectionPage_applyToWorkspace;
  public static String macrosFileSelectionPage_selectScope;
  public static String macrosFileSelectionPage_macrosFile;
  public static String macrosFileSelectionPage_overwrite;
  public static String macrosFileSelectionPage_msg_fileNotFound;
  public static String macrosFileSelectionPage_msg_fileExists;

  public static String applyProjectTemplateWizard_title;

  /**
   * resourceExplorerProjectDelegate keys are split between this spot and the
   * locationSelectionDialog group further down. Declaration position has no effect on binding, so
   * a new key with this prefix can go in either place.
   */
  public static String resourceExplorerProjectDelegate_title_importingExample;
  public static String resourceExplorerProjectDelegate_msg_projectAlreadyImported;

  public static String generalProjectImportWizardValidator_msg;

  public static String folderSelectionDialog_title;
  public static String folderSelectionDialog_lbl_enterFolder;
  public static String folderSelectionDialog_lbl_selectFolder;
  public static String folderSelectionDialog_msg_enterFolder;
  public static String folderSelectionDialog_msg_selectFolder;
  public static String folderSelectionDialog_msg_buildFolder;
  public static String folderSelectionDialog_msg_fileExists;

  /**
   * The upgradeCodegenToolVersionDialog, upgradeProductVersionsDialog and applyBuildFlagsDialog
   * groups repeat suffixes such as _applyToAll and _task_saving. Each prefixed key is still
   * resolved on its own, so a wording change has to be made separately in every group that should
   * show it.
   */
  public static String upgradeCodegenToolVersionDialog_title;
  public static String upgradeCodegenToolVersionDialog_note;
  public static String upgradeCodegenToolVersionDialog_deviceFamily;
  public static String upgradeCodegenToolVersionDialog_toolChain;
  public static String upgradeCodegenToolVersionDialog_codegenTools;
  public static String upgradeCodegenToolVersionDialog_allowDowngrade;
  public static String upgradeCodegenToolVersionDialog_applyToActive;
  public static String upgradeCodegenToolVersionDialog_applyToAll;
  public static String upgradeCodegenToolVersionDialog_task_saving;

  public static String upgradeProductVersionsDialog_title;
  public static String upgradeProductVersionsDialog_productVersions;
  public static String upgradeProductVersionsDialog_product;
  public static String upgradeProductVersionsDialog_version;
  public static String upgradeProductVersionsDialog_allowDowngrade;
  public static String upgradeProductVersionsDialog_applyToActive;
  public static String upgradeProductVersionsDialog_applyToAll;
  public static String upgradeProductVersionsDialog_task_saving;

  public static String applyBuildFlagsDialog_title;
  public static String applyBuildFlagsDialog_note;
  public static String applyBuildFlagsDialog_deviceFamily;
  public static String applyBuildFlagsDialog_toolChain;
  public static String applyBuildFlagsDialog_tool;
  public static String applyBuildFlagsDialog_codegenTools;
  public static String applyBuildFlagsDialog_applyToActive;
  public static String applyBuildFlagsDialog_applyToAll;
  public static String applyBuildFlagsDialog_task_saving;

  /**
   * All fields are public, so a misspelled field name in a caller fails at compile time. A
   * mismatch between a field and its bundle key, by contrast, only shows at run time as an
   * unresolved message.
   */
  public static String configurationPropertiesPageContribution_device;
  public static String configurationPropertiesPageContribution_family;
  public static String configurationPropertiesPageContribution_variant;
  public static String configurationPropertiesPageContribution_variantAndCore;
  public static String configurationPropertiesPageContribution_connection;
  public static String configurationPropertiesPageContribution_connection_default_label;
  public static String configurationPropertiesPageContribution_verifyConnection;
  public static String configurationPropertiesPageContribution_identifyConnection;
  public static String configurationPropertiesPageContribution_autoGenerateTargetConfiguration;
  public static String configurationPropertiesPageContribution_autoGenerateTargetConfiguration_tooltip;
  public static String configurationPropertiesPageContribution_toolChain;
  public static String configurationPropertiesPageContribution_outputType;
  public static String configurationPropertiesPageContribution_endianness;
  public static String configurationPropertiesPageContribution_codegenToolsVersion;
  public static String configurationPropertiesPageContribution_outputFormat;
  public static String configurationPropertiesPageContribution_outputFormat_coff;
  public static String configurationPropertiesPageContribution_outputFormat_elf;
  public static String configurationPropertiesPageContribution_cmd;
  public static String configurationPropertiesPageContribution_rts;
  public static String configurationPropertiesPageContribution_dlgTitle_selectCmd;
  public static String configurationPropertiesPageContribution_dlgTitle_selectRts;
  public static String configurationPropertiesPageContribution_error_noDevices;
  public static String configurationPropertiesPageContribution_msg_deviceNotRecognized;
  public static String configurationPropertiesPageContribution_error_noCodegenTools;
  /**
   * The four incompatibleCodegenTool keys, with the suffixes __min, __end, __both and no suffix,
   * each need their own entry. The double underscore is part of the key text and must be copied
   * exactly into the bundle.
   */
  public static String configurationPropertiesPageContribution_error_incompatibleCodegenTool__min;
  public static String configurationPropertiesPageContribution_error_incompatibleCodegenTool__end;
  public static String configurationPropertiesPageContribution_error_incompatibleCodegenTool__both;
  public static String configurationPropertiesPageContribution_error_incompatibleCodegenTool;
  public static String configurationPropertiesPageContribution_error_projectNameCollision;
  public static String configurationPropertiesPageContribution_msg_defaultToolChainNotAvailable;

  /**
   * deviceSelector_anyCore and its neighbours are filled in the same single initialization pass as
   * every other field, not lazily group by group.
   */
  public static String deviceSelector_anyCore;
  public static String deviceSelector_msg_useSysConfigEditor;
  public static String deviceSelector_msg_connection;

  public static String coreSettingsSelector_msg_unsupportedToolChain;
  public static String coreSettingsSelector_msg_incompatibleToolChain;
  public static String coreSettingsSelector_msg_effectiveCompilerCompatible;
  public static String coreSettingsSelector_msg_effectiveCompilerEquivalent;
  public static String coreSettingsSelector_msg_compilerNotInstalled;
  public static String coreSettingsSelector_msg_toolChainNotAvailable;

  /**
   * Values are whatever the bundle holds; this class adds no formatting, casing or punctuation of
   * its own.
   */
  public static String detailedCodegenToolsSelectionDialog_title;
  public static String detailedCodegenToolsSelectionDialog_description;
  public static String detailedCodegenToolsSelectionDialog_projectName;
  public static String detailedCodegenToolsSelectionDialog_deviceFamily;
  public static String detailedCodegenToolsSelectionDialog_codegenTools;
  public static String detailedCodegenToolsSelectionDialog_selectTool;
  public static String detailedCodegenToolsSelectionDialog_browseToTool;
  public static String detailedCodegenToolsSelectionDialog_error_noToolSelected;

  /**
   * These are mutable public statics. Assigning a new value to one at run time changes the text
   * seen by every later reader in the process, so callers should only read them.
   */
  public static String projectStateListener_msg_buildCancelled;
  public static String projectStateListener_adjustIncludePath_title;
  public static String projectStateListener_adjustIncludePath_message;
  public static String projectStateListener_adjustIncludePath_toggleMessage;
  public static String projectStateListener_enableTool_title;
  public static String projectStateListener_enableTool_message;

  public static String targetSelector_target;

  public static String templateSelector_node_sdkExamples;
  public static String templateSelector_node_otherExamples;
  public static String templateSelector_node_openImportWizard;
  public static String templateSelector_node_openResourceExplorer;
  public static String templateSelector_note;
  public static String templateSelector_descriptionNote_partialTemplate;
  public static String templateSelector_descriptionNote_openResourceExplorer;
  public static String templateSelector_descriptionNote_openImportWizard;
  public static String templateSelector_textRange_importWizard;
  public static String templateSelector_textRange_resourceExplorer;

  public static String slaveProjectSelector_create;

  public static String addFilesToProjectAction_dlgTitle;
  public static String addFilesToProjectAction_error;

  public static String linkFilesToProjectAction_dlgTitle;
  public static String linkFilesToProjectAction_error;

  public static String buildFileAction_jobName;
  public static String buildFileAction_task_rebuildingFile;

  public static String cleanFileAction_jobName;
  public static String cleanFileAction_task_cleaningFile;
  public static String cleanFileAction_console_cleaningFile;
  public static String cleanFileAction_console_deletingOutputFile;
  public static String cleanFileAction_console_done;

  /**
   * When a key has no entry in any bundle, NLS does not leave the field null. It stores a
   * generated missing-message text that names the key, so the UI still shows something
   * identifiable.
   */
  public static String generalSettingsPage_title;
  public static String generalSettingsPage_link;
  public static String generalSettingsPage_lbl_inherited;
  public static String generalSettingsPage_lbl_shadowed;
  public static String generalSettingsPage_tip_inherited;
  public static String generalSettingsPage_tip_shadowed;
  public static String generalSettingsPage_productsTab_title;
  public static String generalSettingsPage_systemTab_title;
  public static String generalSettingsPage_systemTab_note;
  public static String generalSettingsPage_systemTab_declaredImportsGroup;
  public static String generalSettingsPage_systemTab_definedExportsGroup;
  public static String generalSettingsPage_systemTab_pathVariables;
  public static String generalSettingsPage_systemTab_buildVariables;
  public static String generalSettingsPage_systemTab_btnDeclare_label;
  public static String generalSettingsPage_systemTab_btnDefine_label;
  public static String generalSettingsPage_editDeclaredImportDialog_title;
  public static String generalSettingsPage_editDeclaredImportDialog_message;
  public static String generalSettingsPage_editDefinedExportDialog_title;
  public static String generalSettingsPage_editDefinedExportDialog_message;
  public static String generalSettingsPage_editDefinedExportDialog_name;
  public static String generalSettingsPage_editDefinedExportDialog_value;
  public static String generalSettingsPage_msg_changedDeviceFamily;
  public static String generalSettingsPage_msg_changedToolchain;
  public static String generalSettingsPage_msg_changedToolchain_withAlternative;
  public static String generalSettingsPage_msg_changedToolchain_alternative;
  public static String generalSettingsPage_msg_toolNotAvailable;
  public static String generalSettingsPage_msg_toolUpgradeNeeded;
  public static String generalSettingsPage_msg_cannotContainSpace;
  public static String generalSettingsPage_msg_cannotContainChar;

  public static String buildSettingsPage_title;

  public static String dynamicPropertiesPageManager_showAdvancedSettings;
  public static String dynamicPropertiesPageManager_hideAdvancedSettings;

  /**
   * If text from several toolSettingsViewer_editFlagsDialog_ keys is shown together, joining it is
   * up to the caller; this class does no concatenation.
   */
  public static String toolSettingsViewer_flagSummary;
  public static String toolSettingsViewer_editFlagsButton;
  public static String toolSettingsViewer_editFlagsDialog_title;
  public static String toolSettingsViewer_editFlagsDialog_msg_someFlagsInvalid;
  public static String toolSettingsViewer_editFlagsDialog_msg_reason;
  public static String toolSettingsViewer_editFlagsDialog_msg_unrecognizedFlags;

  public static String baseBuildOptionsPropertiesPage_batchOperations_link;

  /**
   * The _tt suffix here and the _tooltip suffix in the memory-settings group below are different
   * spellings. Because lookup is by exact name, the bundle must use whichever spelling each field
   * has.
   */
  public static String validatorSettingsTab_lbl_validateCCSVersion;
  public static String validatorSettingsTab_lbl_validateCCSVersion_tt;
  public static String validatorSettingsTab_lbl_validateCompilerVersion;
  public static String validatorSettingsTab_lbl_validateCompilerVersion_tt;
  public static String validatorSettingsTab_lbl_validateProductVersions;
  public static String validatorSettingsTab_lbl_validateProductVersions_tt;
  /**
   * The five mode_ keys are bound by name, not by position, so reordering these declarations does
   * not change which text each field receives.
   */
  public static String validatorSettingsTab_mode_error;
  public static String validatorSettingsTab_mode_warning;
  public static String validatorSettingsTab_mode_ignore;
  public static String validatorSettingsTab_mode_strict;
  public static String validatorSettingsTab_mode_flexible;

  public static String linkOrderTab_generatedCMDFiles;
  public static String linkOrderTab_linkedObjectSelectionDialog_text;
  public static String linkOrderTab_linkedObjectSelectionDialog_message;

  public static String dependenciesTab_referencedProjectSelectionDialog_text;
  public static String dependenciesTab_referencedProjectSelectionDialog_message;
  public static String dependenciesTab_referencedProject;
  public static String dependenciesTab_referencedBuildConfiguration;

  /**
   * Names that start with a lowercase letter followed by a capital, such as
   * xBuildBehaviourTab_makeBuildTargets, must appear with exactly the same case in the bundle,
   * because keys are case-sensitive.
   */
  public static String xBuildBehaviourTab_makeBuildTargets;

  public static String xBuildStepsTab_msg_badCustomBuildParams;
  public static String xBuildStepsTab_createCustomPostBuildStepTool;

  public static String xFileFieldEditor_title;
  public static String xFileFieldEditor_message;
  public static String xFileFieldEditor_edit;

  public static String xDirectoryFieldEditor_title;
  public static String xDirectoryFieldEditor_message;

  public static String xToolSettingsPrefStore_buildFlagDeprecated;
  public static String xToolSettingsPrefStore_buildFlagSetByCmdFile;
  public static String xToolSettingsPrefStore_buildFlagSetByDefault;
  public static String xToolSettingsPrefStore_cmdFileUnresolved;

  public static String deviceOptionsPropertiesPageContribution_deviceOptions;

  public static String aMemorySettingsPropertiesPageContribution_radAuto_tooltip;
  public static String aMemorySettingsPropertiesPageContribution_txtAddress_tooltip;
  public static String aMemorySettingsPropertiesPageContribution_chkR_tooltip;
  public static String aMemorySettingsPropertiesPageContribution_chkW_tooltip;
  public static String aMemorySettingsPropertiesPageContribution_chkX_tooltip;
  public static String aMemorySettingsPropertiesPageContribution_chkAssertPUC_tooltip;
  public static String aMemorySettingsPropertiesPageContribution_chkLock_name;
  public static String aMemorySettingsPropertiesPageContribution_chkEnableNMI_name;
  public static String aMemorySettingsPropertiesPageContribution_msg_invalidBoundary;
  public static String aMemorySettingsPropertiesPageContribution_msg_invalidBoundaryAlignment;
  public static String aMemorySettingsPropertiesPageContribution_msg_invalidRange;
  public static String aMemorySettingsPropertiesPageContribution_msg_invalidSizeAlignment;

  /**
   * The ipe, mpu and frwp groups share the suffixes page_name, page_description and
   * btnEnable_name, but each prefix is a separate set of keys with its own bundle entries.
   */
  public static String ipeSettingsPropertiesPageContribution_page_name;
  public static String ipeSettingsPropertiesPageContribution_page_description;
  public static String ipeSettingsPropertiesPageContribution_btnEnable_name;
  public static String ipeSettingsPropertiesPageContribution_radAuto_name;
  public static String ipeSettingsPropertiesPageContribution_radManual_name;

  public static String mpuSettingsPropertiesPageContribution_page_name;
  public static String mpuSettingsPropertiesPageContribution_page_description;
  public static String mpuSettingsPropertiesPageContribution_btnEnable_name;
  public static String mpuSettingsPropertiesPageContribution_radAuto_name;
  public static String mpuSettingsPropertiesPageContribution_radManual_name;

  public static String frwpSettingsPropertiesPageContribution_page_name;
  public static String frwpSettingsPropertiesPageContribution_page_description;
  public static String frwpSettingsPropertiesPageContribution_btnEnable_name;
  public static String frwpSettingsPropertiesPageContribution_note;
  public static String frwpSettingsPropertiesPageContribution_chkProtectInfo_name;

  public static String resourceExplorerProjectDelegate_locationSelectionDialog_title;
  public static String resourceExplorerProjectDelegate_locationSelectionDialog_radSaveIntoWorkspace;
  public static String resourceExplorerProjectDelegate_locationSelectionDialog_radSpecifyLocation;

  public static String buildPreferencePageContribution_deviceFamily;
  public static String buildPreferencePageContribution_codegenToolsVersion;

  public static String codegenToolsPreferencePage_title;
  public static String codegenToolsPreferencePage_col_location;

  public static String aMemorySettingsPage_radManual_name;

  public static String xSelectPathInputDialog_btnVariables;

  public static String ruleListOptionEditor_label;
  public static String ruleListOptionEditor_group_all;
  public static String ruleListOptionEditor_btn_none;
  public static String ruleListOptionEditor_btn_all;

  public static String systemBuildSettingsPage_title;
  public static String systemBuildSettingsPage_sect_preBuildSteps;
  public static String systemBuildSettingsPage_sect_postBuildSteps;

  public static String systemEditor_title;
  public static String systemEditor_sourcePage_title;
  public static String systemEditor_bindingsPage_title;
  public static String systemEditor_bindingSection_title;
  public static String systemEditor_projectConfigSection_title;
  public static String systemEditor_project_label;
  public static String systemEditor_buildConfiguration_label;
  public static String systemEditor_active_label;
  public static String systemEditor_match_label;
  public static String systemEditor_corePage_title;
  public static String systemEditor_deviceCoresSection_title;
  public static String systemEditor_coreTree_otherProjectConfigsNode;
  public static String systemEditor_editDialog_title;
  public static String systemEditor_editDialog_projectLabel;
  public static String systemEditor_editDialog_importVariableLabel;
  public static String systemEditor_editDialog_valueLabel;
  public static String systemEditor_exportVarDialog_title;
  public static String systemEditor_workspaceDialog_title;
  public static String systemEditor_removeButton_text;
  public static String systemEditor_newButton_text;
  public static String systemEditor_exportsButton_text;
  public static String systemEditor_workspaceButton_text;
  public static String systemEditor_bindButton_text;
  public static String systemEditor_declareButton_text;
  public static String systemEditor_defineButton_text;
  public static String systemEditor_error_bindingUndefined;
  public static String systemEditor_error_bindingUndeclared;
  public static String systemEditor_error_parseXmlException;

  public static String projectExplorer_coreProjects;
  public static String projectExplorer_dependentProjects;
  public static String projectExplorer_generatedSource;
  /**
   * None of these fields has an initializer, and that keeps the NLS values in place. Java runs
   * static field initializers and static blocks in textual order, so an initializer placed after
   * the static block would overwrite the loaded text. One placed before the static block would
   * itself be overwritten by the loaded text.
   */
  public static String projectExplorer_referencedSource;

  // -- static block to initialize NLS strings -------------------------------

  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, ProjectUIMessages.class);
  }
}
