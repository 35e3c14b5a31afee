// Stand-in for CDT's managed-build model: a build tool (compiler, linker, ...). Its runtime class is also
// the tool's top IOptionCategory.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface ITool extends IHoldsOptions {
  ITool getSuperClass();

  /** The tool chain (configuration and folder tools) or the file info (file tools) holding this tool. */
  IBuildObject getParent();

  IResourceInfo getParentResourceInfo();

  boolean isExtensionElement();

  String getToolCommand();

  /** Sets the command; null resets it to the super-class's. True when it changed. */
  boolean setToolCommand(String command);

  String getCommandLinePattern();

  void setCommandLinePattern(String pattern);

  String getOutputFlag();

  String getOutputPrefix();

  boolean getCustomBuildStep();

  IOptionCategory getTopOptionCategory();

  IInputType[] getInputTypes();

  IInputType getPrimaryInputType();

  IOutputType[] getOutputTypes();

  IOutputType getPrimaryOutputType();

  boolean buildsFileType(String extension);

  boolean isInputFileType(String extension);

  boolean producesFileType(String extension);

  String[] getPrimaryInputExtensions();

  String[] getAllInputExtensions();

  /** The extension of the output made from inputs of that extension, or null. */
  String getOutputExtension(String inputExtension);

  /** The flags the options give, with build variables resolved where known. */
  String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException;

  String getToolFlags() throws BuildException;
}
