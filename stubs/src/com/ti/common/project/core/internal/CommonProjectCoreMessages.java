/*
 * Stand-in for the host's common project-core messages (NLS; texts in messages.properties beside it).
 */
package com.ti.common.project.core.internal;

import org.eclipse.osgi.util.NLS;

public class CommonProjectCoreMessages extends NLS {

  private static final String BUNDLE_NAME = "com.ti.common.project.core.internal.messages";

  public static String configurationReference_active;
  public static String productVariableListDecorator_contributedByProduct;
  public static String productVariableListDecorator_inheritedFromProject;
  public static String productVariableListDecorator_none;

  static {
    NLS.initializeMessages(BUNDLE_NAME, CommonProjectCoreMessages.class);
  }

  private CommonProjectCoreMessages() {
  }
}
