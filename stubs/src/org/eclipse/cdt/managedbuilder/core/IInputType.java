// Stand-in for CDT's managed-build model: an input type of a tool (the file extensions it takes).
package org.eclipse.cdt.managedbuilder.core;

public interface IInputType extends IBuildObject {
  ITool getParent();

  IInputType getSuperClass();

  String[] getSourceExtensions(ITool tool);

  boolean isSourceExtension(ITool tool, String ext);

  String[] getDependencyExtensions(ITool tool);

  boolean getPrimaryInput();

  boolean getMultipleOfType();

  String getBuildVariable();
}
