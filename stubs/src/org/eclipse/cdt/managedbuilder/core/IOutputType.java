// Stand-in for CDT's managed-build model: an output type of a tool (extensions, fixed names or a name
// provider).
package org.eclipse.cdt.managedbuilder.core;

public interface IOutputType extends IBuildObject {
  ITool getParent();

  IOutputType getSuperClass();

  IInputType getPrimaryInputType();

  String[] getOutputExtensions(ITool tool);

  boolean isOutputExtension(ITool tool, String ext);

  /** Fixed output names, or null when the type has none. */
  String[] getOutputNames();

  String getOutputPrefix();

  boolean getPrimaryOutput();

  String getBuildVariable();

  IManagedOutputNameProvider getNameProvider();
}
