/*
 * Stand-in for the host's project-core messages (NLS; texts in messages.properties beside it).
 */
package com.ti.ccstudio.project.core.internal;

import org.eclipse.osgi.util.NLS;

public class ProjectCoreMessages extends NLS {

  private static final String BUNDLE_NAME = "com.ti.ccstudio.project.core.internal.messages";

  public static String device_filter_none;
  public static String makefileGenerator_msg_requiredProductNotInstalled;
  public static String projectBuilder_task_buildingProjects;
  public static String projectBuilder_task_preparingForBuild;
  public static String projectCoreUtils_error_outputFormatNotSupported;
  public static String projectCreator_task_creatingProject;
  public static String projectCreator_error_noDevice;
  public static String projectCreator_error_noName;
  public static String projectCreator_error_invalidName;
  public static String projectCreator_error_projectExists;
  public static String projectCreator_error_noBuildDefinitions;
  public static String projectCreator_error_specNotReadable;
  public static String projectCreator_error_specNotApplicable;
  public static String projectCreator_warning_noCompiler;
  public static String projectCreator_warning_fileNotFound;
  public static String projectCreator_warning_templateNotFound;
  public static String projectModifier_task_modifyingProject;
  public static String projectModifier_warning_unknownFlags;
  public static String projectModifier_warning_noTool;
  public static String projectImporter_task_importingProject;
  public static String projectImporter_msg_toolDefinitionMissing;
  public static String projectImporter_msg_projectInvalid;
  public static String projectImporter_error_noProject;
  public static String projectImporter_error_projectExists;
  public static String projectImporter_error_specNotReadable;
  public static String projectImporter_warning_referencedProjectNotFound;

  static {
    NLS.initializeMessages(BUNDLE_NAME, ProjectCoreMessages.class);
  }

  private ProjectCoreMessages() {
  }
}
