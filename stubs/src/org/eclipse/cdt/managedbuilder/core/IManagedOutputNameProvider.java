// Stand-in for CDT's managed-build model: computes the output names of a tool for its inputs.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IManagedOutputNameProvider {
  IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames);
}
