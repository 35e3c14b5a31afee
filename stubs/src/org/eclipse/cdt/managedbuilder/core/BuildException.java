// Stand-in for CDT's managed-build model: the checked exception of option value access.
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {
  private static final long serialVersionUID = 1L;

  public BuildException(String msg) {
    super(msg);
  }
}
