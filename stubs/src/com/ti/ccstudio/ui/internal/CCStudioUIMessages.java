/*
 * Stand-in for the host UI's messages: the texts of the stand-in editors and views of this package
 * (NLS class over messages.properties beside it).
 */
package com.ti.ccstudio.ui.internal;

import org.eclipse.osgi.util.NLS;

public class CCStudioUIMessages extends NLS {

  private static final String BUNDLE_NAME = "com.ti.ccstudio.ui.internal.messages"; //$NON-NLS-1$

  public static String resourceExplorerEditor_title;
  public static String resourceExplorerEditor_msg_unavailable;

  public static String adviceView_col_description;
  public static String adviceView_col_resource;
  public static String adviceView_col_path;
  public static String adviceView_col_location;
  public static String adviceView_msg_items;
  public static String adviceView_lineNumber;

  static {
    NLS.initializeMessages(BUNDLE_NAME, CCStudioUIMessages.class);
  }

  private CCStudioUIMessages() {
  }
}
