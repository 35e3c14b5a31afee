// Stand-in for CDT's managed-build model (org.eclipse.cdt.managedbuilder.core): a named object of the build model.
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
  String getId();

  String getName();
}
