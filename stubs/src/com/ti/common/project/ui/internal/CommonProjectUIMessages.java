/*
 * Stand-in for the host's common project UI messages: summary dialogs, the configuration properties
 * page, the product dialogs (NLS class over messages.properties beside it).
 */
package com.ti.common.project.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Fills each public static String below with the value of the same-named key from the messages
 * bundle beside this class, through NLS.initializeMessages in the static block.
 */
public class CommonProjectUIMessages extends NLS {

  private static final String BUNDLE_NAME = "com.ti.common.project.ui.internal.messages"; //$NON-NLS-1$

  public static String summaryDialog_title;
  public static String summaryDialog_msg_projectBuild;
  public static String summaryDialog_msg_projectCreation;
  public static String summaryDialog_msg_projectImport;
  public static String summaryDialog_msg_projectModification;

  public static String configurationPropertiesPage_error_savingGeneral;
  public static String configurationPropertiesPage_lbl_configuration;
  public static String configurationPropertiesPage_lbl_activeConfiguration;
  public static String configurationPropertiesPage_tab_main;
  public static String configurationPropertiesPage_msg_noConfiguration;
  public static String configurationPropertiesPage_msg_applyBeforeSwitch;
  public static String configurationPropertiesPage_error_contribution;

  public static String productSelectionDialog_title;
  public static String productSelectionDialog_message;
  public static String productSelectionDialog_msg_noProducts;
  public static String productSelectionDialog_msg_selectVersion;

  public static String productDetailsDialog_title;
  public static String productDetailsDialog_lbl_name;
  public static String productDetailsDialog_lbl_id;
  public static String productDetailsDialog_lbl_version;
  public static String productDetailsDialog_lbl_location;
  public static String productDetailsDialog_lbl_resourceLocations;
  public static String productDetailsDialog_lbl_macros;
  public static String productDetailsDialog_none;

  static {
    NLS.initializeMessages(BUNDLE_NAME, CommonProjectUIMessages.class);
  }

  private CommonProjectUIMessages() {
  }
}
