/*
 * Stand-in for the host's common UI messages: the labels its common buttons, notes and message boxes
 * use (NLS class over messages.properties beside it).
 */
package com.ti.common.ui.internal;

import org.eclipse.osgi.util.NLS;

public class CommonUIMessages extends NLS {

  private static final String BUNDLE_NAME = "com.ti.common.ui.internal.messages"; //$NON-NLS-1$

  public static String btnAdd_label;
  public static String btnBrowse_label;
  public static String btnDeselectAll_label;
  public static String btnDetails_label;
  public static String btnDown_label;
  public static String btnEdit_label;
  public static String btnMore_label;
  public static String btnRefresh_label;
  public static String btnRemove_label;
  public static String btnSelectAll_label;
  public static String btnUp_label;
  public static String label_note;
  public static String label_other;
  public static String messageBox_confirmTitle;
  public static String messageBox_errorTitle;

  static {
    NLS.initializeMessages(BUNDLE_NAME, CommonUIMessages.class);
  }

  private CommonUIMessages() {
  }
}
