// Stand-in for the host's extended output-name provider: besides CDT's primary output names, the
// names of all the files a tool produces (or removes) for its inputs in a given build kind.
package com.ti.common.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

public interface IXManagedOutputNameProvider extends IManagedOutputNameProvider {

  /**
   * All outputs of the tool for the inputs, including secondary ones (dependency files, listings),
   * for the build kind (an IncrementalProjectBuilder constant; CLEAN_BUILD lists what a clean removes).
   * Relative names are relative to the configuration's build directory.
   */
  IPath[] getAllOutputNames(ITool tool, IPath[] primaryInputNames, int buildKind);
}
